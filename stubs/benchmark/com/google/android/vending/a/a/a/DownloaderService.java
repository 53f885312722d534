/*
 * On start it reports fetching then failed-unlicensed and stops. A client that registers its
 * messenger is sent the current state at once, then each change.
 */
package com.google.android.vending.a.a.a;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.a.a.d;
import com.google.android.vending.a.a.e;

/**
 * Stand-in for the APK expansion downloader library's download service. Before any download it asks the Google
 * Play licence server for the files; that server is not here, and its stand-in always refuses, so every start
 * ends in the failed-unlicensed state, which the connected client is told.
 */
public class DownloaderService extends Service {
    private int state = e.STATE_IDLE;
    private Messenger client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == d.CLIENT_MESSENGER) {
                client = message.replyTo;
                tell();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(e.STATE_FETCHING_URL);
        if (!licensed()) {
            setState(e.STATE_FAILED_UNLICENSED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** The licence server's answer: the stand-in always refuses. */
    private boolean licensed() {
        return false;
    }

    private void setState(int newState) {
        state = newState;
        tell();
    }

    private void tell() {
        if (client == null) return;
        try {
            client.send(Message.obtain(null, d.STATE, state, 0));
        } catch (RemoteException ignored) {
        }
    }
}
