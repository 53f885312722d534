package com.taldevik.launcher.ui

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The menu panel shown on a second display. The panel is hosted by
 * [DualScreenActivity]; state and callbacks are shared through this
 * process-wide singleton.
 */
object DualScreenPanel {
    /** State the panel shows; null when none is published. */
    var model by mutableStateOf<DualPanelModel?>(null)

    private var activity: DualScreenActivity? = null
    private var launching = false
    private var displayId = -1
    private var ownerTask = -1

    /** The live typing request, if any. */
    var typing by mutableStateOf<TypingRequest?>(null)
        private set
    var typingShown by mutableStateOf(false)
        private set

    var available by mutableStateOf(false)
        private set

    /**
     * The two setters keep available equal to "activity attached or launch in flight", whichever
     * flag changes.
     */
    private fun setActivity(value: DualScreenActivity?) {
        activity = value
        available = value != null || launching
    }

    private fun setLaunching(value: Boolean) {
        launching = value
        available = value || activity != null
    }

    /** Display the panel is on, or -1 when not shown. */
    val shownOn: Int get() = if (activity == null && !launching) -1 else displayId

    val attached: Boolean get() = activity != null

    fun startTyping(request: TypingRequest) { typing = request; typingShown = true }
    fun stopTyping() { typing = null; typingShown = false }
    /** Stop only if [request] is the current request. */
    fun stopTyping(request: TypingRequest) { if (typing === request) stopTyping() }
    /** Show the keyboard again if a request is still open. */
    fun showTyping() { if (typing != null) typingShown = true }
    /** Hide the keyboard and close the current request. */
    fun finishTyping() {
        // Take the request first, because hideTyping and later calls may change typing before
        // close runs.
        val request = typing
        hideTyping()
        request?.close()
    }

    /** Hide only the virtual keyboard panel. */
    fun hideTyping() { typingShown = false }
    fun updateTyping(value: TextFieldValue) {
        val request = typing ?: return
        // Skips the write when nothing changed, to avoid extra state updates.
        if (request.value != value) request.value = value
    }

    /** Open the panel on [display]; [task] is the task to return focus to.
     *  No-op if already shown there. */
    fun show(context: Context, display: Int, task: Int) {
        // Same display means no relaunch; any other display first tears down the current panel.
        if (shownOn == display) return
        hide()
        displayId = display
        ownerTask = task
        setLaunching(true)
        val intent = Intent(context, DualScreenActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        // On a failed start, undo the launching state so shownOn returns -1 and a later show can
        // retry.
        runCatching {
            context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle())
        }.onFailure {
            setLaunching(false)
            displayId = -1
        }
    }

    /** Close the panel. */
    fun hide() {
        stopTyping()
        setLaunching(false)
        displayId = -1
        val open = activity
        open?.finishAndRemoveTask()
        setActivity(null)
    }

    // — DualScreenActivity hooks ---------------------------------------------

    /** Host activity is up on [host]. Returns false if no panel is launching
     *  or attached; an older host is finished. */
    internal fun attach(host: DualScreenActivity): Boolean {
        // A host that starts when no show is pending or attached is refused, so stale launches
        // stay closed.
        if (!launching && activity == null) return false
        // Only one host is kept; a different older host is finished before the new one is stored.
        activity?.takeUnless { it === host }?.finishAndRemoveTask()
        setActivity(host)
        setLaunching(false)
        return true
    }

    /** Bring the owner task back to the front, if one is known. */
    internal fun returnFocus(context: Context) {
        val task = ownerTask
        // A value of -1 means no owner task; a refused move to front is ignored.
        if (task >= 0) runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .moveTaskToFront(task, 0)
        }
    }

    /** Host activity went away. */
    internal fun detach(host: DualScreenActivity) {
        // Only the current host may clear state, so a late detach from a replaced host does
        // nothing.
        if (activity === host) {
            setActivity(null)
            displayId = -1
        }
    }
}
