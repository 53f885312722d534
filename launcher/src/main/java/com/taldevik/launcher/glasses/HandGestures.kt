/*
 * Turns one frame of 21 hand landmark points into a world-space SpatialHand with a palm pose, a
 * trigger value and a grip flag, or records why the frame was rejected. estimate first checks the
 * landmarks and builds a palm basis from five palm points, then moves it into world space with
 * worldFromCamera. It then rejects jumps away from the previous accepted hand, and finally takes
 * trigger and grip either from the stereo finger result or from landmark distances. grip and last
 * carry over between calls: grip gives the grip hysteresis and last feeds the motion check, and
 * reset clears both.
 */
package com.taldevik.launcher.glasses

class HandGestures(private val rightHand: Boolean) {
    private var grip = false
    private var last: SpatialHand? = null
    /**
     * Starts as LANDMARK_COUNT_INVALID before any call, is set by every rejection or to ACCEPTED,
     * and is left unchanged by reset.
     */
    var lastOutcome = HandObservationOutcome.LANDMARK_COUNT_INVALID
        private set

    fun reset() {
        grip = false
        last = null
    }

    fun resetAfterRejection(outcome: HandObservationOutcome) {
        // After a motion rejection the previous hand and grip are kept, so the next frame is still
        // checked against the last accepted position; any other rejection clears them.
        if (outcome == HandObservationOutcome.PALM_MOTION_REJECTED) return
        reset()
    }

    private fun reject(outcome: HandObservationOutcome): SpatialHand? {
        lastOutcome = outcome
        return null
    }

    fun estimate(
        points: List<SpatialVector?>,
        worldFromCamera: SpatialPose,
        time: Long,
        leftImage: List<SpatialVector>? = null,
        rightImage: List<SpatialVector>? = null,
    ): SpatialHand? {
        if (points.size != HAND_LANDMARK_COUNT) return reject(HandObservationOutcome.LANDMARK_COUNT_INVALID)
        // Non-finite points count as missing, so a bad palm point rejects the frame while a bad
        // fingertip only disables trigger or grip.
        val landmarks = points.map { point -> point?.takeIf(SpatialVector::finite) }
        val wrist = landmarks[0] ?: return reject(HandObservationOutcome.PALM_LANDMARK_MISSING)
        val index = landmarks[5] ?: return reject(HandObservationOutcome.PALM_LANDMARK_MISSING)
        val middle = landmarks[9] ?: return reject(HandObservationOutcome.PALM_LANDMARK_MISSING)
        val ring = landmarks[13] ?: return reject(HandObservationOutcome.PALM_LANDMARK_MISSING)
        val pinky = landmarks[17] ?: return reject(HandObservationOutcome.PALM_LANDMARK_MISSING)
        val palmWidth = (index - pinky).length()
        // The index-to-pinky distance must lie in 0.035..0.130, and it also scales the trigger
        // distance.
        if (palmWidth !in PALM_WIDTH_MIN..PALM_WIDTH_MAX) return reject(HandObservationOutcome.PALM_WIDTH_INVALID)
        val forward = (middle - wrist).normalized() ?: return reject(HandObservationOutcome.PALM_BASIS_INVALID)
        // The side vector is flipped for the right hand, so across points the same way relative to
        // the palm for either hand.
        val side = if (rightHand) pinky - index else index - pinky
        val across = side.normalized() ?: return reject(HandObservationOutcome.PALM_BASIS_INVALID)
        // A null from normalized() rejects the frame; refinedForward makes forward exactly
        // perpendicular to the palm normal.
        val output = across.cross(forward).normalized() ?: return reject(HandObservationOutcome.PALM_BASIS_INVALID)
        val refinedForward = forward.cross(output).normalized() ?: return reject(HandObservationOutcome.PALM_BASIS_INVALID)
        // The factor 0.20 averages the five palm landmarks.
        val palmPoint = (wrist + index + middle + ring + pinky) * 0.20f
        val handPose = worldFromCamera * SpatialPose(
            palmPoint,
            SpatialRotation.fromBasis(refinedForward, output, forward * -1f),
        )

        last?.let { previous ->
            val seconds = (time - previous.timeNs) / 1_000_000_000f
            // Example: a frame 50 ms after the last one allows 0.08 + 3.0 * 0.05 = 0.23 of
            // movement; gaps of zero, negative or at least 0.20 s skip the check.
            val allowed = 0.08f + 3.0f * seconds
            if (seconds > 0f && seconds < 0.20f && (handPose.position - previous.pose.position).length() > allowed) {
                return reject(HandObservationOutcome.PALM_MOTION_REJECTED)
            }
        }

        val stereo = if (leftImage != null || rightImage != null) {
            StereoFingerGestures.estimate(leftImage, rightImage, grip)
        } else {
            null
        }
        // A stereo result decides availability when present; otherwise landmarks 4 and 8 must both
        // be present.
        val triggerAvailable = stereo?.triggerValid ?: (landmarks[4] != null && landmarks[8] != null)
        // With stereo absent, the distance between landmarks 4 and 8 over palm width maps
        // linearly: ratio 0.20 gives (0.55 - 0.20) / 0.35 = 1, ratio 0.375 gives 0.5, and 0.55 or
        // more gives 0.
        val trigger = stereo?.trigger ?: if (triggerAvailable) {
            ((TRIGGER_THRESHOLD - (landmarks[4]!! - landmarks[8]!!).length() / palmWidth) / 0.35f)
                .coerceIn(0f, 1f)
        } else {
            0f
        }
        val gripAvailable = stereo?.gripValid ?: listOf(12, 16, 20).all { landmarks[it] != null }
        var curled = 0
        if (stereo == null && gripAvailable) {
            // A finger counts as curled when its tip (12, 16, 20) is closer to the wrist than 1.35
            // times the distance of its joint (9, 13, 17).
            listOf(12 to 9, 16 to 13, 20 to 17).forEach { (tip, joint) ->
                if ((landmarks[tip]!! - wrist).length() < (landmarks[joint]!! - wrist).length() * 1.35f) curled++
            }
        }
        // Starting a grip needs all three fingers curled, but holding one needs only two, which
        // keeps grip from flickering.
        val square = stereo?.grip ?: (gripAvailable && if (grip) curled >= 2 else curled == 3)
        grip = square
        lastOutcome = HandObservationOutcome.ACCEPTED
        // last is stored only on acceptance, so the motion check always compares against an
        // accepted pose.
        last = SpatialHand(handPose, time, true, trigger, grip, triggerAvailable, gripAvailable)
        return last
    }

    private companion object {
        const val HAND_LANDMARK_COUNT = 21
        const val PALM_WIDTH_MIN = 0.035f
        const val PALM_WIDTH_MAX = 0.130f
        const val TRIGGER_THRESHOLD = 0.55f
    }
}
