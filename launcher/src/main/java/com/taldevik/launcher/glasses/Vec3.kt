/*
 * Supplies the small vector algebra used by the quaternion and filter code: sums, scaling, length,
 * normalization and the cross product.
 */
package com.taldevik.launcher.glasses

import kotlin.math.sqrt

/** A 3-vector of floats for sensor and body math. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vec3(x * s, y * s, z * s)

    fun length(): Float = sqrt(x * x + y * y + z * z)

    /** Unit length; a zero vector stays zero, so callers can test the length afterwards. */
    fun normalized(): Vec3 {
        val n = length()
        return if (n > 0f) Vec3(x / n, y / n, z / n) else this
    }

    /**
     * Right-handed: (1, 0, 0) × (0, 1, 0) = (0, 0, 1).
     */
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
}
