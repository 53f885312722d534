package com.google.android.vending.a.a;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library: the downloader service as its clients call it.
 */
public interface g {
    /** Hands the service the messenger its client listens on. */
    void a(Messenger client);
}
