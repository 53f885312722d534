package com.taldevik.launcher.glasses

import com.taldevik.launcher.gpu.HeadPose

/**
 * Thread-safe current-pose holder for the launcher menu.
 *
 * Pose updates may arrive on any thread; rendering snapshots return defensive copies of the last
 * good frame. A pose older than [MAX_AGE_NS] is not used, and the last frame is returned marked
 * invalid instead.
 */
class GlassesMenuPose(
    private val spatialEnabled: () -> Boolean = { SpatialTracking.enabled },
    private val spatialView: (Long) -> SpatialPose? = {
        synchronized(SpatialTracking.session) {
            // The session lock is held across the validity check and the view read so both see the
            // same state.
            if (!SpatialTracking.session.valid(it)) null
            else SpatialTracking.session.view(true)
        }
    },
    private val recenterSpatial: () -> Unit = { SpatialTracking.recenter(true) },
) : Glasses.PoseSink {

    data class Frame(
        val rotation: FloatArray,
        val position: FloatArray,
        val valid: Boolean,
        val spatial: Boolean,
    )

    private var latest: FloatArray? = null
    private var latestTime = 0L
    private var positional = false
    private var reference: HeadPose.Reference? = null
    private var tracking = true
    private var safe = identity()

    @Synchronized
    fun configure(settings: GlassesSettings) {
        // Switching head tracking on or off discards the reference and last good frame, so a stale
        // pose is never shown.
        if (tracking != settings.headTracking) {
            reference = null
            safe = identity()
        }
        tracking = settings.headTracking
        positional = settings.positionalTracking
    }

    @Synchronized
    override fun onPose(x: Float, y: Float, z: Float, w: Float, timeNs: Long) {
        // Ignore a malformed quaternion before it reaches the head-pose matrix.
        val norm2 = x * x + y * y + z * z + w * w
        // Norm squared must lie in 0.25..2.25, i.e. quaternion length 0.5..1.5; timestamps must
        // strictly increase, so duplicates and out-of-order samples are dropped.
        if (
            !norm2.isFinite() ||
                norm2 !in 0.25f..2.25f ||
                timeNs <= latestTime
        ) return
        val candidate = HeadPose.fromGlasses(x, y, z, w)
        // The non-local return leaves latest untouched if the matrix holds any NaN or infinity.
        candidate.forEach { if (!it.isFinite()) return }
        latest = candidate
        latestTime = timeNs
    }

    @Synchronized
    fun snapshot(now: Long = System.nanoTime()): Frame {
        // With tracking off the menu is fixed; identity is returned even though valid is false.
        if (!tracking) return identity()
        if (positional && spatialEnabled()) {
            val view = spatialView(now)
            val rotation = view?.rotation?.normalized()
            if (view != null && view.position.finite() && rotation != null) {
                safe = Frame(rotation.matrix(), view.position.array(), valid = true, spatial = true)
                return copy(safe)
            }
            // Do not mix rotation-only IMU with a fabricated absolute origin; the last spatial
            // frame is returned marked invalid instead.
            return copy(safe).copy(valid = false, spatial = true)
        }
        val sample = latest ?: return copy(safe).copy(valid = false, spatial = false)
        // Stale or clock-skewed samples are rejected: with MAX_AGE_NS at 100 ms, a pose stamped
        // 150 ms ago (or stamped in the future, giving a negative age) yields the last good frame
        // marked invalid.
        if (latestTime <= 0L || now - latestTime !in 0L..MAX_AGE_NS) {
            return copy(safe).copy(valid = false, spatial = false)
        }
        // The first valid sample after a reset, toggle or recenter becomes the reference, so the
        // view starts facing forward.
        val active = reference ?: HeadPose.recenter(sample, true).also { reference = it }
        safe = Frame(HeadPose.relative(active, sample), FloatArray(3), valid = true, spatial = false)
        return copy(safe)
    }

    @Synchronized
    fun recenter() {
        if (positional && spatialEnabled()) recenterSpatial() else reference = null
    }

    @Synchronized
    fun reset() {
        reference = null
        latest = null
        latestTime = 0L
        safe = identity()
    }

    // Arrays are copied so callers can never mutate safe.
    private fun copy(frame: Frame): Frame =
        frame.copy(rotation = frame.rotation.copyOf(), position = frame.position.copyOf())

    private fun identity() =
        Frame(HeadPose.IDENTITY.copyOf(), FloatArray(3), valid = false, spatial = false)

    companion object {
        const val MAX_AGE_NS = 100_000_000L
    }
}
