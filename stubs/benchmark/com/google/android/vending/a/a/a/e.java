/*
 * Holds one notification id.
 */
package com.google.android.vending.a.a.a;

/**
 * Stand-in for the APK expansion downloader library: the id of the download notification.
 */
public class e {
    public static final int b = 0x0bb;
}
