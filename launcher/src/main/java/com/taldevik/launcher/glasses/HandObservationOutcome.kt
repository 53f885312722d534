package com.taldevik.launcher.glasses

/**
 * Only ACCEPTED marks a usable observation; every other value names the single reason it was
 * rejected.
 */
internal enum class HandObservationOutcome {
    ACCEPTED,
    DISABLED,
    CALIBRATION_REQUIRED,
    CLOCK_NOT_READY,
    HEAD_TRACKING_INVALID,
    CAMERA_NOT_SYNCHRONIZED,
    STALE_OBSERVATION,
    INFERENCE_UNAVAILABLE,
    NO_MATCHING_DETECTION,
    AMBIGUOUS_HANDEDNESS,
    ONE_CAMERA_ONLY,
    STEREO_REJECTED,
    LANDMARK_COUNT_INVALID,
    PALM_LANDMARK_MISSING,
    PALM_WIDTH_INVALID,
    PALM_BASIS_INVALID,
    PALM_MOTION_REJECTED,
    WRIST_LANDMARK_MISSING,
    WRIST_MOTION_REJECTED,
}
