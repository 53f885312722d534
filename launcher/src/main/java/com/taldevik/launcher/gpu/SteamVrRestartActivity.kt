/*
 * Restarts the SteamVR session from a process other than the one that runs it. The screen shows a
 * restarting message while a background thread works through these steps: ask the agent provider
 * to stop, poll its state until shutdown, kill the other process and wait until it is gone, clear
 * the headset block in the SteamVR settings, then start SessionActivity in steam mode with SteamVR
 * and remove this task. Any exception along the way leaves a failure message on screen instead.
 */
package com.taldevik.launcher.gpu

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import org.json.JSONObject

class SteamVrRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            setText(R.string.steamvr_recovery_restarting)
            gravity = Gravity.CENTER
            textSize = 22f
        })
        Thread(::recover, "steamvr-process-recovery").start()
    }

    private fun recover() {
        try {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // The target is another process with this package name and uid. Its pid is found
            // before the stop request so that it can be killed afterwards.
            val target = activityManager.runningAppProcesses.orEmpty().firstOrNull {
                it.processName == packageName && it.uid == Process.myUid() && it.pid != Process.myPid()
            } ?: error("TaldeVik process is unavailable")
            val agent = Uri.parse("content://$packageName.agent")
            contentResolver.call(agent, "stop", null, null)
            // Any error while querying state yields null, so polling goes on instead of aborting
            // the recovery.
            fun session(): JSONObject? = try {
                contentResolver.call(agent, "state", null, null)
                    ?.getString("json")
                    ?.let(::JSONObject)
                    ?.optJSONObject("session")
            } catch (_: Throwable) {
                null
            }
            val shutdown = SteamVrRecoveryPolicy.awaitShutdown(
                ::session,
                SystemClock::elapsedRealtime,
                SystemClock::sleep
            )
            // STUCK and LOGS_PENDING are only logged; the restart continues anyway.
            if (shutdown != SteamVrRecoveryPolicy.Shutdown.COMPLETE) {
                Log.w(TAG, "Restarting before the session finished stopping: $shutdown")
            }
            Process.killProcess(target.pid)
            // Polls /proc for the pid every 50ms for up to 5s. The check below throws if the pid
            // still exists, so a session never starts while the old process remains.
            val deadline = SystemClock.elapsedRealtime() + 5_000
            while (File("/proc/${target.pid}").exists() && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(50)
            }
            check(!File("/proc/${target.pid}").exists()) { "TaldeVik process did not exit" }

            val settings = File(
                LinuxRuntime.rootDir(this),
                "root/.local/share/Steam/config/steamvr.vrsettings"
            )
            // A missing or unreadable settings file does not stop the restart; only the outcome is
            // logged.
            runCatching { SteamVrRecoverySettings.unblockHeadset(settings) }
                .onSuccess { if (it) Log.i(TAG, "Cleared the TaldeVik HMD crash block before restarting SteamVR") }
                .onFailure { Log.w(TAG, "Could not read the SteamVR settings; restarting with them unchanged", it) }

            runOnUiThread {
                startActivity(
                    Intent(this, SessionActivity::class.java)
                        .putExtra("mode", "steam")
                        .putExtra("steamVr", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                finishAndRemoveTask()
            }
        } catch (error: Exception) {
            Log.e(TAG, "Could not restart TaldeVik", error)
            // recover() runs on the worker thread, so the view change is posted to the UI thread.
            runOnUiThread {
                setContentView(TextView(this).apply {
                    setText(R.string.steamvr_recovery_failed)
                    gravity = Gravity.CENTER
                    textSize = 22f
                })
            }
        }
    }

    private companion object {
        const val TAG = "SteamVrRecovery"
    }
}
