/*
 * Wraps the glasses calibration reset call as a no-argument function object.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.Glasses

/** Resets glasses calibration. */
private class ResetCalibrationAction(private val glasses: Glasses) : () -> Unit {
    override fun invoke() = glasses.resetCalibration()
}
