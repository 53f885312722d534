/*
 * Ties a hand frame's capture time to its connection and tracking frame. headPose returns the
 * session pose at capture time only when the camera is synchronized, the time is positive, the age
 * is within 0..MAX_AGE_NS and the tracking frame is still current; otherwise it returns null.
 */
package com.taldevik.launcher.glasses

data class HandObservation(
    val timeNs: Long,
    val connection: Long,
    val trackingFrame: Long,
) {
    fun headPose(
        session: SpatialSession,
        cameraSynchronized: Boolean,
        now: Long? = null,
    ): SpatialPose? = synchronized(session) {
        // A given now fixes the clock, and the same value is used for both the age check and the
        // tracking-frame check.
        val currentTime = now ?: System.nanoTime()
        (currentTime - timeNs)
            .takeIf { cameraSynchronized && timeNs > 0L && it in 0L..MAX_AGE_NS }
            ?.takeIf {
                session.isCurrentTrackingFrame(
                    connection = connection,
                    frame = trackingFrame,
                ) { currentTime }
            }
            ?.let { session.poseAt(timeNs, connection) }
    }

    companion object {
        /**
         * 200 ms in nanoseconds.
         */
        const val MAX_AGE_NS = 200_000_000L
    }
}
