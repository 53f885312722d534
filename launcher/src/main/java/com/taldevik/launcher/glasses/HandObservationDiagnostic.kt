/*
 * Holds the outcome of one hand observation with its trigger and grip estimates. Validity flags
 * are true only when the outcome is ACCEPTED.
 */
package com.taldevik.launcher.glasses

data class HandObservationDiagnostic(
    val outcome: HandObservationOutcome,
    val reconstructedPalmLandmarks: List<Int> = emptyList(),
    val triggerEstimate: Float = 0f,
    val triggerGeometryValid: Boolean = false,
    val gripEstimate: Boolean = false,
    val gripGeometryValid: Boolean = false,
    val positionSource: String = "none",
) {
    val accepted: Boolean
        get() = outcome == HandObservationOutcome.ACCEPTED

    /**
     * A rejected observation reports an invalid trigger even when triggerGeometryValid is true.
     */
    val triggerValid: Boolean
        get() = accepted && triggerGeometryValid

    val gripValid: Boolean
        get() = accepted && gripGeometryValid
}
