/*
 * Chooses, for each frame, whether hand inference should search for up to two hands or only one,
 * and tracks which side both stereo views agree on. select must be followed by observe with the
 * same timestamp; a skipped or mismatched observe resets all state. A side becomes tracked after
 * stableFrames consecutive frames in which both views report exactly one hand of that side. While
 * a side is tracked, select returns 1 except at least every discoveryIntervalMs, when it returns 2
 * for a fresh search.
 */
package com.taldevik.launcher.glasses

class HandInferenceSchedule(
    private val stableFrames: Int = 3,
    private val discoveryIntervalMs: Long = 240L,
    private val maximumGapMs: Long = 400L,
) {
    init {
        require(stableFrames > 0)
        // maximumGapMs may not be shorter than discoveryIntervalMs.
        require(discoveryIntervalMs > 0L && maximumGapMs >= discoveryIntervalMs)
    }

    /**
     * -1 means no side; valid sides are 0 and 1.
     */
    private var candidateSide = -1
    private var consistentFrames = 0
    private var trackingSide = -1
    private var lastFrameMs = -1L
    private var selectedAtMs = -1L
    private var selectedMaximum = 2
    private var lastSearchMs = -1L

    fun select(timestampMs: Long): Int {
        if (timestampMs < 0L) {
            reset()
            return 2
        }
        // A pending select that was never observed resets everything, as do timestamps that go
        // backwards, repeat, or jump by more than maximumGapMs.
        if (selectedAtMs >= 0L) {
            reset()
        } else if (lastFrameMs >= 0L && (timestampMs <= lastFrameMs || timestampMs - lastFrameMs > maximumGapMs)) {
            reset()
        }
        // Example with defaults: with a tracked side and the last search at 1000 ms, a frame at
        // 1100 gets 1, while one at 1240 gets 2.
        val maximum = if (trackingSide < 0 || lastSearchMs < 0L ||
            timestampMs - lastSearchMs >= discoveryIntervalMs
        ) {
            2
        } else {
            1
        }
        lastFrameMs = timestampMs
        selectedAtMs = timestampMs
        selectedMaximum = maximum
        if (maximum == 2) lastSearchMs = timestampMs
        return maximum
    }

    fun observe(
        timestampMs: Long,
        leftSides: List<Int>,
        rightSides: List<Int>,
        leftRawCount: Int = leftSides.size,
        rightRawCount: Int = rightSides.size,
    ) {
        if (timestampMs < 0L || selectedAtMs != timestampMs) {
            reset()
            return
        }
        selectedAtMs = -1L
        val side = leftSides.singleOrNull() ?: -1
        // Each view must report exactly one raw hand, the left side must be 0 or 1, and the right
        // view must report that same side.
        val left = leftRawCount == 1 && side in 0..1
        val right = rightRawCount == 1 && rightSides.singleOrNull() == side
        // In a one-hand frame, a different side drops tracking, so the next select searches for
        // two hands.
        if (!left || !right || selectedMaximum == 1 && side != trackingSide) {
            forgetHand()
            return
        }

        if (candidateSide != side) {
            candidateSide = side
            consistentFrames = 0
        }
        // The count is capped at stableFrames; with the default of 3, a side must agree three
        // frames in a row, and any change of side restarts the count at 1.
        consistentFrames = minOf(stableFrames, consistentFrames + 1)
        if (consistentFrames >= stableFrames) {
            trackingSide = side
        }
    }

    fun reset() {
        lastFrameMs = -1L
        selectedAtMs = -1L
        selectedMaximum = 2
        lastSearchMs = -1L
        forgetHand()
    }

    private fun forgetHand() {
        candidateSide = -1
        consistentFrames = 0
        trackingSide = -1
    }
}
