/*
 * Connects a running session to the Wayland compositor and to SteamVR while the XR view is shown.
 * When XR turns active, onXrActive sets up the compositor for XR output and waits for a GPU
 * surface. It then marks the activity visible and starts one background thread. That thread
 * launches SteamVR under a lock shared by every instance and checks its status once a second. The
 * activity finishes itself when its session ends or SteamVR stops, and lifecycle callbacks set
 * closing so the thread exits.
 */
package com.taldevik.launcher

import android.app.NativeActivity
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

class QuestXrActivity : NativeActivity() {
    /**
     * Written by leaveXr and onDestroy and read by the polling thread, so it is volatile.
     */
    @Volatile
    private var closing = false
    /**
     * Captured at creation so sessionAlive can tell when a different session has replaced the one
     * this activity belongs to.
     */
    private var sessionId: String? = null
    private var steamVrStarted = false

    /**
     * Written by the polling thread and read through onXrStatus on another thread.
     */
    @Volatile
    private var steamVrStatus = SteamVr.Status.UNAVAILABLE

    override fun onCreate(savedInstanceState: Bundle?) {
        sessionId = SessionState.sessionId
        SessionService.setXrActivityVisible(this, true)
        super.onCreate(savedInstanceState)
    }

    fun onXrActive(active: Boolean) {
        if (active) {
            if (!CompositorHost.isStarted()) {
                throw IllegalStateException("TaldeVik compositor is not running")
            }

            SessionService.resume(this)
            WaylandCompositor.nativeSetCardboard(
                false,
                1,
                0.064f,
                3.0f,
                4.0f,
                0f,
                0f,
                90f,
                0f,
                0f,
                false,
                0f,
            )
            WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
            WaylandCompositor.nativeSetZeroCopy(false)
            CompositorHost.attachXr()
            WaylandCompositor.nativeVsync(System.nanoTime())
            // A failed wait throws before visibility is set and before SteamVR starts.
            if (!WaylandCompositor.nativeWaitSurface(3000)) {
                throw IllegalStateException("XR frame GPU handshake timed out")
            }
        }

        SessionService.setXrActivityVisible(this, active)
        if (active) {
            startSteamVr()
        }
    }

    private fun startSteamVr() {
        // Never reset, so each activity instance starts SteamVR at most once.
        if (steamVrStarted) return
        steamVrStarted = true
        val activity = this
        Thread(
            {
                try {
                    val started =
                        synchronized(steamVrLock) {
                            // Checked under the lock so a closed or stale activity never starts
                            // SteamVR. The owner is set before run, so the finally block stops
                            // SteamVR even if run returns false.
                            if (activity.closing || !activity.sessionAlive()) {
                                false
                            } else {
                                steamVrOwner = activity
                                SteamVr.run(activity, "start")
                            }
                        }
                    if (started) {
                        // Allow 30 s for the first start; once running, leave if it stops for 5 s.
                        val deadline = SystemClock.elapsedRealtime() + 30_000L
                        var runningSince: Long? = null
                        while (!activity.closing) {
                            if (!activity.sessionAlive()) {
                                activity.leaveXr("Steam session ended", false)
                                break
                            }
                            activity.steamVrStatus = SteamVr.status(activity)
                            val now = SystemClock.elapsedRealtime()
                            if (activity.steamVrStatus == SteamVr.Status.RUNNING) {
                                runningSince = now
                            }
                            // The limit falls back to the 30 s deadline until RUNNING is seen. For
                            // example, if RUNNING was last seen at 40 s, the loop leaves once a
                            // non-RUNNING poll happens at or after 45 s.
                            val limit = runningSince?.plus(5_000L) ?: deadline
                            if (activity.steamVrStatus != SteamVr.Status.RUNNING && now >= limit) {
                                activity.leaveXr("SteamVR stopped or did not finish starting", true)
                                break
                            }
                            Thread.sleep(1000L)
                        }
                    } else if (!activity.closing) {
                        // Passing sessionAlive() as failed shows the toast only when the session
                        // is still up.
                        activity.leaveXr("SteamVR start failed", activity.sessionAlive())
                    }
                } finally {
                    // Only the current owner stops SteamVR, so an older thread cannot stop a start
                    // made by a newer activity. Stop runs only while the session is alive.
                    synchronized(steamVrLock) {
                        if (steamVrOwner === activity) {
                            if (activity.sessionAlive()) {
                                SteamVr.run(activity, "stop")
                            }
                            steamVrOwner = null
                        }
                    }
                }
            },
            "quest-steamvr-start",
        ).start()
    }

    private fun sessionAlive(): Boolean =
        SessionState.running &&
            !SessionState.stopRequested &&
            sessionId != null &&
            SessionState.sessionId == sessionId

    private fun leaveXr(reason: String, failed: Boolean) {
        Log.w("TaldeVikXR", reason)
        // Set before finish is posted so the polling loop ends at its next check.
        closing = true
        val activity = this
        runOnUiThread {
            if (failed) {
                Toast.makeText(activity, R.string.cardboard_steamvr_failed, Toast.LENGTH_LONG).show()
            }
            activity.finish()
        }
    }

    fun onXrFrame(frameTimeNanos: Long) {
        WaylandCompositor.nativeVsync(frameTimeNanos)
    }

    /**
     * The value depends on the declaration order of SteamVr.Status.
     */
    fun onXrStatus(): Int = steamVrStatus.ordinal

    override fun onDestroy() {
        closing = true
        SessionService.setXrActivityVisible(this, false)
        super.onDestroy()
    }

    override fun onStop() {
        // closing is not set here, so the polling thread keeps running after onStop.
        SessionService.setXrActivityVisible(this, false)
        super.onStop()
    }

    companion object {
        /**
         * Shared by every instance and only read or written while holding steamVrLock.
         */
        private var steamVrOwner: QuestXrActivity? = null
        private val steamVrLock = Any()
    }
}
