/*
 * Snapshot of counters for one hand side, with a tally per outcome and the longest run of rejected
 * observations.
 */
package com.taldevik.launcher.glasses

data class HandSideMetrics(
    val observations: Long,
    val accepted: Long,
    val triggerValid: Long,
    val gripValid: Long,
    val triggerAboveClickThreshold: Long,
    val triggerReleased: Long,
    val gripPressed: Long,
    val trackingLosses: Long,
    val triggerLosses: Long,
    val gripLosses: Long,
    val maximumConsecutiveRejected: Long,
    val outcomes: Map<HandObservationOutcome, Long>,
)
