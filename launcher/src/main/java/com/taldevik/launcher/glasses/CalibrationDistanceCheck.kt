/*
 * Decides whether a 24-corner board sits at the expected distance. It averages the corner
 * positions and compares the length of that centroid with the target. The result pairs a pass flag
 * with a localized message.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import com.taldevik.launcher.R
import kotlin.math.abs

object CalibrationDistanceCheck {
    fun evaluate(
        context: Context,
        expectedMeters: Float,
        cornerCount: Int,
        points: List<SpatialVector>?,
    ): CalibrationDistanceResult {
        // Targets outside 0.15–1.5 m throw IllegalArgumentException before any corner check runs.
        require(expectedMeters in 0.15f..1.5f)
        if (cornerCount != 24)
            return CalibrationDistanceResult(
                false,
                context.getString(R.string.spatial_distance_corners, cornerCount),
            )
        // Null points, a point count other than 24, or any non-finite point fail with the depth
        // message.
        if (points?.size != 24 || points.any { point -> !point.finite() })
            return CalibrationDistanceResult(false, context.getString(R.string.spatial_distance_depth))
        val center = points.reduce { total, point -> total + point } * (1f / points.size)
        val distance = center.length()
        if (distance.isInfinite() || distance.isNaN())
            return CalibrationDistanceResult(false, context.getString(R.string.spatial_distance_invalid))
        val tolerance = 0.05f
        // The comparison is strict. With a 0.3 m target, a centroid at 0.33 m passes (0.03 <
        // 0.05), while 0.36 m or exactly 0.35 m fails.
        val accepted = abs(distance - expectedMeters) < tolerance
        return CalibrationDistanceResult(
            accepted,
            context.getString(
                R.string.spatial_distance_result,
                SpatialMeasurements.validation(distance),
                SpatialMeasurements.validation(expectedMeters),
                context.getString(
                    if (accepted) R.string.spatial_distance_passed else R.string.spatial_distance_retry,
                ),
            ),
        )
    }
}
