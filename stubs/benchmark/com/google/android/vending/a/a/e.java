/*
 * Builds expansion file names and OBB paths, and checks a file's size, deleting a mismatched file
 * on request. It also maps state codes to string resources and formats speed, time left and
 * megabyte progress with Locale.US.
 */
package com.google.android.vending.a.a;

import android.content.Context;

import com.obmedor.benchmark.full.R;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the APK expansion downloader library: expansion file names and paths, and the texts of a download.
 */
public class e {
    public static final int STATE_IDLE = 1;
    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_FAILED_UNLICENSED = 15;

    /** The name Google Play gives an expansion file: main.VERSION.PACKAGE.obb (or patch.). */
    public static String a(Context context, boolean main, int version) {
        return (main ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
    }

    /** Where an expansion file lives: the app's OBB folder. */
    public static String a(Context context, String fileName) {
        return new File(context.getObbDir(), fileName).getPath();
    }

    /** Whether the file is there with this size; a file of another size is deleted when asked. */
    public static boolean a(Context context, String fileName, long size, boolean deleteOnMismatch) {
        File file = new File(a(context, fileName));
        if (!file.exists()) return false;
        if (file.length() == size) return true;
        if (deleteOnMismatch) file.delete();
        return false;
    }

    /** The text of a download state. */
    public static int a(int state) {
        switch (state) {
            case STATE_IDLE:
                return R.string.downloader_state_idle;
            case STATE_FETCHING_URL:
                return R.string.downloader_state_fetching_url;
            case STATE_FAILED_UNLICENSED:
                return R.string.downloader_state_failed_unlicensed;
            default:
                return R.string.downloader_state_unknown;
        }
    }

    /** Bytes per millisecond as kilobytes per second. */
    public static String a(float speed) {
        return String.format(Locale.US, "%.2f", speed * 1000 / 1024);
    }

    /** Milliseconds as h:mm:ss, or m:ss under an hour. */
    public static String a(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Done of total, in megabytes. */
    public static String a(long done, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", done / 1048576f, total / 1048576f);
    }
}
