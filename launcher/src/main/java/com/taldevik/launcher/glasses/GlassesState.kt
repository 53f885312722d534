package com.taldevik.launcher.glasses

import kotlin.math.atan
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Snapshot of the currently attached smart-glasses surface. Everything the UI needs,
 * nothing hardware-specific.
 *
 * [sbsSupport] is tri-state so "never checked" ([SBS_UNKNOWN]) is told apart from "checked and
 * works" ([SBS_WORKS]) or "checked and fails" ([SBS_FAILS]).
 */
data class GlassesState(
    val present: Boolean = false,
    val model: String = "VITURE",
    val controllable: Boolean = false,
    val permission: Glasses.Permission = Glasses.Permission.NONE,
    val connected: Boolean = false,
    // displayId -1 means no display; width/height 0 means "not measured".
    val displayId: Int = -1,
    val width: Int = 0,
    val height: Int = 0,
    val hz: Float = 0f,
    val sbs: Boolean = false,
    val switching3d: Boolean = false,
    val brightness: Int = -1,
    val volume: Int = -1,
    val brightnessMax: Int = 8,
    val volumeMax: Int = 8,
    val sunblock: Boolean = false,
    val hardwareControls: Boolean = true,
    // Whether the glasses accept "Display Mode"/"3D Engine" switching.
    val supportsDisplayModeControl: Boolean = true,
    // Lets the UI hide the sunblock row for models without it.
    val hasSunblock: Boolean = true,
    // Explanation shown when hardware control is unavailable.
    val controlError: String? = null,
    val tracking: Boolean = false,
    val diagonalFovDeg: Float = 46f,
    // A display is attached but blank / not being driven.
    val noSignal: Boolean = false,
    // One of SBS_UNKNOWN, SBS_WORKS, SBS_FAILS.
    val sbsSupport: Int = 0,
    val sbs90: Boolean = false,
    // Supported 2D refresh rates (Hz).
    val rates2d: List<Int> = listOf(60, 90, 120),
    val experimental: Boolean = false,
    val supportsScreen3dof: Boolean = false,
    val supports30Hz: Boolean = false,
    val supportsSpatial: Boolean = false,
    // The open link streams IMU poses.
    val hasImu: Boolean = false,
    val resolutions: List<GlassesResolution> = emptyList(),
    // Default = "no VR".
    val vrActive: Boolean = false,
) {
    /**
     * Only the -1 sentinel means absent; width/height may still be 0 while a display exists.
     */
    val hasDisplay: Boolean get() = displayId != -1
    /**
     * A live, turned-on display — what preview/capture actually need. `hasDisplay` alone
     * also counts the attached-but-dark case ([noSignal]).
     */
    val usable: Boolean get() = hasDisplay && !noSignal
    /**
     * Both are required: being connected without control, or controllable but disconnected, hides
     * the hardware rows.
     */
    val canControl: Boolean get() = connected && controllable
    val spatialConnected: Boolean get() = canControl && supportsSpatial
    /**
     * True when spatial glasses are connected, positional tracking is on, and either hand
     * controllers or Joy-Con tracking is enabled.
     */
    fun usesSpatialControllers(settings: GlassesSettings) =
        spatialConnected && settings.positionalTracking && (settings.handControllers || settings.joyConTracking)
    // Only a confirmed SBS_FAILS blocks 3D; SBS_UNKNOWN does not.
    val can3d: Boolean get() = canControl && supportsDisplayModeControl && !noSignal && sbsSupport != SBS_FAILS
    // Vertical FOV derived from the diagonal FOV and the per-eye aspect ratio (16:9 if unmeasured).
    val verticalFovDeg: Float get() {
        // Halved because the tangent relation holds per half-angle from the optical centre, not
        // for the full field.
        val half = Math.toRadians(diagonalFovDeg / 2.0)
        // In SBS mode each eye gets half the width, so a 3840×1080 SBS surface still yields
        // 1920/1080 = 16:9. Either dimension at 0 falls back to 16:9, which also avoids dividing
        // by zero.
        val ar = if (width > 0 && height > 0) (width.toDouble() / if (sbs) 2 else 1) / height
                 else 16.0 / 9.0
        val diagTan = tan(half)
        // Tangents scale linearly across the image plane, so the diagonal tangent splits by the
        // Pythagorean ratio: diagonal = vertical × sqrt(1 + ar²). At 46° diagonal and 16:9, tan
        // 23° ≈ 0.4245 divided by ≈ 2.040 gives ≈ 0.208, so vertical ≈ 23.5°.
        val verticalTan = diagTan / sqrt(1 + ar * ar)
        // Doubling the half-angle back to the full vertical field.
        return Math.toDegrees(2 * atan(verticalTan)).toFloat()
    }
    companion object {
        // sbsSupport values. Compare SBS_FAILS explicitly to gate (UNKNOWN is not failure).
        const val SBS_UNKNOWN = 0
        const val SBS_WORKS = 1
        /**
         * Negative, so it stays distinct from the default 0 (UNKNOWN) that a fresh state starts
         * with.
         */
        const val SBS_FAILS = -1
    }
}
