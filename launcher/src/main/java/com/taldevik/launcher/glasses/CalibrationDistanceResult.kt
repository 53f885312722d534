/*
 * Outcome of a distance check: pass flag plus the localized text to show.
 */
package com.taldevik.launcher.glasses

data class CalibrationDistanceResult(
    val accepted: Boolean,
    val message: String,
)
