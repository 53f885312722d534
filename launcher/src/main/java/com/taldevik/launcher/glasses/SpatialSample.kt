/*
 * Immutable value pairing a pose with its time, generation and validity flag.
 */
package com.taldevik.launcher.glasses

data class SpatialSample(
    val pose: SpatialPose,
    val timeNs: Long,
    val generation: Long,
    val valid: Boolean,
)
