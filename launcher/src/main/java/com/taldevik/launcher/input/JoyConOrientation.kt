package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Quaternion
import com.taldevik.launcher.glasses.Vec3
import kotlin.math.PI
import kotlin.math.abs

/**
 * Orientation filter for a Joy-Con with automatic gyro-bias compensation.
 *
 * The bias-corrected gyro rate is integrated into the attitude. While the measured gravity magnitude
 * is plausible and the controller turns slowly, the rate is nudged so the attitude follows the
 * measured gravity direction. The gyro bias is only learned after the controller has been still for
 * a while.
 */
class JoyConOrientation {
    var rotation: Quaternion = Quaternion.IDENTITY
        private set

    var ready = false
        private set

    /** Raw angular velocity minus the estimated bias. */
    var rate: Vec3 = Vec3(0f, 0f, 0f)
        private set

    private var bias: Vec3 = Vec3(0f, 0f, 0f)
    private var stillFor = 0f

    /** Advances the filter from raw HID accelerometer and gyroscope kernel samples. */
    fun update(accelKernel: FloatArray, gyroKernel: FloatArray, dt: Float) =
        update(
            accel = axes(accelKernel),
            gyro = axes(gyroKernel),
            dt = dt,
        )

    fun update(accel: Vec3, gyro: Vec3, dt: Float) {
        // Error is measured in m/s²; the filter assumes the accelerometer input is already scaled
        // to SI units.
        val gravityError = accel.length() - GRAVITY
        val gravityGood = abs(gravityError) < GRAVITY_TOLERANCE
        if (!ready) {
            // The attitude is not seeded until the magnitude is within 1 m/s² of g, because a
            // moving reading would give a wrong up vector.
            if (!gravityGood) return
            // Seed the attitude from the measured gravity direction.
            val up = accel.normalized()
            val cross = up.cross(WORLD_UP)
            // When measured up is opposite to world up, the half-angle formula degenerates to
            // zero, so a 180° turn about x is used instead.
            rotation = if (up.y < -0.9999f) {
                Quaternion.fromAxisAngle(Vec3(1f, 0f, 0f), PI.toFloat())
            } else {
                // The unnormalised quaternion (1 + cos θ, up × worldUp) equals the shortest-arc
                // rotation once it is normalised.
                Quaternion(1f + up.y, cross.x, cross.y, cross.z).normalized()
            }
            rate = Vec3(0f, 0f, 0f)
            ready = true
            return
        }
        // Ignoring a zero or negative dt prevents reversed or zero-length integration steps.
        if (dt <= 0f) return

        stillFor = if (gravityGood && abs(gravityError) < STILL_ACCEL && (gyro - bias).length() < STILL_RATE) {
            stillFor + dt
        } else {
            0f
        }
        // Adapt bias only after a settling period so motion cannot become a constant bias.
        if (stillFor >= STILL_SECONDS) {
            val blend = (dt / BIAS_SECONDS).coerceAtMost(1f)
            // Exponential blend toward the raw gyro with a 2 s time constant; a dt of 2 s or more
            // replaces the bias outright.
            bias = bias * (1f - blend) + gyro * blend
        }

        var rateNow = gyro - bias
        rate = rateNow
        // Steer toward gravity only while its magnitude is plausible and the controller turns slowly,
        // weighted by how close the measured magnitude is to 1 g.
        if (gravityGood && rateNow.length() < MOVING_RATE) {
            // Gain falls linearly from 1 at exactly g to 0 at 1 m/s² error; for example, a reading
            // of 9.3 gives a gain of about 0.49.
            val gain = (1f - abs(gravityError) / GRAVITY_TOLERANCE) * GAIN
            val up = rotation.conjugate().rotate(WORLD_UP)
            // The cross product of measured and predicted up is a body-rate term that rotates the
            // attitude to align the two.
            rateNow = rateNow + accel.normalized().cross(up) * gain
        }
        rotation = rotation.integrateBodyRate(rateNow, dt).normalized()
    }

    private companion object {
        private const val GRAVITY = 9.80665f
        private const val GRAVITY_TOLERANCE = 1.0f
        private const val GAIN = 1.0f

        // |gyro - bias| below this counts as still.
        private const val STILL_RATE = 0.05f

        // Gravity error below this, together with a small gyro rate, counts as still for bias learning.
        private const val STILL_ACCEL = 0.50f
        private const val STILL_SECONDS = 0.3f
        private const val BIAS_SECONDS = 2f

        // At or above this rotation rate the gravity correction switches off and pure gyro carries the move.
        private const val MOVING_RATE = 1.0f

        private val WORLD_UP = Vec3(0f, 1f, 0f)

        /** Maps raw kernel [x, y, z] into the app's body frame as (-y, z, -x). */
        fun axes(v: FloatArray): Vec3 {
            // Kernel [1, 2, 3] becomes (-2, 3, -1).
            return Vec3(-v[1], v[2], -v[0])
        }
    }
}
