package com.taldevik.launcher.ui

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent

/**
 * Owns the [SessionTypingActivity], which is opened on a given display to
 * take input there.
 */
object SessionTyping {

    private var activity: SessionTypingActivity? = null
    private var launching = false

    /** Ask for an input field on [displayId], opening the activity if needed. */
    fun focusDisplay(context: Context, displayId: Int) {
        // At most one typing activity at a time; repeated requests while one is open or starting
        // are dropped.
        if (activity != null || launching) return
        launching = true
        val intent = Intent(context, SessionTypingActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
        // A failed launch clears the pending flag so a later request can retry.
        runCatching {
            context.startActivity(
                intent,
                ActivityOptions.makeBasic()
                    .setLaunchDisplayId(displayId)
                    .toBundle(),
            )
        }.onFailure { launching = false }
    }

    /** Close the activity and bring [task] to the front, if one is given. */
    fun returnFocus(context: Context, task: Int) {
        close()
        // A negative task id means no task to restore.
        if (task < 0) return
        runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.moveTaskToFront(task, 0)
        }
    }

    fun close() {
        // Clearing the pending flag lets the next focus request launch again.
        launching = false
        activity?.finish()
        activity = null
    }

    /**
     * Whether a launch was pending; if so, [host] becomes the tracked activity.
     */
    internal fun attach(host: SessionTypingActivity): Boolean {
        // An activity started without a pending request is not tracked, so the caller can tell it
        // apart.
        if (!launching) return false
        launching = false
        activity = host
        return true
    }

    internal fun detach(host: SessionTypingActivity) {
        // Identity check keeps a stale activity's teardown from clearing a newer tracked one.
        if (activity === host) activity = null
    }
}
