/*
 * Drives the glasses over USB: a background thread reads packets from the sensor endpoint, and the
 * send method serves display and brightness requests through vendor control transfers. The
 * companion's open finds and claims the sensor interface, builds the link and starts the daemon
 * worker running run. The worker parses samples, reports brightness changes and, while tracking is
 * on, fuses them into poses for the Listener. The running flag and controlLock are shared by send,
 * the worker and close, so close makes later transfers fail and waits briefly for the worker
 * before it releases the device.
 */
package com.taldevik.launcher.glasses

import android.annotation.SuppressLint
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log

@SuppressLint("MissingPermission")
class RokidLink private constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val endpoint: UsbEndpoint,
    private val listener: Listener,
) : GlassesLink {

    /**
     * Callbacks from the link; onReady, onLost, onPose and stream brightness values come on the
     * worker thread, while send's replies come on the caller's thread.
     */
    interface Listener {
        fun onReady()
        fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long)
        fun onValue(message: Int, value: Int)
        fun onLost()
    }

    /**
     * Set true when the worker starts and false when it ends, whatever the reason.
     */
    @Volatile
    override var ready = false
        private set

    /**
     * Written by send for MSG_IMU and read by the worker on each sample.
     */
    @Volatile
    private var tracking = false

    private lateinit var worker: Thread

    @Volatile
    private var running = true

    private val controlLock = Any()

    override val hasImu: Boolean = true

    /**
     * Returns whether the message was handled and its transfer succeeded; values are unsigned
     * first payload bytes, and an empty payload gives -1, which fails every range check.
     */
    override fun send(msgId: Int, payload: ByteArray): Boolean {
        if (!running) return false
        val value = payload.firstOrNull()?.toInt()?.and(0xff) ?: -1
        return when (msgId) {
            // Read the current display mode
            VitureProtocol.MSG_GET_DISPLAY -> display()?.let { listener.onValue(msgId, it) } != null
            // Set the display mode and report the new mode back
            VitureProtocol.MSG_DISPLAY ->
                (value in RokidModel.MODES &&
                    control(RokidModel.REQUEST_SET_DISPLAY, value, RokidModel.INDEX_DISPLAY))
                    .also { if (it) listener.onValue(VitureProtocol.MSG_GET_DISPLAY, value) }
            // Read the brightness and report it as a step
            VitureProtocol.MSG_GET_BRIGHTNESS ->
                read(RokidModel.REQUEST_GET_BRIGHTNESS, RokidModel.INDEX_BRIGHTNESS)
                    ?.let { listener.onValue(VitureProtocol.MSG_BRIGHTNESS, RokidModel.brightnessStep(it)) } != null
            // Set the brightness from a step
            VitureProtocol.MSG_BRIGHTNESS ->
                value in 0..RokidModel.BRIGHTNESS_STEPS &&
                    control(
                        RokidModel.REQUEST_SET_BRIGHTNESS,
                        RokidModel.brightnessRaw(value),
                        RokidModel.INDEX_BRIGHTNESS,
                    )
            // Switch head tracking off (0) or on (1)
            VitureProtocol.MSG_IMU -> (value in 0..1).also { if (it) tracking = value == 1 }
            else -> false
        }
    }

    /**
     * Returns the current display mode, or null if the read fails.
     */
    private fun display(): Int? =
        read(RokidModel.REQUEST_GET_DISPLAY, RokidModel.INDEX_DISPLAY)

    /**
     * Vendor IN request with wValue 0 and a 250 ms timeout; a failed transfer returns a negative
     * size, which is never above dataStart, so it gives null.
     */
    private fun read(request: Int, index: Int): Int? = synchronized(controlLock) {
        if (!running) return null
        val buffer = ByteArray(64)
        val size = connection.controlTransfer(
            UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_IN,
            request,
            0,
            index,
            buffer,
            buffer.size,
            250,
        )
        // The display reply carries its value at offset 1, while the brightness reply carries it
        // at offset 0.
        val dataStart = if (request == RokidModel.REQUEST_GET_DISPLAY) 1 else 0
        if (size > dataStart) buffer[dataStart].toInt().and(0xff) else null
    }

    /**
     * Sends one payload byte of 1 with the setting in wValue; any non-negative result counts as
     * success.
     */
    private fun control(request: Int, value: Int, index: Int): Boolean = synchronized(controlLock) {
        running && connection.controlTransfer(
            UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT,
            request,
            value,
            index,
            byteArrayOf(1),
            1,
            250,
        ) >= 0
    }

    /**
     * Worker loop; returns only when close clears running or an exception ends the stream, and
     * either way finally clears ready.
     */
    private fun run() {
        val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
        val parser = RokidProtocol.Parser()
        var fusion = ImuFusion()
        var lastSampleMs = SystemClock.elapsedRealtime()
        var wasTracking = false
        try {
            ready = true
            listener.onReady()
            // Starts at -1 so the first brightness seen in the stream is always reported.
            var brightness = -1
            while (running) {
                val count = connection.bulkTransfer(endpoint, buffer, buffer.size, 250)
                val now = SystemClock.elapsedRealtime()
                val sample = if (count > 0) parser.parse(buffer, count) else null
                if (sample == null) {
                    // A timeout or an unparsed packet is tolerated for up to 3 seconds since the
                    // last good sample; after that the IllegalStateException ends the loop and
                    // onLost is called.
                    check(now - lastSampleMs <= 3000L) { "Rokid IMU stream stalled" }
                    continue
                }
                lastSampleMs = now
                val level = sample.brightness
                if (level != null && level != brightness) {
                    brightness = level
                    listener.onValue(VitureProtocol.MSG_BRIGHTNESS, RokidModel.brightnessStep(brightness))
                }
                // Read once so the edge check and the skip below see the same value.
                val tracking = this.tracking
                // Start from a fresh fusion state each time tracking is switched on
                if (tracking && !wasTracking) fusion = ImuFusion()
                wasTracking = tracking
                if (!tracking) continue
                // Fusion may hold back a pose, for example on the first sample after a reset.
                val pose = fusion.update(sample.timeNs, sample.accel, sample.gyro) ?: continue
                // Checked again, so no pose goes out after close or after tracking was switched
                // off while fusing.
                if (running && this.tracking) {
                    listener.onPose(
                        buffer.copyOf(count),
                        pose,
                        SystemClock.elapsedRealtimeNanos(),
                    )
                }
            }
        } catch (e: Exception) {
            // Once close has cleared running, the errors caused by closing are not logged and
            // onLost is not sent.
            if (running) Log.w(TAG, "Rokid stream failed", e)
        } finally {
            ready = false
            if (running) listener.onLost()
        }
    }

    /**
     * Clearing running under controlLock waits for any in-flight read or control to finish, and
     * only the first call continues past it.
     */
    override fun close() {
        synchronized(controlLock) {
            if (!running) return
            running = false
        }
        // A close called from a listener callback on the worker thread must not join its own
        // thread.
        if (Thread.currentThread() != worker) worker.join(500)
        runCatching { connection.releaseInterface(usbInterface) }
        connection.close()
    }

    companion object {
        private const val TAG = "RokidLink"

        /**
         * Returns null when no sensor endpoint exists, the device cannot be opened, or the
         * interface cannot be claimed; in that case the connection is closed.
         */
        fun open(usb: UsbManager, device: UsbDevice, listener: Listener): RokidLink? {
            val (iface, endpoint) = sensorEndpoint(device) ?: return null
            val connection = usb.openDevice(device) ?: return null
            if (!connection.claimInterface(iface, true)) {
                connection.close()
                return null
            }
            return RokidLink(connection, iface, endpoint, listener).also { link ->
                link.worker = Thread({ link.run() }, "rokid-imu")
                    .apply { isDaemon = true }
                    .also(Thread::start)
            }
        }

        /**
         * Picks the first HID interface that has an interrupt IN endpoint, scanning interfaces and
         * endpoints in index order.
         */
        internal fun sensorEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
            for (i in 0 until device.interfaceCount) {
                val candidate = device.getInterface(i)
                if (candidate.interfaceClass != UsbConstants.USB_CLASS_HID) continue
                for (j in 0 until candidate.endpointCount) {
                    val endpoint = candidate.getEndpoint(j)
                    if (endpoint.direction == UsbConstants.USB_DIR_IN &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT
                    ) return candidate to endpoint
                }
            }
            return null
        }
    }
}
