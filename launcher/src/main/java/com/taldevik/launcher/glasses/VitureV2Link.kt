/*
 * Manages a USB link to a pair of glasses: it sends pose-stream and property-read commands and
 * turns replies into pose, tracking and value callbacks. A daemon worker thread owns the
 * Transport. It writes one queued command per loop, reads for up to 100 ms, and passes each frame
 * to receive. send (caller threads), receive and close share state under stateLock. close stops
 * the loop, and the worker's finally block then stops the stream and closes the transport.
 * AndroidTransport keeps one input request and at most one output request in flight on a claimed
 * interface, and open picks exactly one matching interface.
 */
package com.taldevik.launcher.glasses

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque

class VitureV2Link(
    private val transport: Transport,
    private val listener: Listener
) : GlassesLink {
    /**
     * timeNs is the System.nanoTime reading taken when the transport completed the read.
     */
    data class Received(val bytes: ByteArray, val timeNs: Long)

    /**
     * receive calls these on the worker thread while it holds stateLock. onLost runs on the worker
     * without the lock. send can also call onTracking(false) on the caller's thread.
     */
    interface Listener {
        fun onReady()
        fun onPose(raw: ByteArray, q: FloatArray, timeNs: Long)
        fun onLost()
        fun onTracking(active: Boolean)
        fun onValue(msgId: Int, value: Int)
    }

    /**
     * read returns null when nothing arrives in time. write may return false or throw, and the
     * worker treats both as a lost link.
     */
    interface Transport {
        fun write(packet: ByteArray): Boolean
        fun read(timeoutMs: Long): Received?
        fun close()
    }

    /**
     * Becomes true only when the first accepted pose arrives, so send refuses everything until
     * then.
     */
    @Volatile override var ready = false
        private set
    @Volatile var trackingActive = false
        private set
    override val hasImu: Boolean get() = ready
    /**
     * Counts frames that fail to parse and pose frames that fail to decode. Poses dropped by the
     * stream or tick checks are not counted.
     */
    override val badFrames: Long get() = bad.get()

    /**
     * stream is non-null only for pose on/off commands, and the worker applies it to streamOn
     * after the write succeeds.
     */
    private data class Command(val packet: ByteArray, val stream: Boolean? = null)

    /**
     * With capacity 16, offer fails once 16 commands are pending, and send then returns false.
     */
    private val commands = ArrayBlockingQueue<Command>(16)
    private val stateLock = Any()
    private val bad = AtomicLong()
    @Volatile private var running = true
    /**
     * wanted is what callers requested. streamOn is what the worker has actually written, except
     * that disabling clears it at once.
     */
    @Volatile private var wanted = true
    @Volatile private var streamOn = false
    private var poseNotBefore = 0L
    private var lastTick: Long? = null
    private var lastPoseAt = 0L
    /**
     * Declared last so every field above is initialized before the thread starts running run.
     */
    private val worker = Thread(::run, "viture-v2").apply { isDaemon = true; start() }

    override fun send(msgId: Int, payload: ByteArray): Boolean {
        synchronized(stateLock) {
            if (!running || !ready) return false
            if (msgId == VitureProtocol.MSG_IMU) {
                // Only a single byte of 0 or 1 is accepted.
                if (payload.size != 1 || payload[0] !in 0..1) return false
                val enabled = payload[0] == 1.toByte()
                if (wanted == enabled) return true
                val command = Command(VitureV2Protocol.imuControl(if (enabled) 1 else 0), enabled)
                // wanted changes only after the command is queued, so a full queue leaves the
                // state untouched.
                if (!commands.offer(command)) return false
                wanted = enabled
                // Disabling takes effect at once, so frames already in flight are dropped and the
                // pose timeout stops. Enabling waits for the worker to write the command.
                if (!enabled) { streamOn = false; tracking(false) }
                return true
            }
            if (msgId == VitureProtocol.MSG_GET_IMU) return true
            if (msgId == VitureProtocol.MSG_IMU_RATE) return false
            // Device property queried for each supported read request
            val property = when (msgId) {
                VitureProtocol.MSG_GET_BRIGHTNESS -> 12578
                VitureProtocol.MSG_GET_DISPLAY -> 12609
                VitureProtocol.MSG_GET_VOLUME -> 12801
                else -> return false
            }
            // Read requests must carry an empty payload. The reply comes back later through
            // onValue.
            return payload.isEmpty() && commands.offer(Command(VitureV2Protocol.packet(property)))
        }
    }

    private fun tracking(active: Boolean) {
        if (trackingActive != active) {
            trackingActive = active
            listener.onTracking(active)
        }
    }

    private fun run() {
        try {
            // The initial enable is written directly rather than queued, before any command is
            // processed.
            if (!transport.write(VitureV2Protocol.imuControl(1))) throw IOException("Could not start pose stream")
            // Frames stamped earlier than this are ignored, so stale input from before the stream
            // started is discarded.
            poseNotBefore = System.nanoTime()
            streamOn = true
            // Starts the 3 s pose timeout clock from the moment the stream is enabled.
            lastPoseAt = System.nanoTime()
            while (running) {
                commands.poll()?.let {
                    if (!transport.write(it.packet)) throw IOException("USB command failed")
                    val now = System.nanoTime()
                    synchronized(stateLock) {
                        // After a successful on/off write, lastTick is reset so the first pose
                        // after a restart is accepted whatever its tick.
                        it.stream?.let {
                            streamOn = it
                            lastTick = null
                            poseNotBefore = now
                            lastPoseAt = System.nanoTime()
                        }
                    }
                }
                transport.read(100)?.let(::receive)
                // Three seconds without an accepted pose while the stream is on ends the link as
                // lost.
                if (streamOn && System.nanoTime() - lastPoseAt > POSE_TIMEOUT_NS) throw IOException("No fresh valid pose samples")
            }
        } catch (error: Exception) {
            // Only an unexpected failure reports onLost. After close, running is already false and
            // nothing is reported.
            if (running) { ready = false; tracking(false); Log.w(TAG, "V2 connection lost: ${error.message}"); listener.onLost() }
        } finally {
            running = false; ready = false; tracking(false)
            // A best-effort stop: runCatching swallows any exception from the write so the
            // transport still closes.
            runCatching { transport.write(VitureV2Protocol.imuControl(0)) }
            transport.close()
        }
    }

    private fun receive(received: Received) {
        synchronized(stateLock) {
            if (!running) return
            val frame = VitureV2Protocol.parse(received.bytes) ?: run { bad.incrementAndGet(); return }
            if (frame.msgId == 29448) {
                val imu = VitureV2Protocol.pose(frame) ?: run { bad.incrementAndGet(); return }
                // These frames are dropped silently and not counted in badFrames.
                if (!streamOn || !wanted || received.timeNs < poseNotBefore) return
                // The tick difference is taken modulo 2^32, so wraparound still counts as forward.
                // For example, last 0xFFFFFFF0 and new 0x10 give delta 0x20, which is accepted. A
                // repeated tick (delta 0) or an older one (delta ≥ 2^31) is dropped.
                lastTick?.let { val delta = (imu.deviceTick - it) and 0xffff_ffffL; if (delta == 0L || delta >= 0x8000_0000L) return }
                lastTick = imu.deviceTick
                lastPoseAt = System.nanoTime()
                // onReady fires only on the first accepted pose.
                val wasReady = ready
                ready = true
                tracking(true)
                if (!wasReady) listener.onReady()
                val q = imu.quaternion
                // Reorders and negates components: [a, b, c, d] becomes [-c, -a, b, d].
                val sdk = floatArrayOf(-q[2], -q[0], q[1], q[3])
                if (running && wanted && streamOn) listener.onPose(received.bytes, sdk, received.timeNs)
                return
            }
            VitureV2Protocol.reply(frame, 769)?.let {
                // Throwing here propagates through receive into run's catch, which reports the
                // link as lost.
                if (!it.success) throw IOException("Pose stream rejected with status ${it.status}")
            }
            // Each listed property reply is forwarded under the paired message id when it
            // succeeded and has exactly a one-byte body, read unsigned (byte -1 gives 255).
            for ((property, msg) in listOf(
                12578 to 5,
                12801 to 50,
                12609 to 7
            )) {
                VitureV2Protocol.reply(frame, property)?.takeIf { it.success && it.body.size == 1 }
                    ?.let { listener.onValue(msg, it.body[0].toInt() and 0xff) }
            }
        }
    }

    override fun close() {
        // Clearing running under the lock stops receive from delivering further callbacks, and
        // queued commands are discarded.
        synchronized(stateLock) { running = false; ready = false; wanted = false; commands.clear() }
        // Skips the join on the worker thread itself, such as from a listener callback, where
        // waiting on itself would block. Otherwise it waits up to 1.5 s for the cleanup.
        if (Thread.currentThread() !== worker) worker.join(1500)
    }

    private class AndroidTransport(
        private val connection: UsbDeviceConnection,
        private val intf: UsbInterface,
        input: UsbEndpoint,
        output: UsbEndpoint
    ) : Transport {
        private val inputRequest = UsbRequest()
        private val outputRequest = UsbRequest()
        private val inputBuffer = ByteBuffer.allocateDirect(64)
        private var outputBuffer: ByteBuffer? = null
        private var outputPending = false
        /**
         * Holds input that completes while write is waiting on its output, so read can return it
         * later.
         */
        private val received = ArrayDeque<Received>()

        init {
            try {
                if (!(inputRequest.initialize(connection, input) && outputRequest.initialize(connection, output))) throw IOException("USB request initialization failed")
                queueInput()
            } catch (error: Exception) {
                // Both requests are closed on failure and the error is rethrown, so open releases
                // the interface.
                inputRequest.close(); outputRequest.close(); throw error
            }
        }

        private fun queueInput() {
            inputBuffer.clear()
            if (!inputRequest.queue(inputBuffer)) throw IOException("USB input queue failed")
        }

        private fun await(timeoutMs: Long) {
            // A timeout just returns with nothing done. A null result is treated as a disconnect.
            val request = try { connection.requestWait(timeoutMs) } catch (e: TimeoutException) { return }
            if (request == null) throw IOException("USB device disconnected")
            when (request) {
                outputRequest -> outputPending = false
                inputRequest -> {
                    // After completion, the buffer position is the number of bytes received.
                    val count = inputBuffer.position()
                    if (count > 0) {
                        val bytes = ByteArray(count)
                        inputBuffer.flip(); inputBuffer.get(bytes)
                        // The connection fails rather than grow past 512 unread packets.
                        if (received.size >= 512) throw IOException("USB input backlog overflow")
                        received.addLast(Received(bytes, System.nanoTime()))
                    }
                    // The input request is re-queued after every completion, even an empty one, so
                    // one read is always pending.
                    queueInput()
                }
            }
        }

        override fun write(packet: ByteArray): Boolean {
            // Only one output may be outstanding at a time.
            if (outputPending) throw IOException("Previous USB output has not completed")
            val buffer = ByteBuffer.allocateDirect(packet.size).apply { put(packet); flip() }
            outputBuffer = buffer; outputPending = outputRequest.queue(buffer)
            if (!outputPending) return false
            // Waits up to 250 ms in 25 ms slices. Any input arriving meanwhile is buffered in
            // received.
            val deadline = System.nanoTime() + 250_000_000L
            while (outputPending && System.nanoTime() < deadline) await(25)
            if (outputPending) { outputRequest.cancel(); throw IOException("USB output timed out") }
            // Succeeds only if the buffer position reached the full packet length.
            return buffer.position() == packet.size
        }

        override fun read(timeoutMs: Long): Received? {
            // Blocks only when nothing is already buffered.
            if (received.isEmpty()) await(timeoutMs)
            return received.removeFirstOrNull()
        }

        override fun close() {
            // Requests are cancelled before the interface and connection are released, and closed
            // last.
            inputRequest.cancel(); if (outputPending) outputRequest.cancel()
            connection.releaseInterface(intf); connection.close()
            inputRequest.close(); outputRequest.close(); outputBuffer = null
        }
    }

    companion object {
        private const val TAG = "VitureV2Link"
        const val PRODUCT_ID = 0x1301
        private const val POSE_TIMEOUT_NS = 3_000_000_000L
        fun open(usb: UsbManager, device: UsbDevice, listener: Listener): VitureV2Link? {
            if (device.vendorId != 13770 || device.productId != PRODUCT_ID) return null
            val configs = (0 until device.interfaceCount).map(device::getInterface).filter {
                // Interface class 3 is the USB HID class. Only alternate setting 0 with exactly
                // two endpoints qualifies.
                it.interfaceClass == 3 && it.alternateSetting == 0 && it.endpointCount == 2
            }.mapNotNull {
                val endpoints = (0 until it.endpointCount).map(it::getEndpoint)
                // Requires exactly one 64-byte interrupt IN endpoint, matching the 64-byte
                // inputBuffer.
                val input = endpoints.singleOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.maxPacketSize == 64 }
                val output = endpoints.singleOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.maxPacketSize == 64 }
                if (input != null && output != null) Triple(it, input, output) else null
            }
            // Returns null when no interface matches or more than one does.
            val selected = configs.singleOrNull() ?: return null
            val connection = usb.openDevice(device) ?: return null
            // force = true lets the claim detach any kernel driver bound to the interface.
            if (!connection.claimInterface(selected.first, true)) { connection.close(); return null }
            return try { VitureV2Link(AndroidTransport(connection, selected.first, selected.second, selected.third), listener) }
            catch (error: Exception) { connection.releaseInterface(selected.first); connection.close(); Log.w(TAG, "Could not initialize USB requests", error); null }
        }
    }
}
