/*
 * Quaternion rotation with vector part x, y, z and scalar w, supporting composition, inverse,
 * vector rotation, matrix export, heading extraction and construction from three axes. yaw runs
 * the forward axis (0,0,-1) through apply and keeps only the turn about y.
 */
package com.taldevik.launcher.glasses

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class SpatialRotation(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f) {
    fun normalized(): SpatialRotation? {
        val length = sqrt((x * x + y * y + z * z + w * w).toDouble()).toFloat()
        // Lengths outside 0.5 to 1.5, or non-finite lengths, give null instead of a rescaled
        // value; for example, (0,0,0,2) has length 2 and returns null.
        return if (length.isInfinite() || length.isNaN() || length < 0.5f || length > 1.5f) {
            null
        } else {
            SpatialRotation(x / length, y / length, z / length, w / length)
        }
    }

    /**
     * Negating the vector part is the conjugate, which matches the inverse only for unit-length
     * rotations.
     */
    fun inverse(): SpatialRotation = SpatialRotation(-x, -y, -z, w)

    operator fun times(b: SpatialRotation): SpatialRotation = SpatialRotation(
        w * b.x + x * b.w + y * b.z - z * b.y,
        w * b.y - x * b.z + y * b.w + z * b.x,
        w * b.z + x * b.y - y * b.x + z * b.w,
        w * b.w - x * b.x - y * b.y - z * b.z,
    )

    fun apply(v: SpatialVector): SpatialVector {
        val q = SpatialVector(x, y, z)
        // Uses v + w·t + q×t with t = 2(q×v), which avoids two full quaternion products.
        val t = q.cross(v) * 2f
        return v + t * w + q.cross(t)
    }

    /**
     * Row-major 3x3 matrix; the identity rotation yields 1,0,0, 0,1,0, 0,0,1.
     */
    fun matrix(): FloatArray {
        return floatArrayOf(
            1f - 2f * (y * y + z * z), 2f * (x * y - z * w), 2f * (x * z + y * w),
            2f * (x * y + z * w), 1f - 2f * (x * x + z * z), 2f * (y * z - x * w),
            2f * (x * z - y * w), 2f * (z * y + x * w), 1f - 2f * (x * x + y * y),
        )
    }

    fun yaw(): SpatialRotation {
        val forward = apply(SpatialVector(0f, 0f, -1f))
        val horizontalSquared = forward.x * forward.x + forward.z * forward.z
        // When looking straight up or down, derive the heading from the right axis instead
        val angle = if (horizontalSquared < 1e-8f) {
            val right = apply(SpatialVector(1f, 0f, 0f))
            atan2(-right.z.toDouble(), right.x.toDouble()).toFloat()
        } else {
            // Zero when facing -z; a forward of (-1,0,0) gives atan2(1, 0) = π/2.
            atan2(-forward.x.toDouble(), -forward.z.toDouble()).toFloat()
        }
        val halfAngle = angle * 0.5f
        // A turn by θ about y is (0, sin θ/2, 0, cos θ/2).
        return SpatialRotation(0f, sin(halfAngle.toDouble()).toFloat(), 0f, cos(halfAngle.toDouble()).toFloat())
    }

    companion object {
        fun fromBasis(right: SpatialVector, up: SpatialVector, back: SpatialVector): SpatialRotation {
            // The axes become the columns of a row-major matrix.
            val m = floatArrayOf(
                right.x, up.x, back.x,
                right.y, up.y, back.y,
                right.z, up.z, back.z,
            )
            val trace = m[0] + m[4] + m[8]
            // A positive trace makes s equal 4w, so the divisor stays well away from zero.
            val rotation = if (trace > 0f) {
                val s = sqrt((trace + 1f).toDouble()).toFloat() * 2f
                SpatialRotation((m[7] - m[5]) / s, (m[2] - m[6]) / s, (m[3] - m[1]) / s, s * 0.25f)
            } else {
                // Otherwise the largest diagonal entry picks which component gets the large
                // divisor.
                val major = when {
                    m[0] > m[4] && m[0] > m[8] -> 0
                    m[4] > m[8] -> 1
                    else -> 2
                }
                val minor = (major + 1) % 3
                val maximum = (major + 2) % 3
                val s = sqrt((1f + m[major * 3 + major] - m[minor * 3 + minor] - m[maximum * 3 + maximum]).toDouble()).toFloat() * 2f
                val q = FloatArray(4)
                q[major] = s * 0.25f
                q[minor] = (m[major * 3 + minor] + m[minor * 3 + major]) / s
                q[maximum] = (m[major * 3 + maximum] + m[maximum * 3 + major]) / s
                q[3] = (m[maximum * 3 + minor] - m[minor * 3 + maximum]) / s
                SpatialRotation(q[0], q[1], q[2], q[3])
            }
            // A degenerate result falls back to the identity rotation.
            return rotation.normalized() ?: SpatialRotation()
        }
    }
}
