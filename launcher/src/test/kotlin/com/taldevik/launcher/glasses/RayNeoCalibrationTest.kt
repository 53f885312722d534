/*
 * Drives RayNeoCalibrationCollector with samples 20 ms apart and follows its phases. It starts in
 * SETTLING, moves to TURN_OVER when the glasses are not face down and to COLLECTING while held
 * still face down. Once enough is gathered it reaches SAVED with a RayNeoCalibration; a broken
 * hold gives MOVING, and the timeout gives FAILED. The result encodes to text and decodes back,
 * and decode refuses other versions and badly tilted levels.
 */
package com.taldevik.launcher.glasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RayNeoCalibrationTest {
    private val axes = RayNeoSensorAxes(0f, false)
    /**
     * Gravity mostly along −y with a small x part; this is the face-down reading used throughout.
     */
    private val faceDown = floatArrayOf(0.5f, -9.79f, 0f)
    /**
     * A constant gyro reading, so the measured average equals this value exactly.
     */
    private val bias = floatArrayOf(1f, -0.5f, 0.25f)

    private fun sample(accel: FloatArray, gyro: FloatArray = bias) = RayNeoSensorSample(accel, gyro, 0L)

    @Test
    fun aStillFaceDownHoldGivesTheBiasAndLevel() {
        // The second argument is the start time in ms that the timeout counts from.
        val collector = RayNeoCalibrationCollector(axes, 0L)
        // Every sample from 0 to 2980 ms returns null while settling.
        for (now in 0L until 3_000L step 20L) assertNull(collector.update(sample(faceDown), now))
        assertEquals(CalibrationPhase.SETTLING, collector.phase)
        // Right side up is not a calibration pose.
        assertNull(collector.update(sample(floatArrayOf(0f, 9.8f, 0f)), 3_000L))
        assertEquals(CalibrationPhase.TURN_OVER, collector.phase)

        var now = 3_020L
        var result: RayNeoCalibration? = null
        while (result == null && now < 9_000L) {
            result = collector.update(sample(faceDown), now)
            // At 5520 ms, 2.5 s after the face-down hold resumed at 3020 ms, progress has reached
            // 50.
            if (now == 5_520L) {
                assertEquals(CalibrationPhase.COLLECTING, collector.phase)
                assertEquals(50, collector.progress)
            }
            now += 20L
        }
        assertNotNull(result)
        assertEquals(CalibrationPhase.SAVED, collector.phase)
        assertEquals(100, collector.progress)
        assertEquals(Vec3(1f, -0.5f, 0.25f), result!!.gyroBiasDps)
        // The level turns the measured gravity onto straight down −y.
        val down = result.level.rotate(Vec3(faceDown[0], faceDown[1], faceDown[2]).normalized())
        // −1 on y: gravity normalized from (0.5, −9.79, 0) lines up exactly with straight down.
        assertEquals(-1f, down.y, 1e-5f)
        // Stored and read back the same; a tampered version is refused.
        val stored = RayNeoCalibration.decode(result.encode())!!
        assertEquals(result.gyroBiasDps, stored.gyroBiasDps)
        assertEquals(result.level.z, stored.level.z, 1e-6f)
        assertEquals(result.level.w, stored.level.w, 1e-6f)
        // encode writes a "version":1 field, and text claiming version 2 is refused.
        assertNull(RayNeoCalibration.decode(result.encode().replace("\"version\":1", "\"version\":2")))
        // A level tilted far from upright is refused.
        assertNull(RayNeoCalibration.decode(RayNeoCalibration(Vec3(0f, 0f, 0f), Quaternion(0.7071f, 0.7071f, 0f, 0f)).encode()))
    }

    @Test
    fun movementGapsAndTheTimeoutRestartOrEndTheHold() {
        val collector = RayNeoCalibrationCollector(axes, 0L)
        // Already face down, the collector reaches COLLECTING by 3020 ms without passing through
        // TURN_OVER.
        collector.update(sample(faceDown), 2_980L)
        collector.update(sample(faceDown), 3_000L)
        collector.update(sample(faceDown), 3_020L)
        assertEquals(CalibrationPhase.COLLECTING, collector.phase)
        // A jolt restarts the window.
        collector.update(sample(floatArrayOf(0f, -14f, 0f)), 3_040L)
        assertEquals(CalibrationPhase.MOVING, collector.phase)
        assertEquals(0, collector.progress)
        // So does turning quickly, and a gap of more than 250 ms between samples.
        collector.update(sample(faceDown, floatArrayOf(10f, 0f, 0f)), 3_060L)
        assertEquals(CalibrationPhase.MOVING, collector.phase)
        // One still sample is enough to resume collecting.
        collector.update(sample(faceDown), 3_080L)
        assertEquals(CalibrationPhase.COLLECTING, collector.phase)
        // 3080 to 3400 ms is a 320 ms gap, over the 250 ms limit.
        collector.update(sample(faceDown), 3_400L)
        assertEquals(CalibrationPhase.MOVING, collector.phase)
        // Thirty seconds after the start the attempt has failed for good.
        assertNull(collector.update(sample(faceDown), 30_000L))
        assertEquals(CalibrationPhase.FAILED, collector.phase)
        assertNull(collector.update(sample(faceDown), 30_020L))
        assertEquals(CalibrationPhase.FAILED, collector.phase)
    }
}
