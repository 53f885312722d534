/*
 * Describes the XREAL 1S to the shared glasses interface: USB ids and a name match to recognise
 * it, capability flags, and a mapping from refresh rate and side-by-side output to the display
 * mode values XrealLink accepts.
 */
package com.taldevik.launcher.glasses

object XrealModel : GlassesModel {
    const val VENDOR_ID = 0x3318
    const val PRODUCT_1S = 0x043E

    override val name = "XREAL 1S"
    override val hasSunblock = true
    override val brightnessMax = 9
    override val volumeMax = 0
    override val diagonalFovDeg = 52f
    override val controllable = true
    override val sbs90 = false

    fun matches(vid: Int, pid: Int) = vid == VENDOR_ID && pid == PRODUCT_1S

    fun isDisplay(name: String) = name.contains("XREAL", ignoreCase = true)

    /**
     * Side-by-side wins over any rate; for example 100 Hz without it gives 3, and 75 Hz gives
     * NATIVE_60HZ.
     */
    override fun mode(hz: Int, sbs: Boolean) = when {
        sbs -> 5
        hz >= 120 -> 4
        hz >= 90 -> 3
        else -> NATIVE_60HZ
    }

    /**
     * No step maps to a mode, so this always returns null.
     */
    override fun modeForStep(step: Int): Int? = null

    // Display mode value for native 60 Hz output.
    const val NATIVE_60HZ = 29
}
