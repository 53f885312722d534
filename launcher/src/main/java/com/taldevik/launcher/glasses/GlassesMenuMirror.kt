/*
 * Wires a single process-wide GlassesMenuController to activity lifecycle callbacks, to the
 * combined Glasses state and settings flows, and to pose observation. Resumed activities become
 * tracked, and paused or destroyed ones are untracked. The two forwarding functions do nothing
 * before initialize has run.
 */
package com.taldevik.launcher.glasses

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Display
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Lifecycle composition for process-wide tracked menus.
 */
object GlassesMenuMirror {
    private var controller: GlassesMenuController? = null

    /** Start observing process activity and coordinated head state. */
    fun initialize(app: Application) {
        // Repeated calls return early, so callbacks and the flow collector are registered only
        // once.
        if (controller != null) return
        val pose = GlassesMenuPose()
        // One pose instance is shared by the controller, every presentation and the pose observer
        // registration.
        val controller = GlassesMenuController(
            pose = pose,
            display = Glasses::glassesDisplay,
            observe = { active ->
                if (active) Glasses.addPoseObserver(pose) else Glasses.removePoseObserver(pose)
            },
            create = { owner, display, dismissed ->
                MenuPresentation(owner, display, pose, dismissed)
            },
        )
        this.controller = controller
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = controller.resume(activity)
            override fun onActivityPaused(activity: Activity) = controller.pause(activity)
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Destroy also goes through pause, which does nothing unless the destroyed activity is
            // still the tracked one.
            override fun onActivityDestroyed(activity: Activity) = controller.pause(activity)
        })
        // The immediate main dispatcher keeps update calls on the main thread, together with the
        // lifecycle callbacks and the posted retry; nothing here cancels this scope.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            // Combine emits once both flows have a value, then again on every change of either,
            // always passing the latest pair.
            combine(Glasses.state, Glasses.settings, ::Pair)
                .collect { (next, preferences) -> controller.update(next, preferences) }
        }
    }

    /** Track or stop tracking a session activity's drawer. */
    fun setSessionMenuVisible(activity: Activity, visible: Boolean) {
        controller?.setSessionMenuVisible(activity, visible)
    }

    /** Recenter tracked menus. */
    fun recenter() {
        controller?.recenter()
    }
}
