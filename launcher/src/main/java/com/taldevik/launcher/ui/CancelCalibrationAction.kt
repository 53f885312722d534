/*
 * Wraps the glasses calibration cancel call as a no-argument function object.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.Glasses

/** Cancels glasses calibration. */
private class CancelCalibrationAction(private val glasses: Glasses) : () -> Unit {
    override fun invoke() = glasses.cancelCalibration()
}
