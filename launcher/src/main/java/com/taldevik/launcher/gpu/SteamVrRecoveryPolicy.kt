/*
 * Holds the timing rules for recovery: the cooldown between automatic restarts and the polled wait
 * for a session to stop. The clock and sleep are passed in, so the polling loops run without real
 * time.
 */
package com.taldevik.launcher.gpu

import org.json.JSONObject

object SteamVrRecoveryPolicy {
    const val COOLDOWN_MS = 10 * 60_000L
    const val STOP_MS = 15_000L
    const val LOGS_MS = 30_000L
    private const val POLL_MS = 250L

    enum class Shutdown { COMPLETE, LOGS_PENDING, STUCK }

    fun awaitShutdown(
        session: () -> JSONObject?,
        now: () -> Long,
        sleep: (Long) -> Unit
    ): Shutdown {
        // The phase must reach IDLE or FAILED within 15s, or the result is STUCK; the log wait
        // runs only after that.
        if (!await(now, session, sleep, STOP_MS) { it.optString("phase") in setOf("IDLE", "FAILED") }) {
            return Shutdown.STUCK
        }
        return if (await(now, session, sleep, LOGS_MS) {
                // A session with no artifacts counts as complete at once.
                !it.optBoolean("artifactsAvailable") || it.optBoolean("artifactsComplete")
            }) Shutdown.COMPLETE else Shutdown.LOGS_PENDING
    }

    private fun await(
        now: () -> Long,
        session: () -> JSONObject?,
        sleep: (Long) -> Unit,
        windowMs: Long,
        predicate: (JSONObject) -> Boolean
    ): Boolean {
        val deadline = now() + windowMs
        while (true) {
            val current = session()
            // The predicate is tested before the deadline, so a match on the last poll still
            // counts; a null session keeps polling.
            if (current != null && predicate(current)) return true
            if (now() >= deadline) return false
            sleep(POLL_MS)
        }
    }

    fun canRestartAutomatically(lastAttempt: Long, now: Long): Boolean =
        lastAttempt == 0L || now >= lastAttempt && now - lastAttempt >= COOLDOWN_MS
}
