/*
 * Turns a 14-slot capture metadata array into a stream health verdict by deriving the capture
 * span, frame rate and largest gap from fixed slots. The stream is healthy only when every check
 * in the final condition holds.
 */
package com.taldevik.launcher.glasses

import kotlin.math.max

data class UvcStreamHealth(
    val observationMs: Double,
    val observedFps: Double,
    val maximumGapMs: Double,
    val healthy: Boolean,
) {
    companion object {
        fun assess(metadata: LongArray, requestedFps: Int, durationMs: Int): UvcStreamHealth {
            require(metadata.size == 14 && requestedFps > 0 && durationMs > 0)
            val firstCaptureNs = metadata[7]
            val firstMonotonicNs = metadata[6]
            val lastMonotonicNs = metadata[12]
            // The span runs from the first capture stamp to the last monotonic stamp. It is zero
            // when the first capture is unset or not earlier than the last stamp, and a zero span
            // also fails the health check.
            val captureSpanNs = if (firstCaptureNs > 0 && lastMonotonicNs > firstCaptureNs) {
                lastMonotonicNs - firstCaptureNs
            } else {
                0L
            }
            val frames = metadata[9]
            // N frames bound N-1 intervals, so 31 frames over 1 s give 30 fps.
            val fps = if (captureSpanNs > 0 && frames > 1) {
                (frames - 1).toDouble() * 1_000_000_000.0 / captureSpanNs
            } else {
                0.0
            }
            // Largest of the two reported gaps, so a stall
            // anywhere in the window counts.
            val gapNs = max(
                metadata[8],
                metadata[13]
            )
            val maximumGapMs = gapNs.toDouble() / 1_000_000.0
            // With requestedFps 30 and durationMs 1000, the stream needs at least 1 s of span and
            // 24 fps. Its largest gap must stay under 250 ms, because 3000/30 gives only 100.
            val healthy = metadata[4] == 0L &&
                firstCaptureNs > 0 &&
                firstCaptureNs <= firstMonotonicNs &&
                firstMonotonicNs <= lastMonotonicNs &&
                frames >= 2 &&
                captureSpanNs >= durationMs.toLong() * 1_000_000L &&
                fps >= requestedFps * 0.8 &&
                maximumGapMs <= max(250.0, 3000.0 / requestedFps)
            return UvcStreamHealth(captureSpanNs.toDouble() / 1_000_000.0, fps, maximumGapMs, healthy)
        }
    }
}
