/*
 * Rotation quaternions, scalar first, and the operations the orientation filter chains together.
 * It builds a turn from an axis and an angle, composes turns with the Hamilton product, rotates
 * vectors from the body frame to the world frame, and steps an attitude forward by a gyro rate.
 * Callers renormalize after integrating.
 */
package com.taldevik.launcher.glasses

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A rotation quaternion, scalar first. [rotate] maps body-frame vectors into the world frame
 * (Hamilton product, q v q*).
 */
data class Quaternion(val w: Float, val x: Float, val y: Float, val z: Float) {
    /** Unit length; a zero quaternion is returned unchanged. */
    fun normalized(): Quaternion {
        val n = sqrt(w * w + x * x + y * y + z * z)
        return if (n > 0f) Quaternion(w / n, x / n, y / n, z / n) else this
    }

    fun conjugate() = Quaternion(w, -x, -y, -z)

    /**
     * Hamilton product. In this * o, the turn o applies first, so a body-frame step o turns the
     * attitude within the body frame.
     */
    operator fun times(o: Quaternion) = Quaternion(
        w * o.w - x * o.x - y * o.y - z * o.z,
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
    )

    fun rotate(v: Vec3): Vec3 {
        // v' = v + 2w (u x v) + 2 u x (u x v), with u the vector part.
        val u = Vec3(x, y, z)
        // t = 2 (u × v). The return line adds w t and u × t, which is the formula above without
        // building q v q*.
        val t = u.cross(v) * 2f
        return v + t * w + u.cross(t)
    }

    /**
     * Advances the attitude by a body-frame angular [rate] (rad/s) held for [dt] seconds. The
     * result is not normalized.
     */
    fun integrateBodyRate(rate: Vec3, dt: Float): Quaternion {
        val angle = rate.length() * dt
        // A zero rate gives a zero angle, and so does a zero or negative dt. Either way the
        // attitude comes back unchanged, so a zero axis is never normalized.
        if (angle <= 0f) return this
        return this * fromAxisAngle(rate, angle)
    }

    companion object {
        val IDENTITY = Quaternion(1f, 0f, 0f, 0f)

        /** A turn of [radians] about [axis], which need not be unit length. */
        fun fromAxisAngle(axis: Vec3, radians: Float): Quaternion {
            val a = axis.normalized()
            val s = sin(radians / 2f)
            return Quaternion(cos(radians / 2f), a.x * s, a.y * s, a.z * s)
        }
    }
}
