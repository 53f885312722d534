/*
 * Stateless threshold checks for the flow tracker. fresh decides whether the previous frame's
 * wrist point may be propagated at all. point accepts or rejects the result of a forward-backward
 * track of one point.
 */
package com.taldevik.launcher.glasses

import kotlin.math.hypot

/**
 * The rules that decide whether optical flow may carry a Joy-Con wrist point on to the next
 * frame ([StereoJoyConFlow]).
 */
object JoyConFlowGate {
    /** A seed older than this is not followed any further. */
    const val MAX_SEED_AGE_NS = 1_000_000_000L

    /** Frames further apart than this are too far for flow to bridge. */
    const val MAX_FRAME_GAP_NS = 100_000_000L

    /** Largest distance, in pixels, between a point and where it tracks back to. */
    const val MAX_ROUND_TRIP_PX = 1.5

    /** Largest Lucas-Kanade error accepted for the forward track. */
    const val MAX_ERROR = 30f

    /**
     * Whether a track seeded at [seedNs] may be followed from the frame at [previousTime] to the
     * one at [time]: there must be an earlier frame, time must move forward by at most
     * [MAX_FRAME_GAP_NS], and the seed must be at most [MAX_SEED_AGE_NS] old.
     */
    fun fresh(seedNs: Long, previousTime: Long, time: Long): Boolean =
        previousTime > 0L && time > previousTime && time - previousTime <= MAX_FRAME_GAP_NS &&
            seedNs <= time && time - seedNs <= MAX_SEED_AGE_NS

    /**
     * Whether one tracked point is kept: both directions tracked, a small forward error, the
     * backward track landing back on the source ([MAX_ROUND_TRIP_PX]), and the point inside the
     * [width] x [height] frame.
     */
    fun point(
        x: Double,
        y: Double,
        reverseX: Double,
        reverseY: Double,
        sourceX: Double,
        sourceY: Double,
        error: Float,
        forwardTracked: Boolean,
        reverseTracked: Boolean,
        width: Int,
        height: Int,
    ): Boolean {
        // A point lost in either direction is never kept.
        if (!forwardTracked || !reverseTracked) return false
        // NaN or infinite coordinates are rejected before any distance is computed with them.
        if (!x.isFinite() || !y.isFinite() || !reverseX.isFinite() || !reverseY.isFinite()) return false
        // A NaN error fails the isFinite test; comparing it with MAX_ERROR alone would let it
        // through.
        if (!error.isFinite() || error > MAX_ERROR) return false
        // Forward-backward check, measured from the source. A point from (100, 100) that returns
        // to (101, 101) is 1.41 px away and kept; one that returns to (101, 102) is 2.24 px away
        // and dropped.
        if (hypot(reverseX - sourceX, reverseY - sourceY) > MAX_ROUND_TRIP_PX) return false
        // The upper bounds are exclusive, so x equal to width is outside the frame.
        return x >= 0.0 && y >= 0.0 && x < width && y < height
    }
}
