/*
 * Static wrappers over android.util.Log, one per level, each passing tag, message and optional
 * throwable straight through, so every log call in the app goes through one place.
 */
package com.obmedor.benchmark.full.utils;

import android.util.Log;

/**
 * The app's log calls, handed to android.util.Log.
 */
public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The throwable overloads let Log append the stack trace after the message.
     */
    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
