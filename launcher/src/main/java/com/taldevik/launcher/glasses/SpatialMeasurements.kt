/*
 * Formats metric lengths with imperial equivalents in the default locale.
 */
package com.taldevik.launcher.glasses

import java.util.Locale
import kotlin.math.roundToInt

object SpatialMeasurements {
    fun height(centimeters: Int): String {
        // Tenths of an inch are rounded once, so 180 cm gives 709, printed as 5 ft 10.9 in.
        val inches = (centimeters / 2.54 * 10).roundToInt()
        return "%d cm (%d ft %.1f in)".format(Locale.getDefault(), centimeters, inches / 120, (inches % 120) / 10.0)
    }

    fun distance(meters: Float): String =
        "%.1f m (%.1f ft)".format(Locale.getDefault(), meters, meters / 0.3048f)

    fun validation(meters: Float): String =
        "%.1f cm (%.2f in)".format(Locale.getDefault(), meters * 100, meters / 0.0254f)
}
