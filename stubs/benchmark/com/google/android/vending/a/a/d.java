/*
 * Defines the two message codes and wraps a service Messenger so that a client can send it its
 * reply messenger; a RemoteException is dropped.
 */
package com.google.android.vending.a.a;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the APK expansion downloader library: the messages between the downloader service and its
 * clients, and the service proxy a client talks through.
 */
public class d {
    /** Client to service: replyTo is the messenger the client listens on. */
    public static final int CLIENT_MESSENGER = 1;
    /** Service to client: arg1 is the download state. */
    public static final int STATE = 2;

    public static g a(final Messenger service) {
        return new g() {
            @Override
            public void a(Messenger client) {
                Message message = Message.obtain(null, CLIENT_MESSENGER);
                message.replyTo = client;
                try {
                    service.send(message);
                } catch (RemoteException ignored) {
                }
            }
        };
    }
}
