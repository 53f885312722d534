/*
 * Enumerates seven calibration phases, with IDLE first and FAILED last.
 */
package com.taldevik.launcher.glasses

enum class CalibrationPhase {
    IDLE,
    SETTLING,
    COLLECTING,
    MOVING,
    TURN_OVER,
    SAVED,
    FAILED
}
