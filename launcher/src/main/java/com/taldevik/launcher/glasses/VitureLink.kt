package com.taldevik.launcher.glasses

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Talks to plugged-in VITURE glasses over USB: an MCU command interface plus an optional IMU
 * interface. Frames from the IMU endpoint with magic 0xFC go to [Listener.onImu], everything
 * else to [Listener.onFrame].
 */
class VitureLink private constructor(
    private val connection: UsbDeviceConnection,
    private val mcu: UsbInterface,
    private val mcuOut: UsbEndpoint,
    private val mcuIn: UsbEndpoint?,
    private val imu: UsbInterface?,
    private val imuIn: UsbEndpoint?,
    private val listener: Listener,
) : GlassesLink {

    interface Listener {
        fun onFrame(frame: VitureProtocol.Frame)
        fun onImu(payload: ByteArray, timeNs: Long)
        fun onLost()
    }

    override val hasImu: Boolean get() = imuIn != null

    @Volatile private var running = true
    private val writeLock = Any()
    private var lastSendAt = 0L
    private val readers = mutableListOf<Thread>()

    private val bad = AtomicLong()
    override val badFrames: Long get() = bad.get()

    private fun startReaders() {
        // The MCU reader only starts when the MCU interface has an IN endpoint; without one,
        // replies are never read.
        mcuIn?.let { ep -> readers += reader("viture-mcu", ep) { buf, len -> onPacket(buf, len, imuEp = false) } }
        imuIn?.let { ep -> readers += reader("viture-imu", ep) { buf, len -> onPacket(buf, len, imuEp = true) } }
    }

    private fun onPacket(buf: ByteArray, len: Int, imuEp: Boolean) {
        val frame = VitureProtocol.parse(buf, len) ?: return
        if (!frame.crcOk) {
            // Logged once on the first bad checksum only; later drops just raise the counter.
            if (bad.incrementAndGet() == 1L) android.util.Log.w(TAG, "dropping frames with a bad checksum")
            return
        }
        // Magic 0xFC counts as IMU data only on the IMU endpoint; the same magic on the MCU
        // endpoint goes to onFrame.
        if (imuEp && frame.magic == 252) {
            // Timestamped on arrival, so the time includes USB and scheduling delay.
            listener.onImu(frame.payload, SystemClock.elapsedRealtimeNanos())
        } else {
            listener.onFrame(frame)
        }
    }

    private fun reader(name: String, ep: UsbEndpoint, onPacket: (ByteArray, Int) -> Unit): Thread {
        val t = Thread({
            val buf = ByteArray(64)
            var fastFails = 0
            while (running) {
                val startedAt = SystemClock.uptimeMillis()
                val n = connection.bulkTransfer(ep, buf, buf.size, READ_TIMEOUT_MS)
                // close() clears running while a transfer may still be blocked for up to
                // READ_TIMEOUT_MS; leave without handling that last result.
                if (!running) break
                // A fast negative return means the device is gone (or being reclaimed); that would
                // burn through reads in milliseconds of wall time. Pause briefly after each one and
                // give a single "lost" notice once too many have piled up.
                if (n > 0) {
                    fastFails = 0
                    runCatching { onPacket(buf, n) }.onFailure { android.util.Log.w(TAG, "$name packet", it) }
                } else if (n < 0 && SystemClock.uptimeMillis() - startedAt < 50) {
                    fastFails++
                    SystemClock.sleep(2)
                    // 50 fast failures with a 2 ms pause each declares the link lost after roughly
                    // 100 ms.
                    if (fastFails >= LOST_AFTER) {
                        android.util.Log.w(TAG, "$name: reads keep failing, link lost")
                        // Skipped when close() has already begun, so a closing link never reports
                        // itself lost.
                        if (running) listener.onLost()
                        break
                    }
                }
            }
        }, name)
        t.isDaemon = true
        t.priority = Thread.MAX_PRIORITY
        t.start()
        return t
    }

    /** Sends one MCU command and logs the result. */
    override fun send(msgId: Int, payload: ByteArray): Boolean {
        val packet = VitureProtocol.packet(msgId, payload)
        // Holding writeLock across the sleep keeps concurrent senders spaced out and serialises
        // them with close().
        val sent = synchronized(writeLock) {
            if (!running) return false
            // Keep at least COMMAND_GAP_MS between two commands.
            val wait = COMMAND_GAP_MS - (SystemClock.uptimeMillis() - lastSendAt)
            if (wait > 0) SystemClock.sleep(wait)
            val n = connection.bulkTransfer(mcuOut, packet, packet.size, WRITE_TIMEOUT_MS)
            // Stamped after the transfer, so the gap counts from when the previous write finished.
            lastSendAt = SystemClock.uptimeMillis()
            n
        }
        val body = payload.joinToString("") { "%02X".format(it) }
        android.util.Log.i(TAG, "send 0x%04X [%s] -> %d".format(msgId, body, sent))
        // A short or failed write returns false; the result is still logged.
        return sent == packet.size
    }

    override fun close() {
        // Taken under writeLock so no send is mid-transfer when the interfaces are released.
        synchronized(writeLock) { running = false }
        for (t in readers) {
            // A reader can be the thread that declared the device lost and closes us from inside
            // its own callback; joining itself would only wait out the timeout.
            if (t !== Thread.currentThread()) runCatching { t.join(400) }
        }
        // Release the claimed interfaces before closing the connection.
        runCatching { connection.releaseInterface(mcu) }
        imu?.let { runCatching { connection.releaseInterface(it) } }
        runCatching { connection.close() }
    }

    companion object {
        private const val TAG = "VitureLink"
        private const val READ_TIMEOUT_MS = 100
        private const val WRITE_TIMEOUT_MS = 250
        /** Consecutive fast read failures before the device is declared gone. */
        private const val LOST_AFTER = 50
        /** Minimum gap between two commands sent to the MCU. */
        const val COMMAND_GAP_MS = 60L

        /**
         * Opens the glasses. Returns null when no HID interface has an interrupt OUT endpoint,
         * the device cannot be opened or the control interface cannot be claimed.
         */
        fun open(usb: UsbManager, device: UsbDevice, listener: Listener): VitureLink? {
            // Take the HID interfaces sorted by id; the control (MCU) interface is the last one
            // with an interrupt OUT endpoint.
            val hidIfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
                .filter { it.interfaceClass == UsbConstants.USB_CLASS_HID }
                .sortedBy { it.id }
            for (iface in hidIfaces) {
                val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                android.util.Log.i(TAG, "iface ${iface.id} eps ${eps.joinToString { "0x%02X".format(it.address) }}")
            }
            // Returns null before opening the device if no HID interface has an interrupt OUT
            // endpoint.
            val mcu = hidIfaces.lastOrNull { out(it) != null } ?: return null
            // First other candidate with IN — the IMU interface — if it exists.
            val imu = hidIfaces.firstOrNull {
                it.id != mcu.id && inEp(it) != null
            }
            val conn = usb.openDevice(device) ?: return null
            if (!conn.claimInterface(mcu, true)) { conn.close(); return null }
            // Cannot be null: mcu was chosen for having an OUT endpoint.
            val mcuOutEp = out(mcu)!!
            val mcuInEp = inEp(mcu)
            // Failing to claim the IMU interface is not fatal; the link opens without IMU and
            // hasImu is false.
            val claimedImu = imu != null && conn.claimInterface(imu, true)
            val imuInEp = if (claimedImu) inEp(imu!!) else null
            return VitureLink(conn, mcu, mcuOutEp, mcuInEp, if (claimedImu) imu else null, imuInEp, listener)
                .also { it.startReaders() }
        }

        private fun out(i: UsbInterface) = (0 until i.endpointCount).map { i.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_INT }

        private fun inEp(i: UsbInterface) = (0 until i.endpointCount).map { i.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_INT }
    }
}
