package com.taldevik.launcher.glasses

/**
 * Decides when the glasses panel should be taken over for a game and when it
 * must be restored.
 *
 * A mode change is owned either manually or by VR; only VR ownership leads to
 * a restore when it stops.
 */
class GlassesModeState(private val timeoutMs: Long) {
    /** One currently attached display. Serial-less devices fall back to PID. */
    data class Device(val productId: Int, val serial: String?)

    enum class Confirmation { NONE, WAITING, CONFIRMED, FAILED }

    private var attached = false
    private var device: Device? = null
    private var reconnectDeadline: Long? = null
    private var deadline: Long? = null
    private var vrOwned = false

    /** Whether the previous 3D state still needs to be restored. */
    var restorePending = false
        private set

    val pendingStereo get() = deadline != null
    val nextCheckAt get() = listOfNotNull(deadline, reconnectDeadline).minOrNull()

    /**
     * Cancels ownership for a replugged different device. Returns whether the
     * display identity changed.
     */
    fun updateDevice(current: Device?, now: Long): Boolean {
        // A reconnect window that has already run out drops all ownership before the new device is
        // looked at.
        reconnectDeadline?.let { if (now >= it) abandon() }
        if (current == null) {
            // Only a real detach starts the reconnect window; repeated null reports keep the first
            // deadline.
            if (attached) reconnectDeadline = now + timeoutMs
            attached = false
            return false
        }
        val pid = device?.productId
        // Serials are compared only when both sides have one, so a device that loses its serial
        // still counts as the same PID.
        val changed = pid != current.productId || device?.serial != null &&
            current.serial != null && device?.serial != current.serial
        if (changed) abandon()
        // A serial-less report never overwrites a stored device that has a serial.
        device = if (changed || current.serial != null) current else device
        attached = true
        reconnectDeadline = null
        return changed
    }

    private fun abandon() {
        deadline = null; reconnectDeadline = null; vrOwned = false; restorePending = false
    }

    fun manual() {
        vrOwned = false; restorePending = false
    }

    fun startVr() {
        vrOwned = true; restorePending = false
    }

    /** Returns true when the old 3D state needs to be restored now (if still attached). */
    fun stopVr(): Boolean {
        // Only VR ownership turns into a pending restore; after manual() this just returns
        // whatever is already pending.
        if (vrOwned) { vrOwned = false; restorePending = true }
        return restorePending
    }

    /** Starts, retries, or cancels the confirmation deadline for the sent mode. */
    fun sent(stereo: Boolean, now: Long) {
        deadline = if (stereo) now + timeoutMs else null
        // Sending a non-stereo mode is itself the restore, so nothing is left pending.
        if (!stereo) restorePending = false
    }

    /** Drops the confirmation deadline without touching VR ownership. */
    fun cancelPending() { deadline = null }

    fun observe(stereo: Boolean, now: Long): Confirmation {
        val due = deadline ?: return Confirmation.NONE
        if (stereo) {
            deadline = null
            return Confirmation.CONFIRMED
        }
        // Before the deadline a non-stereo reading is not yet a failure.
        if (now < due) return Confirmation.WAITING
        // A timeout while detached is not reported as a failure; everything is dropped instead.
        if (!attached) { abandon(); return Confirmation.NONE }
        deadline = null
        vrOwned = false
        // A failed stereo switch asks for the previous 3D state to be restored.
        restorePending = true
        return Confirmation.FAILED
    }
}
