/*
 * Position plus rotation, composed by times and reversed by inverse.
 */
package com.taldevik.launcher.glasses

data class SpatialPose(
    val position: SpatialVector = SpatialVector(),
    val rotation: SpatialRotation = SpatialRotation()
) {
    fun inverse(): SpatialPose {
        val r = rotation.inverse()
        // The position is negated, then rotated by the inverse rotation.
        return SpatialPose(r.apply(position * -1f), r)
    }

    operator fun times(b: SpatialPose) =
        SpatialPose(position + rotation.apply(b.position), rotation * b.rotation)

    companion object {
        fun fromSdk(v: FloatArray): SpatialPose? {
            // Rejects any array not of length 7 or holding NaN or infinity.
            if (v.size != 7 || v.any { it.isInfinite() || it.isNaN() }) return null
            // Index 3 moves to the last argument; a failed normalization rejects the pose.
            val q = SpatialRotation(v[4], v[5], v[6], v[3]).normalized() ?: return null
            return SpatialPose(SpatialVector(v[0], v[1], v[2]), q)
        }
    }
}
