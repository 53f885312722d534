/*
 * Describes the two supported variants, chosen by the max flag, which sets field of view, refresh
 * rates, resolutions and the display mode code for each request. The companion's model matches
 * vendor id, product id and name to make an instance. It also holds the control request codes,
 * indexes and brightness conversions that RokidLink uses for its transfers.
 */
package com.taldevik.launcher.glasses

class RokidModel private constructor(
    override val name: String,
    private val max: Boolean,
) : GlassesModel {
    override val controllable = true
    override val volumeMax = 0
    override val hasSunblock = false
    override val diagonalFovDeg: Float = if (max) 50f else 43f
    override val sbs90 = max
    override val brightnessMax = BRIGHTNESS_STEPS
    override val rates2d = if (max) listOf(60, 120) else listOf(60)
    override val resolutions = if (max) {
        listOf(GlassesResolution(1920, 1080), GlassesResolution(1920, 1200))
    } else {
        listOf(GlassesResolution(1920, 1080))
    }

    override fun mode(hz: Int, sbs: Boolean): Int = mode(hz, sbs, null)

    /**
     * The base variant ignores hz and resolution, while the max variant prefers 1080 side-by-side
     * when that height is asked for. Example: max with hz 120, sbs and no resolution gives
     * MODE_SBS_1200_90.
     */
    override fun mode(hz: Int, sbs: Boolean, resolution: GlassesResolution?): Int = when {
        !max && sbs -> MODE_SBS_1080_60
        !max -> MODE_2D_60
        sbs && resolution?.height == 1080 -> MODE_SBS_1080_60
        sbs && hz >= 90 -> MODE_SBS_1200_90
        sbs -> MODE_SBS_1200_60
        hz >= 120 -> MODE_2D_120
        else -> MODE_2D_60
    }

    override fun modeForStep(step: Int): Int? = null

    override fun equals(other: Any?): Boolean =
        other is RokidModel && other.name == name && other.max == max

    /**
     * Hashing the name alone agrees with equals, since equal instances always share a name.
     */
    override fun hashCode(): Int = name.hashCode()

    companion object {
        const val VENDOR_ID = 1234
        const val PRODUCT_ID = 5679
        const val MAX2_PRODUCT_ID = 8194
        const val MODE_2D_60 = 0
        const val MODE_SBS_1080_60 = 1
        const val MODE_2D_120 = 3
        const val MODE_SBS_1200_90 = 4
        const val MODE_SBS_1200_60 = 5
        val MODES = setOf(MODE_2D_60, MODE_SBS_1080_60, MODE_2D_120, MODE_SBS_1200_90, MODE_SBS_1200_60)

        const val REQUEST_SET_DISPLAY = 0x01
        const val REQUEST_SET_BRIGHTNESS = 0x02
        const val REQUEST_GET_DISPLAY = 0x81
        const val REQUEST_GET_BRIGHTNESS = 0x82
        const val INDEX_DISPLAY = 1
        const val INDEX_BRIGHTNESS = 2
        const val BRIGHTNESS_STEPS = 10

        // The name must begin with the prefix once trimmed, case-insensitively; the max flag
        // follows from the second product id or from the name.
        fun model(vid: Int, pid: Int, name: String?): GlassesModel? {
            if (vid != VENDOR_ID || (pid != PRODUCT_ID && pid != MAX2_PRODUCT_ID) || name == null) return null
            val clean = name.trim().takeIf { it.startsWith("Rokid", ignoreCase = true) } ?: return null
            val max = pid == MAX2_PRODUCT_ID || clean.contains("Max", ignoreCase = true)
            return RokidModel(clean, max)
        }

        fun isDisplay(name: String) = name.contains("Rokid", ignoreCase = true)

        // Rounds a raw 0 to 100 level to the nearest step: 47 gives (47 + 5) / 10 = 5, 44 gives 4,
        // and 150 is first capped at 100, giving 10.
        fun brightnessStep(raw: Int) = ((raw.coerceIn(0, 100) + 5) / 10).coerceIn(0, BRIGHTNESS_STEPS)

        // Inverse of brightnessStep; for example step 7 gives 70, and step 12 is capped to 10 and
        // gives 100.
        fun brightnessRaw(step: Int) = step.coerceIn(0, BRIGHTNESS_STEPS) * 10
    }
}
