/*
 * One hand's pose, time and inputs; trigger and grip validity default to valid.
 */
package com.taldevik.launcher.glasses

data class SpatialHand(
    val pose: SpatialPose = SpatialPose(),
    val timeNs: Long = 0L,
    val valid: Boolean = false,
    val trigger: Float = 0f,
    val grip: Boolean = false,
    val triggerValid: Boolean = valid,
    val gripValid: Boolean = valid
) {
    /**
     * Bit 1 is valid, 2 trigger, 4 grip; all valid gives 7, and an invalid hand gives 0.
     */
    fun flags(): Int = if (valid) 1 or (if (triggerValid) 2 else 0) or (if (gripValid) 4 else 0) else 0
}
