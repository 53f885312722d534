/*
 * Shows a restart prompt the first time the SteamVR headset is reported lost while the activity is
 * in the foreground. detected() reads the last attempt time from shared preferences and asks
 * SteamVrRecoveryPolicy whether the cooldown has passed. If it has, a main-thread countdown ticks
 * once a second and restarts automatically at zero; otherwise the user must press the restart
 * button. restart() stores the attempt time before it launches SteamVrRestartActivity. close() and
 * the dialog's dismiss listener both cancel any pending tick and drop the dialog reference.
 */
package com.taldevik.launcher.gpu

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionEvents

class SteamVrRecovery(
    private val activity: Activity,
    private val foreground: () -> Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    private var countdown: Runnable? = null
    /**
     * Once set, later detected() calls do nothing; only the countdown resets it, when it finds the
     * activity no longer in the foreground.
     */
    private var handled = false

    fun detected() {
        if (handled || !foreground() || activity.isFinishing || activity.isDestroyed) return
        handled = true
        SessionEvents.record("steamvr.device_lost")
        val preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val automatic = SteamVrRecoveryPolicy.canRestartAutomatically(
            preferences.getLong(LAST_ATTEMPT, 0L),
            System.currentTimeMillis()
        )
        // The first message shows 8; each tick lowers it by one.
        var seconds = 8
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.steamvr_recovery_title)
            .setMessage(detectedMessage(automatic, seconds))
            .setPositiveButton(R.string.steamvr_recovery_restart) { _, _ -> restart() }
            .setNegativeButton(R.string.steamvr_recovery_cancel) { _, _ -> }
            .create()
        // Every dismissal (either button, close() or the countdown) removes the pending tick here,
        // so cancelling stops the automatic restart.
        prompt.setOnDismissListener {
            countdown?.let(handler::removeCallbacks)
            countdown = null
            dialog = null
        }
        dialog = prompt
        prompt.setCanceledOnTouchOutside(false)
        prompt.show()
        if (automatic) {
            val task = object : Runnable {
                override fun run() {
                    if (!foreground() || activity.isFinishing || activity.isDestroyed) {
                        // Cleared so that a later loss, once the activity is back in front, can
                        // prompt again.
                        handled = false
                        prompt.dismiss()
                        return
                    }
                    // Ticks run at about 1s, 2s … 8s after show(); the eighth tick brings 8 down
                    // to 0 and restarts.
                    seconds--
                    if (seconds <= 0) {
                        prompt.dismiss()
                        restart()
                    } else {
                        prompt.setMessage(detectedMessage(true, seconds))
                        handler.postDelayed(this, 1_000)
                    }
                }
            }
            countdown = task
            handler.postDelayed(task, 1_000)
        }
    }

    private fun detectedMessage(automatic: Boolean, seconds: Int): String =
        if (automatic) activity.getString(R.string.steamvr_recovery_countdown, seconds)
        else activity.getString(R.string.steamvr_recovery_repeated)

    private fun restart() {
        // The button or the last tick can fire after the activity has left the foreground; in that
        // case nothing is launched.
        if (!foreground()) return
        // commit() writes synchronously; if the timestamp cannot be saved, no restart happens, so
        // every launch leaves a stored attempt time for the cooldown check.
        if (!activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                .putLong(LAST_ATTEMPT, System.currentTimeMillis()).commit()
        ) {
            return
        }
        SessionEvents.record("steamvr.recovery_requested")
        activity.startActivity(
            Intent(activity, SteamVrRestartActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }

    fun close() {
        countdown?.let(handler::removeCallbacks)
        countdown = null
        dialog?.dismiss()
    }

    companion object {
        const val PREFS = "steamvr_recovery"
        const val LAST_ATTEMPT = "lastAttempt"
    }
}
