package com.taldevik.launcher.session

/** Signals aimed at one Linux thread rather than the whole process. */
object ThreadSignals {
    init {
        // The native library is loaded when the object is first used, before any call to tgkill.
        System.loadLibrary("sdnative")
    }

    /** Signals exactly one thread of one process. */
    @JvmStatic
    external fun tgkill(tgid: Int, tid: Int, signal: Int): Int
}
