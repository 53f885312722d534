/*
 * Holds processed and inference pair counts, plus metrics for each hand side.
 */
package com.taldevik.launcher.glasses

data class HandTrackingMetricSnapshot(
    val processedPairs: Long,
    val inferencePairs: Long,
    val left: HandSideMetrics,
    val right: HandSideMetrics,
)
