/*
 * The order of the branches decides the reason: disconnection comes before any status, and a stale
 * head reports LOST even while a recenter is pending or needed.
 */
package com.taldevik.launcher.glasses

/** Why an active spatial session is currently unavailable, if it is. */
internal enum class TrackingRecovery {
    DISCONNECTED,
    LOST,
    RECENTER,
    STABILIZING;

    companion object {
        fun forSession(
            active: Boolean,
            connected: Boolean,
            status: SpatialTrackingStatus,
        ): TrackingRecovery? = when {
            !active -> null
            !connected -> DISCONNECTED
            status.trackingValid -> null
            !status.headFresh -> LOST
            status.recenterPending -> STABILIZING
            status.needsRecenter -> RECENTER
            else -> LOST
        }
    }
}
