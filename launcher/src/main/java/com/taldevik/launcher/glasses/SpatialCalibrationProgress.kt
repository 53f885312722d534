/*
 * Snapshot of calibration flags, view count and optional messages, defaulting to all false, zero
 * and null.
 */
package com.taldevik.launcher.glasses

data class SpatialCalibrationProgress(
    val collecting: Boolean = false,
    val views: Int = 0,
    val fitted: Boolean = false,
    val solving: Boolean = false,
    val capturing: Boolean = false,
    val captureMessage: String? = null,
    val validating: Boolean = false,
    val validationMessage: String? = null
)
