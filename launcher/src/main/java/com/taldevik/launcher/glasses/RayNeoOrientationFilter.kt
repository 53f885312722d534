/*
 * Turns a stream of glasses IMU samples into an attitude quaternion, using RayNeoSensorAxes and
 * the optional calibration. update keeps rotation, the seeded flag and the last device time
 * between calls, so one filter must see the samples of one device in clock order. Until some
 * sample reads close to 1 g, update returns the identity. glassesPose only reorders components and
 * has no state.
 */
package com.taldevik.launcher.glasses

import kotlin.math.PI
import kotlin.math.abs

/**
 * Orientation of RayNeo glasses from their raw IMU samples.
 *
 * Each sample is taken into the glasses frame ([RayNeoSensorAxes]: x right, y up, z back), less
 * the calibrated gyro bias and turned by the calibrated level. The gyro rate is integrated, and
 * while gravity reads plausibly the attitude is steered toward it (complementary filter). The
 * first sample seeds the attitude from gravity with yaw zero. [update] returns the attitude,
 * glasses frame to world with world y up; [glassesPose] turns it into the launcher's axes.
 */
class RayNeoOrientationFilter(
    rotationX: Float,
    maxAxes: Boolean,
    private val calibration: RayNeoCalibration? = null,
) {
    private val axes = RayNeoSensorAxes(rotationX, maxAxes)
    private var rotation = Quaternion.IDENTITY
    private var seeded = false
    /**
     * Device time of the previous sample, in microseconds. It advances on every sample, including
     * unseeded ones and ones whose dt is rejected, so after a gap integration restarts from the
     * next sample.
     */
    private var lastUs = 0L

    fun update(sample: RayNeoSensorSample): Quaternion {
        val bias = calibration?.gyroBiasDps ?: ZERO
        val rawGyro = Vec3(sample.gyroDps[0], sample.gyroDps[1], sample.gyroDps[2]) - bias
        val rawAccel = Vec3(sample.accelMps2[0], sample.accelMps2[1], sample.accelMps2[2])
        val level = calibration?.level ?: Quaternion.IDENTITY
        val accel = level.rotate(axes.map(rawAccel))
        val gyro = level.rotate(axes.map(rawGyro)) * DEG_TO_RAD
        // Distance of the measured acceleration from 1 g. A magnitude of 10.8 m/s² gives about
        // 0.99, under the 2.0 tolerance, so the reading counts as gravity.
        val gravityError = abs(accel.length() - GRAVITY)
        if (!seeded) {
            lastUs = sample.timeUs
            if (gravityError < GRAVITY_TOLERANCE) {
                rotation = upright(accel.normalized())
                seeded = true
            }
            return rotation
        }
        // Samples 5000 µs apart give dt = 0.005 s.
        val dt = (sample.timeUs - lastUs) / 1e6f
        lastUs = sample.timeUs
        // A reversed device clock or a gap longer than 100 ms is not integrated.
        if (dt <= 0f || dt > MAX_DT) return rotation
        var rate = gyro
        // The correction applies only while the glasses look still: gravity within tolerance and
        // the gyro under 2 rad/s. The gyro rate was already converted from °/s.
        if (gravityError < GRAVITY_TOLERANCE && gyro.length() < MOVING_RATE) {
            val up = rotation.conjugate().rotate(WORLD_UP)
            // The cross product of measured up and predicted up is zero when the two agree and
            // grows with the angle between them. Its weight falls linearly from GAIN at exactly 1
            // g to zero at the tolerance edge; an error of 1.0 m/s² gives weight 0.5.
            rate += accel.normalized().cross(up) * ((1f - gravityError / GRAVITY_TOLERANCE) * GAIN)
        }
        // Normalizing every step keeps float rounding from changing the quaternion's length.
        rotation = rotation.integrateBodyRate(rate, dt).normalized()
        return rotation
    }

    companion object {
        private const val GRAVITY = 9.80665f
        private const val GRAVITY_TOLERANCE = 2.0f
        private const val GAIN = 1.0f
        private const val MOVING_RATE = 2.0f
        private const val MAX_DT = 0.1f
        private const val DEG_TO_RAD = (PI / 180.0).toFloat()
        private val ZERO = Vec3(0f, 0f, 0f)
        private val WORLD_UP = Vec3(0f, 1f, 0f)

        private fun upright(up: Vec3): Quaternion {
            // When up points almost straight down, the cross product below vanishes, so a half
            // turn about x is used instead.
            if (up.y < -0.9999f) return Quaternion.fromAxisAngle(Vec3(1f, 0f, 0f), PI.toFloat())
            val axis = up.cross(WORLD_UP)
            // This is the shortest arc from the measured up to world y. Because WORLD_UP is y, 1 +
            // up.y is 1 + up·WORLD_UP. For example, up = (1, 0, 0) gives (1, 0, 0, 1)/√2, a
            // quarter turn about z that carries x onto y.
            return Quaternion(1f + up.y, axis.x, axis.y, axis.z).normalized()
        }

        /**
         * The attitude in the launcher's glasses axes (x forward, y left, z up) as (x, y, z, w):
         * forward is −z, left is −x and up is y of the filter's frame.
         */
        fun glassesPose(orientation: Quaternion): FloatArray =
            floatArrayOf(-orientation.z, -orientation.x, orientation.y, orientation.w)
    }
}
