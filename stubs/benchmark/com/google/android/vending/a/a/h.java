package com.google.android.vending.a.a;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library: a client's connection to the downloader service.
 */
public interface h {
    /** The messenger the client listens on. */
    Messenger a();

    /** Connects to the service. */
    void a(Context context);

    /** Disconnects. */
    void b(Context context);
}
