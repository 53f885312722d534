package com.taldevik.launcher.glasses

/**
 * What it takes to make one set of smart glasses work: which HID commands it
 * understands and how its modes are packed.
 */
interface GlassesModel {
    val name: String

    /** Refresh rates the panel supports in 2D. */
    val rates2d: List<Int> get() = listOf(60, 90, 120)

    /** Whether SBS mode supports 90 Hz. */
    val sbs90: Boolean
    val brightnessMax: Int
    val volumeMax: Int
    val diagonalFovDeg: Float

    /** Whether the glasses accept control commands. */
    val controllable: Boolean

    /**
     * Defaults to true, so drivers only override these when the hardware lacks them.
     */
    val hardwareControls: Boolean get() = true
    val hasSunblock: Boolean get() = true

    /** Mode for the given step, or null if there is none. */
    fun modeForStep(step: Int): Int?

    /** Mode for a refresh target and SBS state. */
    fun mode(hz: Int, sbs: Boolean): Int

    /** Mode for a refresh target and optional resolution. Ignores the resolution by default. */
    fun mode(hz: Int, sbs: Boolean, resolution: GlassesResolution?): Int = mode(hz, sbs)

    val supportsDisplayModeControl: Boolean get() = true

    /** Resolutions this driver can select. */
    val resolutions: List<GlassesResolution> get() = emptyList()
}
