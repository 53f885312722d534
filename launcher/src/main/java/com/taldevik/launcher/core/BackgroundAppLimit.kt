package com.taldevik.launcher.core

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors

/**
 * Sets `device_config activity_manager max_cached_processes`, the cap on how
 * many cached app processes Android keeps, for the length of a session, and
 * puts the previous value back afterwards. The shell commands go through
 * [WirelessAdbFix].
 *
 * The value displaced is written to SharedPreferences before the first write,
 * so a crash between the two loses nothing but a restore that can be redone.
 */
object BackgroundAppLimit {

    private const val TAG = "BackgroundAppLimit"
    private const val STATE = "background-app-limit"
    private const val KEY = "max_cached_processes"
    private const val APPLIED = "applied"
    private const val PREVIOUS = "previous"

    /** No limit. */
    const val OFF = -1

    /** Values offered for the limit, [OFF] first. */
    val CHOICES: List<Int> = listOf(OFF, 4, 1, 0)

    // One thread for both directions: a restore must never overtake the apply
    // it follows.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, STATE).apply { isDaemon = true }
    }

    internal fun readCommand(): String = "device_config get activity_manager $KEY"

    internal fun setCommand(limit: Int): String {
        // Accepts 0 through 1024; OFF is -1 and so can never be written as a limit.
        require(limit >= 0 && limit < 1025)
        return "device_config put activity_manager $KEY $limit"
    }

    /** `null` means the key was unset: deleting it restores Android's own
     *  default rather than pinning whatever value was observed at apply time. */
    internal fun restoreCommand(previous: String?): String = if (previous == null) {
        "device_config delete activity_manager $KEY"
    } else {
        "device_config put activity_manager $KEY $previous"
    }

    /** Anything that is not a number, such as the answer for an unset key, reads as `null`. */
    internal fun parse(output: String): String? =
        output.trim().takeIf { it.toIntOrNull() != null }

    private fun state(context: Context) =
        context.applicationContext.getSharedPreferences(STATE, Context.MODE_PRIVATE)

    /** Whether a limit is set and not yet restored. */
    fun applied(context: Context): Boolean = state(context).getBoolean(APPLIED, false)

    /**
     * Record what [KEY] holds now, then set [limit], both on the worker thread.
     * Logs and gives up if that fails.
     */
    fun applyAsync(context: Context, limit: Int) {
        val app = context.applicationContext
        // The context is taken as applicationContext above so the queued task holds no activity.
        worker.execute {
            runCatching {
                // Only the first apply records the previous value, so a second apply before a
                // restore keeps the original value instead of recording the session's own limit as
                // the previous.
                if (!applied(app)) {
                    val previous = parse(WirelessAdbFix.shell(app, readCommand()))
                    // Persist what is about to be displaced or not at all:
                    // setting it first and then failing to write the file
                    // leaves a device whose real limit nobody recorded.
                    val saved = state(app).edit()
                        .putBoolean(APPLIED, true)
                        .putString(PREVIOUS, previous)
                        .commit()
                    // Throwing here skips the put below, so the limit is never set without a saved
                    // previous value.
                    check(saved) { "previous value not saved" }
                }
                // Runs on every apply, including when already applied, so a new limit replaces the
                // current one while the saved previous stays.
                WirelessAdbFix.shell(app, setCommand(limit))
            }.onSuccess {
                Log.i(TAG, "at most $limit cached app(s) while the session runs")
            }.onFailure {
                Log.w(TAG, "limit not set: ${it.message}")
            }
        }
    }

    /** Puts back whatever the limit was before it was applied, or deletes the
     *  key if it had none. A no-op unless a limit was applied. */
    fun restoreAsync(context: Context) {
        val app = context.applicationContext
        worker.execute {
            // Checked on the worker, after any queued apply, so a restore queued right after an
            // apply still sees its flag.
            if (!applied(app)) return@execute
            val previous = state(app).getString(PREVIOUS, null)
            runCatching { WirelessAdbFix.shell(app, restoreCommand(previous)) }
                .onSuccess {
                    // The flag is cleared only after the shell command succeeds; on failure it
                    // stays set and a later restore tries again with the same saved value.
                    state(app).edit().putBoolean(APPLIED, false).remove(PREVIOUS).commit()
                    Log.i(TAG, "cached-app limit put back (${previous ?: "Android's own"})")
                }
                .onFailure { Log.w(TAG, "limit not put back yet: ${it.message}") }
        }
    }
}
