package com.taldevik.launcher.glasses

class SteamVrSpatialGate(private val settleMs: Long = 2_000L) {
    private var running = false
    private var waiting = false

    var deadline: Long? = null
        private set

    /**
     * Refuses while already running or waiting, so a second request cannot reset a pending one.
     */
    fun prepare(): Boolean {
        if (running || waiting) return false
        waiting = true
        deadline = null
        return true
    }

    // Returns true only when the running state actually changes.
    fun setRunning(on: Boolean, now: Long): Boolean {
        if (running == on) return false
        running = on
        waiting = false
        // Turning on starts a settle window, e.g. now 10_000 gives deadline 12_000 with the
        // default.
        deadline = if (on) now + settleMs else null
        return true
    }

    fun cancel() {
        running = false
        waiting = false
        deadline = null
    }

    // Spatial is allowed once nothing is pending and the settle deadline, if any, has passed.
    fun spatialEnabled(requested: Boolean, now: Long): Boolean =
        requested && !waiting && (deadline?.let { now >= it } ?: true)
}
