/*
 * Turns a homogeneous 4-vector into a 3D point and rejects it if any array has the wrong size, the
 * w value is near zero, the depth lies outside 0.15 to 1.5 meters, or the reprojection misses
 * either observation by more than 3 pixels. p1 and p2 are read as row-major 3x4 projection
 * matrices.
 */
package com.taldevik.launcher.glasses

import kotlin.math.abs
import kotlin.math.hypot

/** Validates a triangulated point by its depth and its reprojection error in both views. */
internal object StereoPointValidation {
    private const val MAXIMUM_TRIANGULATION_ERROR_PIXELS = 3.0
    private const val MINIMUM_DEPTH_METERS = 0.15
    private const val MAXIMUM_DEPTH_METERS = 1.5

    fun reconstruct(
        homogeneous: DoubleArray,
        left: DoubleArray,
        right: DoubleArray,
        p1: DoubleArray,
        p2: DoubleArray,
    ): SpatialVector? {
        if (
            homogeneous.size != 4 ||
            left.size != 2 ||
            right.size != 2 ||
            p1.size != 12 ||
            p2.size != 12
        ) return null
        val divisor = homogeneous[3]
        // A near-zero w would push the point toward infinity.
        if (divisor.isInfinite() || divisor.isNaN() || abs(divisor) < 1.0e-8) return null
        val point = DoubleArray(3) { homogeneous[it] / divisor }
        if (point.any { it.isInfinite() || it.isNaN() } || point[2] !in MINIMUM_DEPTH_METERS..MAXIMUM_DEPTH_METERS) {
            return null
        }
        listOf(p1 to left, p2 to right).forEach { (matrix, observation) ->
            val projected = DoubleArray(3) { row ->
                matrix[row * 4] * point[0] + matrix[row * 4 + 1] * point[1] +
                    matrix[row * 4 + 2] * point[2] + matrix[row * 4 + 3]
            }
            if (projected.any { it.isInfinite() || it.isNaN() }) return null
            if (observation.any { it.isInfinite() || it.isNaN() }) return null
            // A non-positive projected w puts the point behind that camera.
            if (projected[2] <= 0.0) return null
            // For example, a projection of (200, 100, 2) lands at pixel (100, 50); an observation
            // at (102, 52) gives an error of about 2.83, which passes.
            val x = projected[0] / projected[2] - observation[0]
            val y = projected[1] / projected[2] - observation[1]
            if (hypot(x, y) > MAXIMUM_TRIANGULATION_ERROR_PIXELS) return null
        }
        return SpatialVector(point[0].toFloat(), point[1].toFloat(), point[2].toFloat())
    }
}
