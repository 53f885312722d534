package com.taldevik.launcher.glasses

// Immutable camera/tracking status snapshot.
data class SpatialTrackingStatus(
    val message: String = "",
    val calibration: Boolean = false,
    val frames: Long = 0L,
    val dropped: Long = 0L,
    val processingMs: Float = 0f,
    val frameAgeMs: Float = -1f,
    val cameraHz: Float = 0f,
    val synchronized: Boolean = false,
    val trackingValid: Boolean = false,
    val needsRecenter: Boolean = false,
    val recenterPending: Boolean = false,
    val handStatus: String = "",
    val headFresh: Boolean = false,
    val cameraFrameDivisor: Int = 1,
    val rateLimitedFrames: Long = 0L,
    val cameraCopyPermille: Int = 1000,
    val calibrationSource: String = "none",
    val calibrationVerified: Boolean = false,
)
