/*
 * Starts the given service after the package manager confirms the app declares it. It also builds
 * a client connection: STATE messages on a main-looper messenger reach the client, and binding
 * hands the client the service's messenger. Unbinding happens only after a bind that succeeded.
 */
package com.google.android.vending.a.a;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library: starts the downloader service and connects clients to it.
 */
public class c {
    /** Extra of the start intent: the PendingIntent a download notification opens. */
    public static final String EXTRA_PENDING_INTENT = "pending_intent";

    /**
     * Starts the downloader service, which fetches the expansion files. Throws when the app declares no such
     * service; returns 1 when it was started.
     */
    public static int a(Context context, PendingIntent notification, Class<?> service) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
        context.startService(new Intent(context, service).putExtra(EXTRA_PENDING_INTENT, notification));
        return 1;
    }

    /** The same start, from an alarm broadcast that carries the notification's PendingIntent. */
    public static int a(Context context, Intent alarm, Class<?> service) throws PackageManager.NameNotFoundException {
        return a(context, (PendingIntent) alarm.getParcelableExtra(EXTRA_PENDING_INTENT), service);
    }

    /** A connection for this client: state messages from the service reach client.a(int). */
    public static h a(final f client, final Class<?> service) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == d.STATE) client.a(message.arg1);
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                client.a(new Messenger(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new h() {
            private boolean bound;

            @Override
            public Messenger a() {
                return messenger;
            }

            @Override
            public void a(Context context) {
                bound = context.bindService(new Intent(context, service), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void b(Context context) {
                if (bound) context.unbindService(connection);
                bound = false;
            }
        };
    }
}
