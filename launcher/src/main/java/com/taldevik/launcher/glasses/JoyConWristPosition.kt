/*
 * Places the camera's wrist landmark in world space and rejects jumps against the last accepted
 * wrist. Each call records its verdict in lastOutcome. Rejected frames do not move the reference,
 * and reset clears it so that the next wrist is accepted unchecked.
 */
package com.taldevik.launcher.glasses

/**
 * The wrist-only twin of [HandGestures] for Joy-Con tracking: the controller supplies its own
 * rotation, so only the wrist's position is taken from the camera. One instance follows one hand.
 */
class JoyConWristPosition {
    private var last: SpatialHand? = null
    var lastOutcome = HandObservationOutcome.WRIST_LANDMARK_MISSING
        private set

    fun reset() {
        last = null
    }

    private fun reject(outcome: HandObservationOutcome): SpatialHand? {
        lastOutcome = outcome
        return null
    }

    /**
     * The wrist (landmark 0 of [landmarks], camera frame) placed in the world through
     * [worldFromCamera]; null when the wrist is missing or jumped further than a hand can move.
     */
    fun estimate(landmarks: List<SpatialVector?>, worldFromCamera: SpatialPose, timeNs: Long): SpatialHand? {
        val wrist = landmarks.firstOrNull()?.takeIf(SpatialVector::finite)
            ?: return reject(HandObservationOutcome.WRIST_LANDMARK_MISSING)
        // Only the position is used; the rotation stays the identity.
        val pose = worldFromCamera * SpatialPose(wrist, SpatialRotation())
        last?.let { previous ->
            val seconds = (timeNs - previous.timeNs) / 1_000_000_000f
            // The same allowance as the palm: 8 cm plus 3 m/s, checked only within 0.2 s.
            val allowed = 0.08f + 3.0f * seconds
            // For example, after 0.1 s the allowance is 0.38 m. Gaps of 0.2 s or more, and time
            // that did not move forward, skip the check.
            if (seconds > 0f && seconds < 0.20f && (pose.position - previous.pose.position).length() > allowed) {
                return reject(HandObservationOutcome.WRIST_MOTION_REJECTED)
            }
        }
        lastOutcome = HandObservationOutcome.ACCEPTED
        // No trigger or grip comes from the camera; the Joy-Con's own buttons carry them.
        last = SpatialHand(pose, timeNs, true, triggerValid = false, gripValid = false)
        return last
    }
}
