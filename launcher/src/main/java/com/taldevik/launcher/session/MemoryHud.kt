package com.taldevik.launcher.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R

/**
 * In-session memory overlay. Gated by the [SessionPrefs.memoryHud] preference:
 * "off" draws nothing, "advanced" also shows the game / taldevik / android
 * split, any other value shows system memory only.
 */
class MemoryHud(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    /** The display string; empty means "draw nothing". Observed by the overlay. */
    var text: String by mutableStateOf("")
        private set

    // Each start() begins a new generation. A sampler only runs while the HUD is
    // running AND it is still the current generation, so a stop() followed by a
    // start() leaves the old sampler stale (not just stopped) - it can never post a
    // late line after stop() has cleared the text (e.g. sitting in sleep()).
    @Volatile private var running = false
    @Volatile private var generation = 0
    private var thread: Thread? = null

    fun start() {
        // A second start() while running is a no-op, so only one sampler exists per generation.
        if (running || SessionPrefs.memoryHud(context) == "off") return
        running = true
        val gen = ++generation
        thread = Thread({
            while (running && generation == gen) {
                // A failed sample shows as an empty string, which the overlay treats as "draw
                // nothing", so the loop keeps running.
                val line = try { sample() } catch (_: Throwable) { "" }
                // The check runs again on the main thread because stop() may have run between the
                // sample and this post, and a stale line must not overwrite the cleared text.
                handler.post { if (running && generation == gen) text = line }
                // stop() interrupts the sleep, so the thread exits at once instead of waiting out
                // the period.
                try { Thread.sleep(PERIOD_MS) } catch (_: InterruptedException) { break }
            }
        }, "memory-hud").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        generation++            // retire the current sampler (stale, not merely stopped)
        thread?.interrupt()
        thread = null
        text = ""
    }

    /** Re-read the setting and start/stop accordingly. */
    fun refresh() {
        // Calling this while already running with a non-"off" value leaves the sampler as it is,
        // because start() returns early.
        if (SessionPrefs.memoryHud(context) == "off") stop() else start()
    }

    private fun sample(): String {
        val d = MemoryReadout.device() ?: return ""
        val base = context.getString(R.string.memory_hud_simple,
            MemoryReadout.gb(d.usedKb), MemoryReadout.gb(d.totalKb),
            MemoryReadout.gb(d.swapUsedKb), MemoryReadout.gb(d.swapTotalKb))
        // The preference is re-read on every sample, so switching between simple and advanced
        // takes effect within one period without a restart.
        if (SessionPrefs.memoryHud(context) != "advanced") return base
        val s = MemoryReadout.split()
        val advanced = context.getString(R.string.memory_hud_split,
            MemoryReadout.gb(s.gameKb), MemoryReadout.gb(s.taldevikKb),
            MemoryReadout.gb(MemoryReadout.androidKb(d, s))) +
            (s.gpuKb?.let { "\n" + context.getString(R.string.memory_hud_gpu, MemoryReadout.gb(it)) }.orEmpty())
        return base + "\n" + advanced
    }

    private companion object {
        const val PERIOD_MS = 2000L
    }
}
