package com.taldevik.launcher.glasses

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.taldevik.launcher.ui.TrackingRecoveryView

/**
 * A fullscreen Presentation pinned to the glasses display, holding the render
 * surface and the tracking-recovery overlay. [resolution] optionally selects the
 * size of the display mode to use.
 */
class GlassesScreen(
    context: Context, display: Display, refreshHz: Int,
    private val callback: SurfaceHolder.Callback,
    resolution: GlassesResolution? = null,
) : Presentation(context, display) {

    val surfaceView = SurfaceView(this.context)
    /** Tracking-recovery overlay drawn above the surface. */
    internal val trackingRecovery = TrackingRecoveryView(this.context)
    val holder: SurfaceHolder get() = surfaceView.holder

    /** Refresh rate of the display's current mode. */
    val hz: Float get() = display.mode.refreshRate

    /**
     * Kept so prefer() and onCreate() can reapply the last request.
     */
    private var wantHz = refreshHz

    /** Requested resolution; null keeps the display's current size. */
    private var wantResolution = resolution

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(surfaceView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(trackingRecovery, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        setContentView(root)
        // Keep the glasses display awake.
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The mode is applied before the callback is added, so the surface is first created with
        // the preferred mode already set.
        applyMode()
        surfaceView.holder.addCallback(callback)
    }

    /** Ask for a display refresh, and optionally the resolution to form it at. */
    fun prefer(hz: Int, resolution: GlassesResolution? = null) {
        wantHz = hz
        wantResolution = resolution
        applyMode()
    }

    /**
     * Picks the supported mode with the requested size (falling back to the
     * current size) whose refresh rate is closest to [wantHz].
     */
    private fun applyMode() {
        val win = window ?: return
        val default = display.mode
        // Panels 3000 px or wider get twice the requested width.
        val w = wantResolution?.let { it.width * if (default.physicalWidth >= 3000) 2 else 1 }
            ?: default.physicalWidth
        val h = wantResolution?.height ?: default.physicalHeight
        val matching = display.supportedModes.filter {
            it.physicalWidth == w && it.physicalHeight == h
        }.ifEmpty { display.supportedModes.filter {
            it.physicalWidth == default.physicalWidth && it.physicalHeight == default.physicalHeight
        } }
        // Ties keep the first matching mode; with no supported modes nothing is changed.
        val mode = matching.minByOrNull { kotlin.math.abs(it.refreshRate - wantHz) } ?: return
        // Skipping an unchanged mode avoids window attribute updates and repeated log lines.
        if (win.attributes.preferredDisplayModeId == mode.modeId) return
        Log.i("GlassesScreen", "display ${display.displayId}: prefer mode ${mode.modeId} " +
            "${mode.physicalWidth}x${mode.physicalHeight}@${mode.refreshRate} (requested $wantHz Hz)")
        win.setAttributes(win.attributes.apply { preferredDisplayModeId = mode.modeId })
    }
}
