/*
 * Provides 3D vector arithmetic in which each operation returns a new vector and leaves both
 * operands unchanged.
 */
package com.taldevik.launcher.glasses

import kotlin.math.sqrt

// Small immutable 3D vector used by the spatial tracking code.
data class SpatialVector(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f) {
    operator fun plus(b: SpatialVector) = SpatialVector(x + b.x, y + b.y, z + b.z)
    operator fun minus(b: SpatialVector) = SpatialVector(x - b.x, y - b.y, z - b.z)
    operator fun times(s: Float) = SpatialVector(x * s, y * s, z * s)
    fun dot(b: SpatialVector) = x * b.x + y * b.y + z * b.z
    fun cross(b: SpatialVector) = SpatialVector(
        y * b.z - z * b.y,
        z * b.x - x * b.z,
        x * b.y - y * b.x
    )
    fun length() = sqrt(dot(this))
    /**
     * Returns null when the length is at most 1e-6, so a zero vector gives null rather than NaN
     * components; for example, (3,0,4) has length 5 and becomes (0.6,0,0.8).
     */
    fun normalized(): SpatialVector? = length().let { if (it > 1e-6f) times(1f / it) else null }
    fun finite() = x.isFinite() && y.isFinite() && z.isFinite()
    fun array() = floatArrayOf(x, y, z)
}
