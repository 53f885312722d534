package com.google.android.vending.a.a;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library: what a client of the downloader service is told.
 */
public interface f {
    /** The download state changed. */
    void a(int state);

    /** The client is connected to the downloader service, which listens on this messenger. */
    void a(Messenger service);

    /** Download progress. */
    void a(b progress);
}
