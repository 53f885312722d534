package com.taldevik.launcher.session

import android.util.Log

/**
 * Periodic memory line for diagnosing OOM kills. Every [PERIOD_MS] the current
 * memory sample is written to the app log, so after an unexplained kill we can
 * see how close to the edge we were.
 */
object MemoryLog {
    private const val TAG = "Memory"
    private const val PERIOD_MS = 10_000L

    @Volatile private var thread: Thread? = null

    @Synchronized
    fun start() {
        // The synchronized guard keeps a repeated start() from launching a second logging thread.
        if (thread != null) return
        thread = Thread({
            // The interrupt flag is checked at the top of each pass; an interrupt that lands
            // during sampling is caught by the sleep that follows.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    MemoryReadout.device()?.let { d ->
                        Log.i(TAG, line(d, MemoryReadout.split()))
                    }
                } catch (_: Throwable) {
                    // Diagnostics only; never let the sampler affect the app.
                }
                try {
                    Thread.sleep(PERIOD_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "memory-log").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        // Clearing the field lets a later start() launch a fresh thread while the old one exits on
        // its interrupt.
        thread?.interrupt()
        thread = null
    }

    /**
     * Figures are integer MB, truncated; for example 3,999,999 kB logs as 3906. A missing GPU
     * counter logs as "?".
     */
    internal fun line(d: MemoryReadout.Device, s: MemoryReadout.Split): String =
        "used ${d.usedKb / 1024}/${d.totalKb / 1024} MB, available ${d.availableKb / 1024} MB, " +
            "swap ${d.swapUsedKb / 1024}/${d.swapTotalKb / 1024} MB | " +
            "game ${s.gameKb / 1024}, taldevik ${s.taldevikKb / 1024}, " +
            "android ${MemoryReadout.androidKb(d, s) / 1024}, gpu ${s.gpuKb?.let { it / 1024 } ?: "?"} MB"
}
