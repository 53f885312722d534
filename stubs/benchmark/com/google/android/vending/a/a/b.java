/*
 * A holder for four progress values, all set by its constructor.
 */
package com.google.android.vending.a.a;

/**
 * Stand-in for the APK expansion downloader library (not served by any registry): the progress of a download or
 * of a check, in bytes.
 */
public class b {
    /** Bytes in all. */
    public long a;
    /** Bytes done. */
    public long b;
    /** Milliseconds left. */
    public long c;
    /** Bytes per millisecond. */
    public float d;

    public b(long total, long done, long millisLeft, float speed) {
        a = total;
        b = done;
        c = millisLeft;
        d = speed;
    }
}
