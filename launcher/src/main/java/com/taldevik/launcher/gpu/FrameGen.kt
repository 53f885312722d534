/*
 * Keeps the launcher's frame-generation choice in step with the compositor. apply pushes the armed
 * flag, the multiplier and the rounded fps to WaylandCompositor and records the mode. mode reads
 * that record back and rechecks the LSFG file on every call.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.wayland.WaylandCompositor
import kotlin.math.roundToInt

/**
 * Frame generation in the compositor: [apply] arms it with a [Mode] (its [Mode.engine] and how
 * many frames it shows for each one drawn) and the rate to reach; [mode] is the one in force.
 */
object FrameGen {
    data class Mode(val engine: String, val multiplier: Int) {
        companion object {
            val OFF = Mode("off", 0)
        }
    }

    /**
     * Volatile, so a mode applied on one thread is seen by mode on another.
     */
    @Volatile private var current = Mode.OFF

    /** The mode last applied; off while LSFG is chosen but its Lossless.dll is gone. */
    fun mode(context: Context): Mode =
        current.takeUnless { it.engine == "lsfg" && !Lossless.state(context).ready } ?: Mode.OFF

    /**
     * Arms (or, for [Mode.OFF], disarms) frame generation toward [targetFps]. Returns what was
     * armed ("ddfg 2× to 120 fps"), or null when nothing is: off, or LSFG without Lossless.dll.
     */
    fun apply(context: Context, mode: Mode, targetFps: Float): String? {
        // A multiplier of 0 or 1 adds no frames, so it counts as off, just like the off engine.
        // When unusable, zeros are sent for the multiplier and fps.
        val usable = mode.engine != Mode.OFF.engine && mode.multiplier > 1 &&
            (mode.engine != "lsfg" || Lossless.state(context).ready)
        val fps = targetFps.roundToInt()
        WaylandCompositor.nativeSetFrameGenArmed(usable, if (usable) mode.multiplier else 0, if (usable) fps else 0)
        current = if (usable) mode else Mode.OFF
        return if (usable) "${mode.engine} ${mode.multiplier}× to $fps fps" else null
    }
}
