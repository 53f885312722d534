package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/**
 * One piece of advice to give. The order of the checks decides which one
 * wins: nothing can be said about the body while it is not seen.
 */
object PlacementAdvice {
    /**
     * Placement is checked first because a flat or edge-on phone cannot judge the body. UNKNOWN
     * and STANDING fall through to the body checks.
     */
    fun of(placement: Placement, body: BodyFrame?): Advice = when {
        // Lying flat: the camera cannot see the user.
        placement == Placement.FACE_UP || placement == Placement.FACE_DOWN ->
            Advice.STAND_UP
        // On its edge: it needs turning upright.
        placement == Placement.POINTS_UP || placement == Placement.POINTS_DOWN ->
            Advice.UPRIGHT
        // Every body check below needs a seen body.
        body == null || !body.seen -> Advice.NOT_SEEN
        // Checked before hands, so a span of 0.30 gives MOVE_BACK even with a hand missing.
        body.shoulderSpan > MAX_SPAN    -> Advice.MOVE_BACK
        body.shoulderSpan < MIN_SPAN    -> Advice.MOVE_CLOSER
        // Spans between 0.12 and 0.26 can still need MOVE_BACK when under 0.05 is left at the
        // frame edge.
        body.edgeRoom < MIN_ROOM        -> Advice.MOVE_BACK   // too close to the frame edge
        body.hands.any { it == null }   -> Advice.SHOW_HANDS
        else                            -> Advice.GOOD
    }

    // Shoulder span bounds for "move closer" and "move back".
    const val MIN_SPAN = 0.12f
    const val MAX_SPAN = 0.26f
    const val MIN_ROOM = 0.05f
}
