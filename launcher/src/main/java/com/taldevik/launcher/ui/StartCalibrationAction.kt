/*
 * Wraps the glasses calibration start call as a no-argument function object.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.Glasses

/** Starts glasses calibration. */
private class StartCalibrationAction(private val glasses: Glasses) : () -> Unit {
    override fun invoke() = glasses.startCalibration()
}
