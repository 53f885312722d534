/*
 * Decides whether tracked menus should be shown for the resumed activity, and keeps at most one
 * output, tied to a glasses display id. The resume, pause, setSessionMenuVisible and update calls
 * each change the tracked inputs, then call reconcile. Reconcile then reconfigures the existing
 * output, creates a new one, or closes it. Every close bumps a generation counter, so failure
 * callbacks and retries from older outputs are ignored. A failure keeps the output closed until
 * the next resume or a relevant update. The exception is one scheduled retry after a
 * display-stopped error.
 */
package com.taldevik.launcher.glasses

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import com.taldevik.launcher.QuestXrActivity
import com.taldevik.launcher.SessionActivity
import java.util.WeakHashMap

/**
 * Owns the presence and lifetime of tracked menus for the resumed activity on
 * the glasses display.
 */
internal class GlassesMenuController(
    private val pose: GlassesMenuPose,
    private val display: () -> Display?,
    private val observe: (Boolean) -> Unit,
    private val create: (Activity, Display, (Throwable) -> Unit) -> Output,
    private val schedule: (() -> Unit) -> Unit = { block ->
        Handler(Looper.getMainLooper()).post(block)
    },
) {
    // The controller configures an output before showing it and again on each later reconcile, and
    // closes it once when dropping it; exceptions from close are logged.
    interface Output {
        fun show()

        fun configure(state: GlassesState, settings: GlassesSettings)

        fun close()
    }

    private var activity: Activity? = null
    private var outputDisplay = NO_DISPLAY
    private var state = GlassesState()
    private var settings = GlassesSettings()
    private var output: Output? = null
    // Raised by every close and every creation; the error callback and the retry compare it with
    // the value they captured.
    private var generation = 0
    // Set when an output fails; makes reconcile close and stay closed until resume or a relevant
    // update clears it.
    private var failed = false
    // Allows one automatic retry after GlassesMenuDisplayStopped; cleared together with failed.
    private var dismissalRetried = false
    // Weak keys let an activity that is no longer referenced elsewhere drop out without an
    // explicit remove.
    private val sessionMenus = WeakHashMap<Activity, Boolean>()

    /** Track [owner]'s next activity episode. */
    fun resume(owner: Activity) {
        // Outputs are created for a specific owner, so switching activities drops the previous
        // output first.
        if (activity !== owner) close()
        activity = owner
        failed = false
        dismissalRetried = false
        reconcile()
    }

    /** Close the menus and stop tracking [owner] if it is the tracked activity. */
    fun pause(owner: Activity) {
        if (activity !== owner) return
        close()
        activity = null
    }

    /** Track [owner]'s session drawer, or stop tracking it. */
    fun setSessionMenuVisible(owner: Activity, visible: Boolean) {
        // Only a true entry lets a SessionActivity show menus; hiding removes the entry instead of
        // storing false.
        if (visible) sessionMenus[owner] = true else sessionMenus.remove(owner)
        // For an activity that is not tracked, the change is only recorded and takes effect when
        // it resumes.
        if (activity === owner) reconcile()
    }

    /** Apply new glasses state and settings, clearing failure tracking when the output changes. */
    fun update(next: GlassesState, preferences: GlassesSettings) {
        // A change in control or model resets the pose baseline; geometry or settings changes only
        // clear the failure flags, so a failed output gets another attempt.
        val discontinuity = state.canControl != next.canControl || state.model != next.model
        if (discontinuity) pose.reset()
        if (discontinuity || state.displayId != next.displayId ||
            state.width != next.width || state.height != next.height ||
            state.sbs != next.sbs || settings != preferences
        ) {
            failed = false
            dismissalRetried = false
        }
        state = next
        settings = preferences
        pose.configure(preferences)
        reconcile()
    }

    fun recenter() = pose.recenter()

    private fun reconcile() {
        val owner = activity
        // Any blocking condition yields null, and that closes the output. These are: no owner, a
        // finishing, destroyed, picture-in-picture or secure window, the XR activity, a session
        // activity whose drawer is hidden, disabled settings, unusable state, or an earlier
        // failure.
        val activeDisplay = if (
            owner == null || owner.isFinishing || owner.isDestroyed ||
            owner.isInPictureInPictureMode ||
            (owner.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 ||
            owner is QuestXrActivity || owner is SessionActivity && sessionMenus[owner] != true ||
            !settings.gameOnGlasses || !settings.screen3dof || !state.usable ||
            !state.canControl || !state.supportsScreen3dof || failed
        ) {
            null
        } else {
            display()
        }
        val ownerDisplayId = owner?.windowManager?.defaultDisplay?.displayId
        // Nothing is shown when there is no target, or when the owner's own window is already on
        // the target display.
        if (activeDisplay == null || ownerDisplayId == activeDisplay.displayId) {
            close()
            return
        }
        // An output held for a different display id is closed, so a new one is created below for
        // the current display.
        if (outputDisplay != activeDisplay.displayId) close()
        try {
            val current = output
            // An output already on this display is only reconfigured with the latest state and
            // settings.
            if (current != null) {
                current.configure(state, settings)
                return
            }
            val generation = ++this.generation
            // Owner is non-null here because a null owner forces activeDisplay to null above.
            val next = create(owner!!, activeDisplay) { error ->
                if (this.generation == generation) {
                    close()
                    // The first display-stopped error schedules a reconcile instead of failing.
                    // Example: with generation 5 at creation, close raises it to 6. The retry
                    // captures 6 and runs only if it is still 6 and the same activity is still
                    // tracked.
                    if (error is GlassesMenuDisplayStopped && !dismissalRetried) {
                        dismissalRetried = true
                        val retryGeneration = this.generation
                        schedule {
                            if (
                                this.generation == retryGeneration &&
                                activity === owner
                            ) {
                                reconcile()
                            }
                        }
                    } else {
                        Log.w(TAG, "Tracked menus are unavailable for this display", error)
                        failed = true
                    }
                }
            }
            // Create may call the error callback synchronously, which closes and bumps the
            // generation; the new output is then discarded.
            if (this.generation != generation) {
                next.close()
                return
            }
            output = next
            outputDisplay = activeDisplay.displayId
            next.configure(state, settings)
            // Configure can also trigger the callback, so the generation is checked again before
            // observing the pose and showing.
            if (this.generation != generation) return
            observe(true)
            next.show()
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Could not show tracked menus", exception)
            failed = true
            close()
        }
    }

    private fun close() {
        // Bumping first invalidates pending callbacks and retries even when no output is held.
        ++generation
        val current = output
        output = null
        outputDisplay = NO_DISPLAY
        if (current == null) return
        // Pose observation is switched off only when an output was actually held.
        observe(false)
        try {
            current.close()
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Could not close tracked menus", exception)
        }
    }

    private companion object {
        const val TAG = "GlassesMenu"
        const val NO_DISPLAY = -1
    }
}
