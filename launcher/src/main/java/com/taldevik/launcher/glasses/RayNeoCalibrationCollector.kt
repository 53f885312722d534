/*
 * Turns a stream of sensor samples into a calibration once the device has stayed still, with
 * gravity along negative y, for a full window. Each update call moves the phase and progress
 * forward. Samples in the first 3 s after beganMs are ignored, and 30 s without a result ends in
 * FAILED. A noisy sample, a gap over 250 ms, or the wrong orientation resets the running sums, so
 * the 5 s and 200-sample window starts again.
 */
package com.taldevik.launcher.glasses

import kotlin.ranges.coerceIn

class RayNeoCalibrationCollector(private val axes: RayNeoSensorAxes, private val beganMs: Long) {
  var phase = CalibrationPhase.SETTLING; private set
  var progress = 0; private set
  private var windowStart = -1L; private var count = 0
  private var prev = -1L
  /**
   * These are running means and sums of squared deviations, updated by Welford's method, so aM2 /
   * count is the accel variance.
   */
  private var meanA = Vec3(0f, 0f, 0f); private var meanG = Vec3(0f, 0f, 0f); private var aM2 = 0f; private var gM2 = 0f
  private fun reset(next: CalibrationPhase) { phase = next; progress = 0; windowStart = -1; count = 0; meanA = Vec3(0f,0f,0f); meanG = meanA; aM2 = 0f; gM2 = 0f }
  fun update(sample: RayNeoSensorSample, now: Long): RayNeoCalibration? {
    fun dot(a: Vec3, b: Vec3): Float = a.x * b.x + a.y * b.y + a.z * b.z
    if (phase == CalibrationPhase.FAILED || phase == CalibrationPhase.SAVED) return null
    if (now - beganMs >= 30_000L) { reset(CalibrationPhase.FAILED); return null }
    val expectedLongGap = prev >= 0L && now - prev > 250L
    prev = now
    if (now - beganMs < 3_000L) return null
    val accel = axes.map(Vec3(sample.accelMps2[0], sample.accelMps2[1], sample.accelMps2[2]))
    val gyro = Vec3(sample.gyroDps[0], sample.gyroDps[1], sample.gyroDps[2])
    val cleanEnough = accel.length() in 8.5f..11f && gyro.length().isFinite() && gyro.length() <= 6f && !expectedLongGap
    if (!cleanEnough) { reset(CalibrationPhase.MOVING); return null }
    val units = accel.normalized()
    if (units.y > -0.94f) { reset(CalibrationPhase.TURN_OVER); return null }
    if (windowStart < 0L) windowStart = now
    phase = CalibrationPhase.COLLECTING
    count++
    val aDelta = accel - meanA; val gDelta = gyro - meanG
    meanA += aDelta * (1f / count); meanG += gDelta * (1f / count)
    aM2 += dot(aDelta, accel - meanA); gM2 += dot(gDelta, gyro - meanG)
    // After 25 samples, an accel variance above 0.04 or a gyro variance above 2.25 counts as
    // movement.
    if (count > 25 && (aM2 / count > 0.04f || gM2 / count > 2.25f)) { reset(CalibrationPhase.MOVING); return null }
    // For example, 2,500 ms into the window gives 50. The value is capped at 99 until a result is
    // returned.
    progress = ((now - windowStart) * 100 / 5_000L).toInt().coerceIn(0, 99)
    if (now - windowStart < 5_000L || count < 200) return null
    // For up = (0, -1, 0) the axis is zero and w is 2, which normalizes to the identity. The mean
    // gyro reading becomes the bias.
    val up = meanA.normalized(); val axis = up.cross(Vec3(0f, -1f, 0f)); val result = RayNeoCalibration(meanG, Quaternion(1f - up.y, axis.x, axis.y, axis.z).normalized())
    phase = CalibrationPhase.SAVED; progress = 100; return result
  }
}
