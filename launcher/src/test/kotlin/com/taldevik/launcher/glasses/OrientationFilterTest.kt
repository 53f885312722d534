/*
 * Drives the orientation filters with synthetic IMU streams at 4 ms steps and checks the poses
 * they output as x, y, z, w arrays. ImuFusion outputs nothing until gravity looks plausible and a
 * settling time has passed. After that it integrates the gyro and pulls the attitude toward
 * measured gravity, skipping gaps and backward time steps. XrealOrientationFilter and
 * RayNeoOrientationFilter are checked for mapping their own sensor axes, units and bias onto the
 * launcher's axes, where z is up.
 */
package com.taldevik.launcher.glasses

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrientationFilterTest {
    /**
     * Standard gravity in m/s².
     */
    private val g = 9.80665f
    /**
     * 4 ms per sample, 250 samples a second.
     */
    private val stepNs = 4_000_000L

    private fun Quaternion.angleTo(o: Quaternion): Float {
        // abs treats q and −q as the same rotation, and capping at 1 keeps rounding from pushing
        // acos into NaN.
        val dot = kotlin.math.abs(w * o.w + x * o.x + y * o.y + z * o.z).coerceAtMost(1f)
        // The rotation between the two is 2·acos(|dot|) in degrees; for example, dot = cos(0.25)
        // gives 0.5 rad, about 28.6°.
        return (2 * acos(dot)) * 180f / PI.toFloat()
    }

    /**
     * Pose arrays are x, y, z, w, while Quaternion takes w first.
     */
    private fun FloatArray.quaternion() = Quaternion(this[3], this[0], this[1], this[2])

    @Test
    fun imuFusionSettlesThenFollowsTheGyroAndGravity() {
        val fusion = ImuFusion()
        val level = Vec3(0f, 0f, g)
        val still = Vec3(0f, 0f, 0f)
        var t = 1_000_000_000L
        // Nothing until gravity is plausible, then nothing while the filter settles (300 ms).
        assertNull(fusion.update(t, Vec3(0f, 0f, 30f), still))
        assertNull(fusion.update(t, level, still))
        // The first plausible sample is at 1.000 s, and every step up to 1.296 s still returns
        // null.
        while (t < 1_296_000_000L) { t += stepNs; assertNull(fusion.update(t, level, still)) }
        t += stepNs
        // The first pose comes at 1.300 s, 300 ms after the first plausible sample; it is the
        // identity because the reading is level.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f), fusion.update(t, level, still), 1e-4f)

        // Half a second turning left at 1 rad/s about up: yaw 0.5 rad, gravity agrees throughout.
        var pose: FloatArray? = null
        repeat(125) { t += stepNs; pose = fusion.update(t, level, Vec3(0f, 0f, 1f)) }
        // 125 steps × 4 ms = 0.5 s at 1 rad/s, giving 0.5 rad of yaw. The quaternion holds half of
        // that, so z = sin 0.25 and w = cos 0.25.
        assertArrayEquals(floatArrayOf(0f, 0f, sin(0.25f), cos(0.25f)), pose, 2e-3f)

        // A gap or a clock step backwards is not integrated.
        val before = pose!!.quaternion()
        t += 500_000_000L
        // A 500 ms jump counts as a gap, so the turn rate is not applied across it and the pose
        // moves by under 0.01°.
        assertTrue(fusion.update(t, level, Vec3(0f, 0f, 1f))!!.quaternion().angleTo(before) < 0.01f)
        // A step back in time is also skipped rather than integrated as a negative interval.
        assertTrue(fusion.update(t - stepNs, level, Vec3(0f, 0f, 1f))!!.quaternion().angleTo(before) < 0.01f)

        // Held tilted 30° with a still gyro, the attitude is pulled onto the measured gravity.
        val tilted = Vec3(g * sin(PI.toFloat() / 6), 0f, g * cos(PI.toFloat() / 6))
        // 2500 steps give the gravity correction 10 s with a still gyro.
        repeat(2500) { t += stepNs; pose = fusion.update(t, tilted, still) }
        val up = pose!!.quaternion().rotate(tilted.normalized())
        // Rotating the measured gravity direction by the pose must give straight up, z = 1.
        assertEquals(1f, up.z, 2e-3f)
    }

    @Test
    fun imuFusionSeedsUpsideDownAndXrealFlipsItsAxes() {
        val fusion = ImuFusion()
        var t = 1L
        fusion.update(t, Vec3(0f, 0f, -g), Vec3(0f, 0f, 0f))
        var pose: FloatArray? = null
        // 100 more steps reach 400 ms, past the 300 ms settling time, so a pose is produced.
        repeat(100) { t += stepNs; pose = fusion.update(t, Vec3(0f, 0f, -g), Vec3(0f, 0f, 0f)) }
        // Seeded from a reading along −z, the pose turns −z onto +z.
        assertEquals(1f, pose!!.quaternion().rotate(Vec3(0f, 0f, -1f)).z, 1e-4f)

        // XREAL reports x forward, y right, z down: its resting reading is level once y and z flip.
        val xreal = XrealOrientationFilter()
        var last: FloatArray? = null
        for (i in 0..100) {
            // The Sample takes gyro, then accel; −g along z is the resting reading in these axes.
            last = xreal.update(XrealProtocol.Sample(1L + i * stepNs, Vec3(0f, 0f, 0f), Vec3(0f, 0f, -g)))
        }
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f), last, 1e-4f)
    }

    @Test
    fun rayNeoFilterTurnsWithTheGlassesAndCorrectsTheCalibratedBias() {
        // Accel is in m/s², gyro in degrees per second and time in µs; gravity here is along y.
        fun sample(gyroDps: Vec3, timeUs: Long) =
            RayNeoSensorSample(floatArrayOf(0f, g, 0f), floatArrayOf(gyroDps.x, gyroDps.y, gyroDps.z), timeUs)
        // A quarter turn left about the glasses' up axis, in 250 samples over one second.
        val filter = RayNeoOrientationFilter(0f, false)
        var orientation = filter.update(sample(Vec3(0f, 0f, 0f), 0L))
        // 250 samples 4000 µs apart span one second, so 90 °/s turns 90°; half of that, 45°,
        // appears as sin(π/4) and cos(π/4).
        for (i in 1..250) orientation = filter.update(sample(Vec3(0f, 90f, 0f), i * 4_000L))
        // In the launcher's axes that is a turn about z (up).
        assertArrayEquals(
            floatArrayOf(0f, 0f, sin(PI.toFloat() / 4), cos(PI.toFloat() / 4)),
            RayNeoOrientationFilter.glassesPose(orientation), 2e-3f,
        )

        // A steady 3 °/s bias about x tilts an uncalibrated filter; a calibration for it does not.
        val bias = Vec3(3f, 0f, 0f)
        fun drift(calibration: RayNeoCalibration?): Float {
            val f = RayNeoOrientationFilter(0f, false, calibration)
            var q = f.update(sample(bias, 0L))
            // 1000 samples 4000 µs apart are 4 s at 3 °/s.
            for (i in 1..1000) q = f.update(sample(bias, i * 4_000L))
            return q.angleTo(Quaternion.IDENTITY)
        }
        assertTrue(drift(null) > 1f)
        // The calibration names the same 3 °/s bias, so it is cancelled and the drift stays under
        // 0.05°.
        assertTrue(drift(RayNeoCalibration(bias, Quaternion.IDENTITY)) < 0.05f)
    }

    @Test
    fun gtMaxBoardsMapTheirAxesBeforeFiltering() {
        // The GT Max board's x points down: its resting reading is level once mapped.
        val filter = RayNeoOrientationFilter(0f, true)
        // With the true flag, gravity read along −x maps to level, so the very first update is
        // already the identity.
        val q = filter.update(RayNeoSensorSample(floatArrayOf(-g, 0f, 0f), floatArrayOf(0f, 0f, 0f), 0L))
        assertTrue(q.angleTo(Quaternion.IDENTITY) < 0.01f)
        // A board tilted about x reads gravity tilted the other way.
        val axes = RayNeoSensorAxes(90f, false)
        // Mapped through RayNeoSensorAxes(90f, false), −z comes out as +y.
        val mapped = axes.map(Vec3(0f, 0f, -1f))
        assertNotNull(mapped)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), floatArrayOf(mapped.x, mapped.y, mapped.z), 1e-6f)
    }
}
