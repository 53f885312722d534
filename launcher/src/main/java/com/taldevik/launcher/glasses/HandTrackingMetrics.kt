/*
 * Accumulates hand-tracking statistics for one connection. observe is fed each processed camera
 * pair with both hands' diagnostics, and snapshot copies the totals out. Both are synchronized on
 * the instance, so one thread can observe while another snapshots. Each Side remembers its
 * previous diagnostic so that edge counts compare consecutive observations of the same hand.
 */
package com.taldevik.launcher.glasses

/**
 * Running counts over one tracking connection: every processed camera pair, whether or not a hand
 * was in view, and per side how the observations came out. Transitions (losses, presses,
 * releases) are counted against the previous observation of the same side.
 */
class HandTrackingMetrics {
    private var processedPairs = 0L
    private var inferencePairs = 0L
    /**
     * Starts at MIN_VALUE so the first reported sequence always counts as new.
     */
    private var lastSequence = Long.MIN_VALUE
    private val sides = arrayOf(Side(), Side())

    /** One processed pair [sequence]; [attempted] when inference ran on it. */
    @Synchronized
    fun observe(sequence: Long, attempted: Boolean, left: HandObservationDiagnostic, right: HandObservationDiagnostic) {
        // A pair is counted once even if it is reported again.
        if (sequence != lastSequence) {
            lastSequence = sequence
            processedPairs++
            if (attempted) inferencePairs++
        }
        // Sides are updated even for a repeated sequence. A re-reported pair therefore adds to the
        // per-side counts, though not to the pair totals.
        sides[0].observe(left)
        sides[1].observe(right)
    }

    @Synchronized
    fun snapshot() = HandTrackingMetricSnapshot(processedPairs, inferencePairs, sides[0].snapshot(), sides[1].snapshot())

    private class Side {
        var observations = 0L
        var accepted = 0L
        var triggerValid = 0L
        var gripValid = 0L
        var triggerAboveClickThreshold = 0L
        var triggerReleased = 0L
        var gripPressed = 0L
        var trackingLosses = 0L
        var triggerLosses = 0L
        var gripLosses = 0L
        // Length of the current run of rejected observations. It is reset by any acceptance, and
        // its largest value is kept below.
        var consecutiveRejected = 0L
        var maximumConsecutiveRejected = 0L
        // Insertion-ordered, so outcomes appear in first-seen order. snapshot copies it, so a
        // returned snapshot does not change afterwards.
        val outcomes = LinkedHashMap<HandObservationOutcome, Long>()
        var previous: HandObservationDiagnostic? = null

        fun observe(d: HandObservationDiagnostic) {
            val before = previous
            observations++
            outcomes[d.outcome] = (outcomes[d.outcome] ?: 0L) + 1L
            if (d.accepted) {
                accepted++
                consecutiveRejected = 0
            } else {
                consecutiveRejected++
                maximumConsecutiveRejected = maxOf(maximumConsecutiveRejected, consecutiveRejected)
            }
            // A click needs a valid trigger at or past the threshold. An estimate of 0.5 counts,
            // and 0.49 does not.
            val clicked = d.triggerValid && d.triggerEstimate >= CLICK_THRESHOLD
            val gripped = d.gripValid && d.gripEstimate
            if (d.triggerValid) triggerValid++
            if (d.gripValid) gripValid++
            if (clicked) triggerAboveClickThreshold++
            if (before != null) {
                val wasClicked = before.triggerValid && before.triggerEstimate >= CLICK_THRESHOLD
                // A release is counted only while the trigger stays valid. A trigger that turns
                // invalid is counted as a trigger loss instead.
                if (wasClicked && d.triggerValid && !clicked) triggerReleased++
                if (!(before.gripValid && before.gripEstimate) && gripped) gripPressed++
                if (before.accepted && !d.accepted) trackingLosses++
                if (before.triggerValid && !d.triggerValid) triggerLosses++
                if (before.gripValid && !d.gripValid) gripLosses++
            } else if (gripped) {
                // With no previous observation, a grip seen on the first one counts as a press.
                gripPressed++
            }
            previous = d
        }

        fun snapshot() = HandSideMetrics(
            observations, accepted, triggerValid, gripValid, triggerAboveClickThreshold,
            triggerReleased, gripPressed, trackingLosses, triggerLosses, gripLosses,
            maximumConsecutiveRejected, LinkedHashMap(outcomes),
        )
    }

    private companion object {
        /** A trigger at or past half travel counts as a click. */
        const val CLICK_THRESHOLD = 0.5f
    }
}
