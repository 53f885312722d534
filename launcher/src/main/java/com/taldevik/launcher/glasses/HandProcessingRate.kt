/*
 * Chooses a hand processing rate in permille (500, 600 or 800) from smoothed processing time and
 * observation age. observe drops to 500 on any severe sample, steps down when the average runs
 * slow, and steps up one level after eight consecutive samples with headroom.
 */
package com.taldevik.launcher.glasses

internal class HandProcessingRate {
    var permille: Int = 500
        private set
    private var processingMs: Double = Double.NaN
    private var headroomSamples: Int = 0

    fun observe(processingNs: Long, observationAgeNs: Long, trackingHealthy: Boolean): Int {
        // Unhealthy tracking, non-positive processing time or negative age clears all state
        // instead of feeding the average.
        if (!trackingHealthy || processingNs <= 0L || observationAgeNs < 0L) return reset()
        val processing = processingNs.toDouble() / 1_000_000.0
        val age = observationAgeNs.toDouble() / 1_000_000.0
        // Exponential average with weight 0.2, so a 90 ms sample after a 40 ms average gives 40 +
        // 0.2 × 50 = 50 ms.
        processingMs = if (processingMs.isNaN()) processing else processingMs + 0.2 * (processing - processingMs)
        // A single severe sample drops straight to the lowest rate and restarts recovery.
        if (processing >= SEVERE_PROCESSING_MS || age >= SEVERE_AGE_MS) {
            permille = 500
            headroomSamples = 0
            return 500
        }
        val measuredTwentyFps = permille == 500

        // Step-downs use the smoothed time: a rate above 500 falls to 500 above about 66.7 ms, and
        // 800 falls to 600 above 50 ms.
        val desired = if (permille > 500 && processingMs > 1000.0 / 15.0) {
            500
        } else if (permille == FULL_RATE_PERMILLE && processingMs > 50.0) {
            600
        } else {
            permille
        }
        if (desired != permille) {
            permille = desired
            headroomSamples = 0
            return permille
        }

        // Any sample without headroom resets the count to zero.
        headroomSamples = if (
            if (measuredTwentyFps) processingMs <= 55.0 && age <= 110.0 else permille == 600 && processingMs <= 40.0 && age <= 90.0
        ) headroomSamples + 1 else 0
        if (headroomSamples >= RECOVERY_SAMPLES) {
            permille = if (measuredTwentyFps) 600 else FULL_RATE_PERMILLE
            headroomSamples = 0
        }
        return permille
    }

    fun reset(): Int {
        permille = 500
        processingMs = Double.NaN
        headroomSamples = 0
        return permille
    }

    companion object {
        private const val FULL_RATE_PERMILLE = 800
        private const val SEVERE_PROCESSING_MS = 80.0
        private const val SEVERE_AGE_MS = 140.0
        private const val RECOVERY_SAMPLES = 8
    }
}
