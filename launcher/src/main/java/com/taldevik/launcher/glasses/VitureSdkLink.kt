/*
 * Bridges USB-attached glasses to the official SDK through native calls keyed by a session token:
 * launcher protocol messages become SDK commands, and values and poses come back through a
 * Listener. The companion open() opens the USB connection and the SDK session before constructing
 * the link. Constructing the link starts a daemon thread running poll(). send() and poll() run
 * their SDK calls under one lock, so they never interleave. poll() drains state events, reads a
 * spatial or plain pose, and converts it outside the lock. close() clears running under that lock,
 * releases the session and connection, then joins the worker.
 */
package com.taldevik.launcher.glasses

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import java.io.File

/** Owns the official SDK session and polls it for state events and poses. */
internal class VitureSdkLink private constructor(
    private val connection: UsbDeviceConnection,
    private val token: Long,
    private val listener: Listener,
    family: VitureProtocol.Family?,
    private val spatial: Boolean,
) : GlassesLink {
    /**
     * Callbacks run on the worker thread from poll(), or on the caller's thread from send();
     * onSpatial has an empty default body, so implementers may skip it.
     */
    interface Listener {
        /** Value reported by the glasses for the given message id. */
        fun onValue(msgId: Int, value: Int)

        /** Normalized rotation in launcher axes (x, y, z, w). */
        fun onPose(q: FloatArray, timeNs: Long)

        /** Carina spatial pose; [valid] is true when the SDK reports status 0. */
        fun onSpatial(pose: FloatArray, timeNs: Long, valid: Boolean) {
        }
        /**
         * Called from the worker after ten qualifying USB errors; the worker returns right after,
         * so no further poses arrive.
         */
        fun onLost()
    }

    /**
     * Guards send(), poll()'s SDK section and close()'s teardown, so neither send() nor poll() can
     * reach a token that close() has already released.
     */
    private val lock = Any()
    /**
     * Cleared only by close(); volatile so the worker loop sees it without taking the lock.
     */
    @Volatile private var running = true
    /**
     * Set true only when nativeTracking returns 0; poll() reads a pose only while it is set, and
     * sleeps 4 ms instead of 25 ms.
     */
    @Volatile private var tracking = false
    override val hasImu: Boolean = true

    override val ready: Boolean get() = running

    internal val firmware: String? = VitureSdk.nativeFirmware(token)

    private val isCarina = VitureSdk.nativeType(token) == VitureSdk.CARINA

    /**
     * Null for non-Carina devices, and also when the serial hash is not 32 bytes with at least one
     * non-zero byte.
     */
    internal val spatialIdentity = if (isCarina) {
        VitureSpatialIdentity.fromSerialHash(VitureSdk.nativeSerialHash(token))
    } else {
        null
    }

    /**
     * Fixed for the session; it selects the axis remap that VitureSdkPose.toGlasses applies in
     * poll().
     */
    private val openGlAxes =
        VitureSdkPose.usesOpenGlAxes(VitureSdk.nativeType(token) == VitureSdk.CARINA, family)

    /**
     * Declared after every initialized field, so those values exist before poll() starts; moving
     * it up would let the thread read unset fields.
     */
    private val worker = Thread(::poll, "viture-sdk-pose").apply { isDaemon = true; start() }

    internal val sdkToken: Long get() = token
    internal val spatialEnabled: Boolean get() = spatial

    /**
     * Returns null once closed or when the session was opened without spatial mode.
     */
    internal fun spatialDiagnostics(): DoubleArray? =
        if (running && spatial) VitureSdk.nativeSpatialDiagnostics(token) else null

    internal fun isCarina(): Boolean = isCarina

    override fun send(msgId: Int, payload: ByteArray): Boolean = synchronized(lock) {
        if (!running) return false
        // The first payload byte is read as unsigned; for example, byte -56 becomes 200. An empty
        // payload means 0.
        val value = payload.firstOrNull()?.toInt()?.and(0xFF) ?: 0
        val command = when (msgId) {
            VitureProtocol.MSG_GET_DISPLAY -> VitureSdk.GET_DISPLAY
            VitureProtocol.MSG_DISPLAY -> VitureSdk.SET_DISPLAY
            VitureProtocol.MSG_GET_BRIGHTNESS -> VitureSdk.GET_BRIGHTNESS
            VitureProtocol.MSG_BRIGHTNESS -> VitureSdk.SET_BRIGHTNESS
            VitureProtocol.MSG_VOLUME -> VitureSdk.SET_VOLUME
            VitureProtocol.MSG_GET_VOLUME -> VitureSdk.GET_VOLUME
            VitureProtocol.MSG_FILM -> VitureSdk.SET_FILM
            VitureProtocol.MSG_IMU -> {
                val wanted = value != 0
                if (wanted == tracking) return true
                val rc = VitureSdk.nativeTracking(token, wanted)
                // Disabling clears the flag even when the SDK call fails, so poll() stops reading
                // poses; enabling needs rc 0.
                if (rc == 0 || !wanted) tracking = wanted
                return result("tracking", rc)
            }
            // No SDK command exists for this message; it reports whether tracking is on.
            VitureProtocol.MSG_IMU_RATE -> return tracking
            VitureProtocol.MSG_GET_IMU -> return true
            else -> return false
        }
        // For the GET commands, a non-negative rc is the value itself, which is passed to onValue
        // further down.
        val rc = VitureSdk.nativeCommand(token, command, value)
        if (rc < 0) return result("command $command", rc)
        // Command 2 reports no value of its own; read back command 1 and
        // report it as message 7.
        if (command == VitureSdk.SET_DISPLAY) {
            val neutral = VitureSdk.nativeCommand(token, VitureSdk.GET_DISPLAY, 0)
            if (neutral >= 0) listener.onValue(VitureProtocol.MSG_GET_DISPLAY, neutral)
            // Returns true even when the read-back fails.
            return true
        }
        if (command == VitureSdk.GET_DISPLAY || command == VitureSdk.GET_BRIGHTNESS || command == VitureSdk.GET_VOLUME) listener.onValue(msgId, rc)
        true
    }

    /**
     * Only 0 counts as success; a positive rc returns false without logging.
     */
    private fun result(operation: String, rc: Int): Boolean {
        if (rc < 0) Log.w("VitureSdkLink", "$operation failed: $rc")
        return rc == 0
    }

    /**
     * The buffers are allocated once and reused on every pass. The locked block yields a timestamp
     * above 0 for a pose, a negative SDK error, or 0 when there is no pose.
     */
    private fun poll() {
        val pose = FloatArray(4)
        val spatialPose = FloatArray(7)
        val spatialValid = IntArray(1)
        val state = IntArray(2)
        var usbFailures = 0
        while (running) {
            val nextPose = synchronized(lock) {
                if (!running) return@synchronized 0L
                // Handle up to six pending state events before reading the pose.
                repeat(6) {
                    if (VitureSdk.nativeNextState(token, state) != 1) return@repeat
                    when (state[0]) {
                        0 -> listener.onValue(VitureProtocol.MSG_GET_BRIGHTNESS, state[1])
                        1 -> listener.onValue(VitureProtocol.MSG_GET_VOLUME, state[1])
                        // Goes through send(), which takes the same lock again; the JVM monitor is
                        // reentrant, so this does not deadlock.
                        2 -> send(VitureProtocol.MSG_GET_DISPLAY)
                        3 -> listener.onValue(VitureProtocol.MSG_FILM, state[1])
                    }
                }
                if (running && tracking) {
                    if (spatial && isCarina) {
                        val spatialToken = VitureSdk.nativeSpatialPose(
                            token,
                            spatialPose,
                            spatialValid,
                        )
                        if (spatialToken > 0L) {
                            // SDK status 0 marks a valid pose.
                            listener.onSpatial(
                                spatialPose,
                                spatialToken,
                                spatialValid[0] == 0,
                            )
                        }
                        // Only valid poses feed the rotation; negative statuses are
                        // passed on as errors, anything else yields no pose.
                        if (spatialValid[0] == 0) {
                            // Elements 3 to 6 hold the quaternion in w, x, y, z order, which is
                            // the layout toGlasses expects.
                            spatialPose.copyInto(pose, 0, 3, 7)
                            return@synchronized spatialToken
                        } else if (spatialValid[0] < 0) {
                            // Returned as the result so that -2 or -3 reaches the USB error count
                            // below.
                            return@synchronized spatialValid[0].toLong()
                        }
                    }
                    // In spatial Carina mode, a positive status gives 0 (no pose); otherwise
                    // nativePose's timestamp or error is used.
                    if (spatial && isCarina) 0L else VitureSdk.nativePose(token, pose)
                } else {
                    0L
                }
            }
            if (nextPose > 0L) {
                usbFailures = 0
                // A quaternion that is non-finite or not roughly unit length is dropped here, and
                // the failure count has already been reset.
                VitureSdkPose.toGlasses(pose, openGlAxes)?.let { listener.onPose(it, nextPose) }
            } else if (nextPose == -2L || nextPose == -3L) {
                // Give up after ten USB errors without a successful pose in between.
                usbFailures++
                if (usbFailures >= 10) {
                    Log.w("VitureSdkLink", "closing after $usbFailures pose USB errors; last SDK result: $nextPose")
                    listener.onLost()
                    return
                }
            }
            // Sleeping outside the lock gives send() a chance to acquire it between polls.
            SystemClock.sleep(if (tracking) 4 else 25)
        }
    }

    override fun close() {
        synchronized(lock) {
            // A repeat call returns immediately, so the session and connection are released only
            // once.
            if (!running) return
            running = false
            VitureSdk.nativeClose(token)
            connection.close()
        }
        // From the worker itself, for example inside onLost, join would only wait out the full
        // timeout.
        if (Thread.currentThread() !== worker) worker.join(1_000)
    }

    companion object {
        /**
         * Opens [device] and starts an SDK session on its file descriptor.
         * Returns null when the SDK is unavailable or the session cannot start.
         */
        fun open(
            usb: UsbManager,
            device: UsbDevice,
            cacheDirectory: File,
            listener: Listener,
            family: VitureProtocol.Family? = null,
            spatial: Boolean = false,
        ): VitureSdkLink? {
            if (!VitureSdk.available) return null
            val connection = usb.openDevice(device) ?: return null
            // mkdirs and nativeOpen failures are logged and turn into token 0, which the next
            // check rejects.
            val token = runCatching {
                cacheDirectory.mkdirs()
                VitureSdk.nativeOpen(
                    device.productId,
                    connection.fileDescriptor,
                    cacheDirectory.absolutePath,
                    spatial,
                )
            }.onFailure { Log.w("VitureSdkLink", "SDK initialization failed", it) }
                .getOrDefault(0L)
            if (token <= 0L) {
                connection.close()
                return null
            }
            // If the constructor throws, for instance from a native query or from starting the
            // thread, the session and connection are released and null is returned.
            return runCatching {
                VitureSdkLink(connection, token, listener, family, spatial)
            }.onFailure {
                VitureSdk.nativeClose(token)
                connection.close()
                Log.w("VitureSdkLink", "SDK worker could not start", it)
            }.getOrNull()
        }
    }
}
