/*
 * Holds glasses calibration status; running is true only during SETTLING, COLLECTING, MOVING or
 * TURN_OVER, and false for every other phase.
 */
package com.taldevik.launcher.glasses

data class GlassesCalibrationState(
    val supported: Boolean = false,
    val saved: Boolean = false,
    val phase: CalibrationPhase = CalibrationPhase.IDLE,
    val progress: Int = 0,
) {
    val running: Boolean get() = phase in setOf(
        CalibrationPhase.SETTLING, CalibrationPhase.COLLECTING,
        CalibrationPhase.MOVING, CalibrationPhase.TURN_OVER)
}
