/*
 * Loads the native library on first access of available, logging the failure and giving false;
 * nativeSnapshot cannot be called until that load has succeeded.
 */
package com.taldevik.launcher.glasses

import android.util.Log

internal object UvcRgbDiagnostic {
    val available by lazy {
        runCatching { System.loadLibrary("taldevik_uvc") }.onFailure {
            Log.w("UvcRgbDiagnostic", "Direct UVC transport unavailable", it)
        }.isSuccess
    }

    external fun nativeSnapshot(
        fd: Int,
        width: Int,
        height: Int,
        fps: Int,
        durationMs: Int,
        metadata: LongArray,
        logFd: Int,
    ): ByteArray?
}
