/*
 * Each sample's accelerometer magnitude is compared with standard gravity. The first plausible
 * sample seeds a level attitude. Later samples integrate the bias-corrected gyro rate and, while
 * gravity looks right and the head is not turning fast, add a correction toward the measured up.
 * For 0.3 s after seeding the correction gain is ten times higher, the bias is not learned and no
 * pose is returned, so the attitude snaps to level before anything is shown. Samples must come
 * from one stream, in time order.
 */
package com.taldevik.launcher.glasses

import kotlin.math.PI
import kotlin.math.abs

/**
 * Six-axis orientation filter (complementary, Mahony style) for glasses that stream raw
 * accelerometer and gyroscope samples.
 *
 * Inputs are in the launcher's glasses axes (x forward, y left, z up): acceleration in m/s² (the
 * specific force, so a level, resting head reads +g on z) and angular rate in rad/s. The gyro rate
 * is integrated into the attitude; while the measured gravity is plausible it steers the attitude
 * toward the measured up, and a slow integral term learns the gyro bias.
 *
 * [update] returns the attitude as (x, y, z, w), body to world with world z up, or null until the
 * filter has settled on the first samples. Yaw starts at zero.
 */
class ImuFusion {
    private var rotation = Quaternion.IDENTITY
    private var bias = Vec3(0f, 0f, 0f)
    private var seeded = false
    private var lastNs = 0L
    private var settledAtNs = 0L

    fun update(timeNs: Long, accel: Vec3, gyro: Vec3): FloatArray? {
        // For example, a reading of 9.3 m/s² has an error of about 0.5, within the tolerance of 2.
        val gravityError = abs(accel.length() - GRAVITY)
        val gravityGood = gravityError < GRAVITY_TOLERANCE
        if (!seeded) {
            // The attitude is seeded only from a plausible gravity reading.
            if (!gravityGood) return null
            rotation = level(accel.normalized())
            seeded = true
            lastNs = timeNs
            settledAtNs = timeNs + SETTLE_NS
            return null
        }
        val dt = (timeNs - lastNs) / 1e9f
        lastNs = timeNs
        // A reversed clock or a long gap is not integrated; the attitude carries over.
        if (dt <= 0f || dt > MAX_DT) return if (timeNs >= settledAtNs) pose() else null

        var rate = gyro - bias
        if (gravityGood && rate.length() < MOVING_RATE) {
            val settling = timeNs < settledAtNs
            // The gain falls linearly as the magnitude drifts from g. At 10.8 m/s² the error is
            // about 1, so the factor is 0.5, giving a gain of 0.5 after settling and 5 while
            // settling.
            val gain = (1f - gravityError / GRAVITY_TOLERANCE) * if (settling) SETTLE_GAIN else GAIN
            // Measured up crossed with predicted up is the body rate that aligns the two.
            val up = rotation.conjugate().rotate(WORLD_UP)
            val error = accel.normalized().cross(up)
            // A sustained misalignment is integrated into the bias, which is then subtracted from
            // later gyro rates.
            if (!settling) bias -= error * (BIAS_GAIN * dt)
            rate += error * gain
        }
        // Renormalizing keeps rounding from letting the quaternion drift off unit length.
        rotation = rotation.integrateBodyRate(rate, dt).normalized()
        return if (timeNs >= settledAtNs) pose() else null
    }

    private fun pose() = floatArrayOf(rotation.x, rotation.y, rotation.z, rotation.w)

    private companion object {
        const val GRAVITY = 9.80665f
        const val GRAVITY_TOLERANCE = 2.0f
        const val GAIN = 1.0f
        const val SETTLE_GAIN = 10f
        const val BIAS_GAIN = 0.02f
        const val MOVING_RATE = 2.0f
        const val MAX_DT = 0.1f
        const val SETTLE_NS = 300_000_000L
        val WORLD_UP = Vec3(0f, 0f, 1f)

        /** The shortest turn taking the measured [up] onto world up. */
        fun level(up: Vec3): Quaternion {
            // Upside down, the cross product vanishes and the turn axis is undefined, so a half
            // turn about x is used.
            if (up.z < -0.9999f) return Quaternion.fromAxisAngle(Vec3(1f, 0f, 0f), PI.toFloat())
            val axis = up.cross(WORLD_UP)
            // With w = 1 + cos and the axis = sin·n, normalizing yields the half-angle quaternion.
            // For example, up = (0, 0, 1) gives the identity.
            return Quaternion(1f + up.z, axis.x, axis.y, axis.z).normalized()
        }
    }
}
