/*
 * Turns a frame count into a frame rate for the HUD, from one of two sources. The compositor
 * counts frames through onCompositorFrame from any thread. poll, every half second at most, reads
 * the guest's key=value feed file while it is less than five seconds old. poll refreshes the
 * labels and prefers the feed's frame count over the compositor's. A rate is produced only between
 * two polls of the same source, and close resets that state.
 */
package com.taldevik.launcher.hud

import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The game's frames, for the HUD. The compositor reports each frame it takes from the game
 * ([onCompositorFrame]); while the guest's frame feed [file] is fresh (gamescope writes it: `key=value` lines with
 * its `pid`, the game's `engine`, `steam_focused`, the output `width`, `height` and `refresh_mhz`, and a running
 * `frames` count), its count and labels are used instead.
 */
class GameFrameFeed(private val file: File) {
    /**
     * fps is volatile so a reader on another thread sees the latest value.
     */
    class Stats {
        /** Frames a second over the last poll period. */
        @Volatile var fps = 0f
    }

    val stats = Stats()
    var engine = ""; private set
    var pid = 0; private set
    var steamFocused = false; private set
    var outputWidth = 0; private set
    var outputHeight = 0; private set
    var refreshMilliHz = 0; private set

    /**
     * Atomic because frames may be reported from a thread other than the poller.
     */
    private val compositorFrames = AtomicLong()
    private var lastPoll = 0L
    private var lastCount = -1L
    private var lastFeed = false

    fun onCompositorFrame(nanos: Long) {
        compositorFrames.incrementAndGet()
    }

    /** Reads the feed at most every [PERIOD_NS]; true when the stats were brought up to date. */
    fun poll(nanos: Long): Boolean {
        // Zero lastPoll means the first call, which always reads.
        if (lastPoll != 0L && nanos - lastPoll < PERIOD_NS) return false
        // A file older than FRESH_MS, missing (lastModified 0), or unreadable is ignored. All
        // labels then reset to empty or zero.
        val fields = file.takeIf { System.currentTimeMillis() - it.lastModified() < FRESH_MS }
            ?.let { runCatching { it.readLines() }.getOrNull() }
            ?.filter { '=' in it }?.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val feed = fields?.get("frames")?.toLongOrNull()
        engine = fields?.get("engine").orEmpty()
        pid = fields?.get("pid")?.toIntOrNull() ?: 0
        steamFocused = fields?.get("steam_focused") == "1"
        outputWidth = fields?.get("width")?.toIntOrNull() ?: 0
        outputHeight = fields?.get("height")?.toIntOrNull() ?: 0
        refreshMilliHz = fields?.get("refresh_mhz")?.toIntOrNull() ?: 0
        // Falls back to the compositor's running count when the feed has no parsable frames value.
        val count = feed ?: compositorFrames.get()
        // A change of source starts the count over.
        if (lastCount >= 0 && (feed != null) == lastFeed && count >= lastCount) {
            // Example: the count rose by 30 over 500,000,000 ns, giving 30 × 1e9 / 5e8 = 60 fps. A
            // decreasing count or a switched source keeps the previous fps.
            stats.fps = (count - lastCount) * 1e9f / (nanos - lastPoll)
        }
        lastFeed = feed != null
        lastCount = count
        lastPoll = nanos
        return true
    }

    /**
     * Resets only the sampling state: the next poll records a base count and reports no fps. The
     * compositor counter and labels are kept.
     */
    fun close() {
        lastPoll = 0L
        lastCount = -1L
        stats.fps = 0f
    }

    private companion object {
        const val PERIOD_NS = 500_000_000L
        const val FRESH_MS = 5_000L
    }
}
