/*
 * Preset calibration distances in meters, each with a label resource. Inch entries convert at
 * 0.0254 m per inch, so 12 in is 0.3048 m and 20 in is 0.508 m.
 */
package com.taldevik.launcher.glasses

import androidx.annotation.StringRes
import com.taldevik.launcher.R

enum class CalibrationDistance(
    val meters: Float,
    @StringRes val labelRes: Int,
) {
    INCHES_12(12 * 0.0254f, R.string.spatial_distance_12in),
    CENTIMETERS_30(0.3f, R.string.spatial_distance_30cm),
    INCHES_20(20 * 0.0254f, R.string.spatial_distance_20in),
    CENTIMETERS_50(0.5f, R.string.spatial_distance_50cm),
}
