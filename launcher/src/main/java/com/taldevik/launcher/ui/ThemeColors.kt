/*
 * Colours arrive as ARGB ints and are converted to and from HSV, parsed from hex, and brightened
 * to a luminance floor. palette chains these steps. Both inputs are made readable, inkFor picks
 * dark or white ink by worst-case WCAG contrast, and fitTo adjusts each colour. moveTowardContrast
 * then nudges both colours together until 33 samples of the RGB gradient between them clear the
 * target. The adjusted first colour seeds every tinted palette field through tint. The object
 * holds no mutable state.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Colour conversion, parsing, readability fitting, and gradient construction. */
object ThemeColors {
    /** Minimum WCAG contrast between the ink and the gradient colours (AA 4.5:1). */
    private const val MIN_CONTRAST = 4.5f
    private val DARK_INK = Color(0xFF03111F)

    class Hsv(val h: Float, val s: Float, val v: Float)

    /**
     * Hue comes from whichever channel is largest, saturation is delta over max, and value is the
     * max channel; alpha is ignored. Example: 0xFFFF0000 gives delta 1 and maxC == r, so h 0, s 1,
     * v 1.
     */
    fun toHsv(argb: Int): Hsv {
        val r = ((argb shr 16) and 0xff) / 255f
        val g = ((argb shr 8) and 0xff) / 255f
        val b = (argb and 0xff) / 255f
        val maxC = max(r, max(g, b))
        val delta = maxC - min(r, min(g, b))
        val h = when {
            delta == 0f -> 0f
            // Kotlin's % keeps the dividend's sign, so this can go negative. Example: r 1, g 0, b
            // 0.5 gives 60 × -0.5 = -30, which the return wraps to 330.
            maxC == r -> 60f * (((g - b) / delta) % 6f)
            maxC == g -> 60f * (((b - r) / delta) + 2f)
            else -> 60f * (((r - g) / delta) + 4f)
        }
        // Black has maxC 0, so its saturation is forced to 0 instead of dividing by zero.
        return Hsv(if (h < 0f) h + 360f else h, if (maxC == 0f) 0f else delta / maxC, maxC)
    }

    /**
     * Hue wraps with mod and s and v are clamped, so callers may step past the ends without
     * checking.
     */
    fun fromHsv(h: Float, s: Float, v: Float): Int =
        Color.hsv(h.mod(360f), s.coerceIn(0f, 1f), v.coerceIn(0f, 1f)).toArgb()

    /**
     * The alpha byte is masked off, so the output is always '#' plus six uppercase digits.
     */
    fun hex(argb: Int): String = "#%06X".format(argb and 0xffffff)

    /** Accepts #RGB, #RRGGBB and without the leading '#'; null if invalid. */
    fun parseHex(text: String): Int? {
        val body = text.trim().removePrefix("#")
        if (!body.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return when (body.length) {
            // Six hex digits always fit in an Int. ORing with the Long 0xff000000 makes the colour
            // opaque, and toInt keeps the low 32 bits.
            6 -> (0xff000000 or body.toInt(16).toLong()).toInt()
            3 -> {
                // Each digit is doubled, so "f80" becomes "ff8800" before the same opaque
                // conversion.
                val expanded = body.map { "$it$it" }.joinToString("")
                (0xff000000 or expanded.toInt(16).toLong()).toInt()
            }
            else -> null
        }
    }

    /** Raises brightness, then lowers saturation, until the colour clears a luminance floor. */
    fun readable(argb: Int): Int {
        // A colour already at luminance 0.10 or above is only made opaque.
        if (Color(argb).luminance() >= 0.10f) return argb or 0xff000000.toInt()
        val hsv = toHsv(argb)
        var v = hsv.v
        var s = hsv.s
        var result = argb
        // Value rises in 0.04 steps. If full value is still too dark, the next loop lowers
        // saturation toward grey at full value. Hue never changes, and each loop ends after at
        // most 25 steps.
        while (v < 1f && Color(result).luminance() < 0.10f) {
            v = min(1f, v + 0.04f)
            result = fromHsv(hsv.h, s, v)
        }
        while (s > 0f && Color(result).luminance() < 0.10f) {
            s = max(0f, s - 0.04f)
            result = fromHsv(hsv.h, s, v)
        }
        return result
    }

    fun tint(primary: Int, saturation: Float, brightness: Float): Color {
        val hsv = toHsv(primary)
        // The requested saturation is scaled by the source saturation relative to 0.35, clamped to
        // 1. Example: source s 0.175 gives 0.5, so tint(…, 0.40, …) yields 0.2; a grey source
        // yields a neutral colour.
        val hue = ((hsv.s / 0.35f).coerceIn(0f, 1f))
        return Color(fromHsv(hsv.h, saturation * hue, brightness))
    }

    /**
     * The WCAG ratio is at least 1 and ignores argument order. Example: white (1) against black
     * (0) gives 1.05 / 0.05 = 21.
     */
    private fun contrast(a: Color, b: Color): Float {
        val la = a.luminance()
        val lb = b.luminance()
        return (max(la, lb) + 0.05f) / (min(la, lb) + 0.05f)
    }

    /** Lowest contrast of the ink against either of the two colours. */
    private fun worst(primary: Int, secondary: Int, ink: Color) =
        min(contrast(ink, Color(primary)), contrast(ink, Color(secondary)))

    /** Dark ink when it contrasts at least as well as white with both colours. */
    internal fun inkFor(primary: Int, secondary: Int): Color =
        if (worst(primary, secondary, DARK_INK) >= worst(primary, secondary, Color.White)) DARK_INK else Color.White

    private fun isLowContrast(ink: Color, color: Int) = contrast(ink, Color(color)) < MIN_CONTRAST

    /**
     * For dark ink the colour is lightened by raising value, then lowering saturation. For white
     * ink only value is lowered, down to 0. Each loop stops at its limit, so the result can still
     * miss MIN_CONTRAST.
     */
    private fun fitTo(ink: Color, argb: Int): Int {
        if (!isLowContrast(ink, argb)) return argb
        val hsv = toHsv(argb)
        var v = hsv.v
        var s = hsv.s
        var result = argb
        if (ink == DARK_INK) {
            while (v < 1f && isLowContrast(ink, result)) {
                v = min(1f, v + 0.04f); result = fromHsv(hsv.h, s, v)
            }
            while (s > 0f && isLowContrast(ink, result)) {
                s = max(0f, s - 0.04f); result = fromHsv(hsv.h, s, v)
            }
        } else {
            while (v > 0f && isLowContrast(ink, result)) {
                v = max(0f, v - 0.04f); result = fromHsv(hsv.h, s, v)
            }
        }
        return result
    }

    /**
     * This linearly interpolates one 8-bit channel selected by shift; fraction 0 gives primary and
     * 1 gives secondary. Example: a 0, b 255, fraction 0.5 gives 127.5, which rounds to 128.
     */
    private fun gradientChannel(primary: Int, secondary: Int, fraction: Float, shift: Int): Int {
        val a = (primary shr shift) and 0xff
        val b = (secondary shr shift) and 0xff
        return (a + (b - a) * fraction).roundToInt().coerceIn(0, 255)
    }

    /**
     * Red, green and blue are blended separately and packed with opaque alpha.
     */
    private fun gradientColor(primary: Int, secondary: Int, fraction: Float) =
        (gradientChannel(primary, secondary, fraction, 16) shl 16) or
            (gradientChannel(primary, secondary, fraction, 8) shl 8) or
            gradientChannel(primary, secondary, fraction, 0)
                .let { 0xff000000.toInt() or it }

    /**
     * This samples 33 stops from fraction 0 to 1 in 1/32 steps. Each stop must reach 4.52,
     * slightly above the 4.5 used by fitTo.
     */
    private fun gradientFits(ink: Color, primary: Int, secondary: Int): Boolean =
        (0..32).all { step ->
            contrast(ink, Color(gradientColor(primary, secondary, step / 32f))) >= MIN_CONTRAST + 0.02f
        }

    /**
     * This takes one 0.04 step in the same direction as fitTo. When no step is left, it returns a
     * value equal to the input, which palette uses to stop its loop.
     */
    private fun moveTowardContrast(ink: Color, argb: Int): Int {
        val hsv = toHsv(argb)
        return if (ink == DARK_INK) {
            if (hsv.v < 1f) fromHsv(hsv.h, hsv.s, min(1f, hsv.v + 0.04f))
            else if (hsv.s > 0f) fromHsv(hsv.h, max(0f, hsv.s - 0.04f), hsv.v)
            else argb
        } else fromHsv(hsv.h, hsv.s, max(0f, hsv.v - 0.04f))
    }

    /**
     * Derives a palette from two colours: both are made readable, one dark or light ink is
     * chosen, and the colours are adjusted until every sampled stop of the gradient between them
     * meets the ink's contrast target, or no further adjustment is possible.
     */
    fun palette(primary: Int, secondary: Int, label: Int, detail: Int, id: String = "gradient"): Palette {
        val a = readable(primary)
        val b = readable(secondary)
        val ink = inkFor(a, b)
        var fitA = fitTo(ink, a)
        var fitB = fitTo(ink, b)
        // Both colours move one step per pass. The loop ends when the gradient fits or neither
        // colour changes any more.
        while (!gradientFits(ink, fitA, fitB)) {
            val nextA = moveTowardContrast(ink, fitA)
            val nextB = moveTowardContrast(ink, fitB)
            if (nextA == fitA && nextB == fitB) break
            fitA = nextA
            fitB = nextB
        }
        // Only fitA feeds the tinted fields and the accent; fitB is used only for onSecondary.
        val brand = fitA
        return Palette(
            id = id,
            label = label,
            detail = detail,
            background = tint(brand, 0.50f, 0.045f),
            surface = tint(brand, 0.45f, 0.075f),
            elevated = tint(brand, 0.42f, 0.115f),
            primary = tint(brand, 0.40f, 0.16f),
            secondary = tint(brand, 0.36f, 0.22f),
            onBackground = tint(brand, 0.05f, 0.97f),
            onSurfaceVariant = tint(brand, 0.16f, 0.68f),
            onPrimary = Color(brand),
            onSecondary = Color(fitB),
            gradientInk = ink,
            accent = Color(brand),
            danger = Color(0xFFFF6B6B),
        )
    }

}
