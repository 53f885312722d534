/*
 * An unbound service whose only command is ACTION_RESUME, which clears SessionState.suspended
 * while a session runs. START_NOT_STICKY keeps the system from restarting it with a null intent
 * after it is killed. The companion holds process-wide helpers: resume starts the service with
 * that action only for a running, suspended session. launchGame sends a Steam run-game URL through
 * AgentGuest as an exec request and allows one handover at a time.
 */
package com.taldevik.launcher.session

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.taldevik.launcher.agent.AgentGuest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The service the session runs under. Other parts of the app reach the running session through
 * its companion: hand Steam a game, resume a paused session, report the XR view.
 */
class SessionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both checks are repeated here because startService delivers later, and the session may
        // have stopped or resumed in between.
        if (intent?.action == ACTION_RESUME && SessionState.running) {
            SessionState.suspended = false
            Log.i(TAG, "session resumed")
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "SessionService"
        const val ACTION_RESUME = "com.taldevik.launcher.session.RESUME"
        private const val LAUNCH_TIMEOUT_MS = 20_000L

        /** True while the XR activity shows the session; a visible XR view keeps it from counting as hidden. */
        @Volatile var xrActivityVisible = false
            private set

        private val launching = AtomicBoolean(false)

        fun setXrActivityVisible(context: Context, visible: Boolean) {
            xrActivityVisible = visible
        }

        /** Wakes a paused session. */
        fun resume(context: Context) {
            if (!SessionState.running || !SessionState.suspended) return
            context.startService(Intent(context, SessionService::class.java).setAction(ACTION_RESUME))
        }

        /**
         * Asks the running Steam client to start game [id] (blocking). False when no Steam
         * session runs, another launch is still being handed over, or Steam did not take it.
         */
        fun launchGame(context: Context, id: String): Boolean {
            if (!SessionState.running || SessionState.stopRequested || SessionState.mode != "steam") return false
            // Only one caller wins the flag. Others return false at once instead of waiting, and
            // the finally block clears the flag even when the call throws.
            if (!launching.compareAndSet(false, true)) return false
            return try {
                // The host waits at most LAUNCH_TIMEOUT_MS, 20 000 ms, for the agent's reply.
                val reply = AgentGuest.call(
                    context,
                    JSONObject().put("kind", "exec")
                        .put("argv", JSONArray(listOf("steam", "steam://rungameid/$id")))
                        .put("timeout", 15),
                    LAUNCH_TIMEOUT_MS,
                )
                // Success needs both ok and exit code 0; a reply without exitCode reads as -1 and
                // counts as a failure.
                reply.optBoolean("ok") && reply.optInt("exitCode", -1) == 0
            } catch (e: Exception) {
                Log.w(TAG, "could not hand game $id to Steam", e)
                false
            } finally {
                launching.set(false)
            }
        }
    }
}
