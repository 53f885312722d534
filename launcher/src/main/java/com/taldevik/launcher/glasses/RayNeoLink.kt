/*
 * Drives a RayNeo headset over USB bulk endpoints from one daemon worker thread. open() selects
 * endpoints, claims the interface and starts run(). run() queries device info, loads that board's
 * calibration and reports ready, then loops: it applies queued calibration commands, switches the
 * IMU stream to match wantImu, reads packets and feeds sensor samples to an orientation filter and
 * an optional calibration collector before publishing poses. Callers only set atomic or volatile
 * fields, or write commands under writeLock, so filter and collector stay local to the worker;
 * close() sends IMU-off, clears running, then joins the worker briefly and releases USB.
 */
package com.taldevik.launcher.glasses

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor is private so only open() builds a link, and it always starts the worker; gt
 * picks the sensor profile and loadCalibration is asked once per board id.
 */
internal class RayNeoLink private constructor(
    private val connection: UsbDeviceConnection,
    private val endpoints: RayNeoEndpointSelection,
    private val listener: Listener,
    private val gt: Boolean,
    private val loadCalibration: (Int) -> RayNeoCalibration?,
) : GlassesLink {
    /**
     * run() makes every callback on the worker thread, so implementations must hand work to other
     * threads themselves.
     */
    interface Listener {
        fun onDeviceInfo(boardId: Int, calibrationSaved: Boolean) = Unit
        fun onReady()
        fun onCalibration(revision: Long, phase: CalibrationPhase, progress: Int) = Unit
        fun onCalibrationSaved(revision: Long, value: RayNeoCalibration?) = Unit
        fun onPose(raw: ByteArray, xyzw: FloatArray, timeNs: Long)
        fun onLost()
    }

    private val writeLock = Any()
    private val assembler = RayNeoPacketAssembler()
    /**
     * The buffer is at least 64 bytes even when the endpoint reports a smaller max packet size.
     */
    private val readBuffer = ByteArray(maxOf(endpoints.inEndpoint.maxPacketSize, 64))
    /**
     * Holds only the newest pending command: a second call before the worker polls overwrites the
     * first, so a start followed quickly by a cancel applies just the cancel.
     */
    private val calibrationCommand = AtomicReference<CalibrationCommand?>(null)
    private var calibration: RayNeoCalibration? = null
    private var failures = 0
    /**
     * The volatile fields are written by caller threads and read by the worker on each loop pass.
     */
    @Volatile private var readyState = false
    @Volatile private var wantImu = false
    @Volatile private var running = true
    /**
     * open() assigns this right after construction, before any caller can reach close().
     */
    private lateinit var worker: Thread
    override val ready: Boolean get() = readyState
    override val hasImu: Boolean = true

    // Actions handed to the worker: 1 start, 2 cancel, 3 reset.
    fun startCalibration(revision: Long) = calibrationCommand.set(CalibrationCommand(revision, 1))
    /**
     * saved is the calibration the worker reverts to, and the filter is rebuilt only when it
     * differs from the current one.
     */
    fun cancelCalibration(revision: Long, saved: RayNeoCalibration?) =
        calibrationCommand.set(CalibrationCommand(revision, 2, saved))
    fun resetCalibration(revision: Long) = calibrationCommand.set(CalibrationCommand(revision, 3))

    // 21 toggles the IMU stream; 8 forwards display modes 6 and 7 to the device.
    override fun send(msgId: Int, payload: ByteArray): Boolean {
        // Once close() has run, every send is refused.
        if (!running) return false
        return when (msgId) {
            VitureProtocol.MSG_IMU -> {
                // An empty payload or any first byte other than 1 requests IMU off; the worker
                // makes the actual stream change on its next pass.
                wantImu = payload.firstOrNull()?.toInt() == 1
                true
            }
            VitureProtocol.MSG_DISPLAY -> {
                // The first byte is masked to 0..255, and an empty payload gives null, which
                // matches neither mode, so send returns false.
                val level = payload.firstOrNull()?.toInt()?.and(0xff)
                ready && (level == RayNeoProtocol.CMD_MODE_SBS || level == RayNeoProtocol.CMD_MODE_2D) && command(level)
            }
            else -> false
        }
    }

    /**
     * Holding writeLock orders writes against close(), so no command goes out after running is
     * cleared; success means the whole packet was accepted within 250 ms.
     */
    private fun command(value: Int): Boolean = synchronized(writeLock) {
        if (!running) return false
        val packet = RayNeoProtocol.buildCommandPacket(value, 0, endpoints.outEndpoint.maxPacketSize)
        connection.bulkTransfer(endpoints.outEndpoint, packet, packet.size, 250) == packet.size
    }

    /**
     * Already assembled packets are returned first; otherwise 50 ms bulk reads run until the
     * deadline. Empty or slow-failing reads just loop, while fast failures under 25 ms sleep 5 ms
     * each, and 50 in a row throw, ending run(). Any read with data resets the count.
     */
    private fun read(timeoutMs: Int): ByteArray? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (running && SystemClock.elapsedRealtime() < deadline) {
            assembler.nextPacket()?.let { return it }
            val started = SystemClock.elapsedRealtime()
            val count = connection.bulkTransfer(endpoints.inEndpoint, readBuffer, readBuffer.size, 50)
            if (count > 0) {
                failures = 0
                assembler.append(readBuffer, count)
            } else if (count < 0 && SystemClock.elapsedRealtime() - started < 25L) {
                // Reads that fail immediately count towards giving up on the link.
                if (++failures >= 50) throw IllegalStateException("RayNeo USB link lost")
                SystemClock.sleep(5L)
            }
        }
        return null
    }

    /**
     * Every other packet, sensor samples included, is dropped until a response to cmd arrives or
     * the deadline passes; each read waits up to 100 ms.
     */
    private fun response(cmd: Int, timeoutMs: Int): RayNeoPacket.Response? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (running && SystemClock.elapsedRealtime() < deadline) {
            val packet = read(100)?.let(RayNeoProtocol::classifyPacket)
            if (packet is RayNeoPacket.Response && packet.cmd == cmd) return packet
        }
        return null
    }

    private fun run() {
        try {
            if (!command(RayNeoProtocol.CMD_DEVICE_INFO)) error("RayNeo device-info write failed")
            // A missing or unparsable reply within 2.5 s throws, so the link never becomes ready.
            val info = response(RayNeoProtocol.CMD_DEVICE_INFO, 2500)?.let { RayNeoProtocol.parseDeviceInfo(it.raw) }
                ?: error("RayNeo device-info timed out")
            val profile = RayNeoSensorProfile.forDevice(gt, info.boardId)
            val rotationX = profile.rotationXDeg
            val maxAxes = profile.gtMaxAxes
            calibration = loadCalibration(info.boardId)
            listener.onDeviceInfo(info.boardId, calibration != null)
            Log.i("RayNeoLink", String.format("Device board=0x%02x gt=%s", info.boardId, gt))
            var filter = RayNeoOrientationFilter(rotationX, maxAxes, calibration)
            var collector: RayNeoCalibrationCollector? = null
            var lastProgressReport = 0L
            var calibrationRevision = 0L
            // From here on, send() accepts display mode commands.
            readyState = true
            listener.onReady()
            var imuRunning = false
            var lastStreamActivityAt = 0L
            var publishAfterMs = 0L
            while (running) {
                // getAndSet consumes the command, so each one is applied exactly once.
                val requested = calibrationCommand.getAndSet(null)
                val requestedRevision = requested?.revision
                // The revision sticks until a newer command arrives, so later progress and save
                // reports carry it.
                if (requestedRevision != null) calibrationRevision = requestedRevision
                when (requested?.action) {
                    1 -> collector = RayNeoCalibrationCollector(
                        RayNeoSensorAxes(rotationX, maxAxes), SystemClock.elapsedRealtime(),
                    )
                    2 -> {
                        if (calibration != requested.saved) {
                            calibration = requested.saved
                            filter = RayNeoOrientationFilter(rotationX, maxAxes, calibration)
                        }
                        collector = null
                        listener.onCalibration(calibrationRevision, CalibrationPhase.IDLE, 0)
                    }
                    3 -> {
                        calibration = null
                        filter = RayNeoOrientationFilter(rotationX, maxAxes)
                        collector = null
                        listener.onCalibrationSaved(calibrationRevision, null)
                        listener.onCalibration(calibrationRevision, CalibrationPhase.IDLE, 0)
                    }
                }
                // Each switch rebuilds the filter and sets a 2 s warm-up: with the IMU turned on
                // at t=1000, poses are held back until t=3000.
                if (wantImu != imuRunning) {
                    // 1 starts the IMU stream, 2 stops it.
                    val requestedCommand = if (wantImu) RayNeoProtocol.CMD_IMU_ON else RayNeoProtocol.CMD_IMU_OFF
                    if (!command(requestedCommand) || response(requestedCommand, 1500) == null)
                        error("RayNeo IMU command timed out")
                    imuRunning = requestedCommand == RayNeoProtocol.CMD_IMU_ON
                    filter = RayNeoOrientationFilter(rotationX, maxAxes, calibration)
                    lastStreamActivityAt = SystemClock.elapsedRealtime()
                    publishAfterMs = lastStreamActivityAt + 2000L
                }
                val packet = read(100)
                // With the stream on, 4 s without a sensor sample throws, which ends run() with
                // onLost.
                if (imuRunning && SystemClock.elapsedRealtime() - lastStreamActivityAt > 4000L)
                    error("RayNeo IMU stream stalled")
                val sample = packet?.let(RayNeoProtocol::classifyPacket) as? RayNeoPacket.Sensor
                // Non-sensor packets, and samples that arrive while the stream is off, are
                // discarded.
                if (packet == null || sample == null || !imuRunning) continue
                val now = SystemClock.elapsedRealtime()
                lastStreamActivityAt = now
                val finishedCalibration = collector?.update(sample.sample, now)
                // A finished result is adopted only if no new command is queued; otherwise that
                // command decides on the next pass.
                if (finishedCalibration != null && calibrationCommand.get() == null) {
                    calibration = finishedCalibration
                    filter = RayNeoOrientationFilter(rotationX, maxAxes, calibration)
                    publishAfterMs = now + 2000L
                    listener.onCalibrationSaved(calibrationRevision, finishedCalibration)
                }
                collector?.let { activeCollector ->
                    if (now - lastProgressReport >= 200L ||
                        finishedCalibration != null || activeCollector.phase == CalibrationPhase.FAILED) {
                        lastProgressReport = now
                        listener.onCalibration(calibrationRevision, activeCollector.phase, activeCollector.progress)
                    }
                    if (finishedCalibration != null || activeCollector.phase == CalibrationPhase.FAILED) {
                        collector = null
                    }
                }
                // The filter keeps updating during calibration, but poses are withheld while a
                // collector runs, during warm-up, or once IMU is no longer wanted.
                val orientation = filter.update(sample.sample)
                if (wantImu && collector == null && now >= publishAfterMs) {
                    listener.onPose(packet, RayNeoOrientationFilter.glassesPose(orientation), SystemClock.elapsedRealtimeNanos())
                }
            }
        } catch (error: Exception) {
            // While running is still true the failure is unexpected, so it is logged and onLost
            // fires; after close() both are skipped, and readyState is cleared either way.
            if (running) Log.w("RayNeoLink", "RayNeo stream failed", error)
        } finally {
            readyState = false
            if (running) listener.onLost()
        }
    }

    override fun close() {
        synchronized(writeLock) {
            if (!running) return
            // Stop the IMU stream before releasing the interface.
            if (ready) runCatching { command(RayNeoProtocol.CMD_IMU_OFF) }
            running = false
        }
        // The join is skipped when close() runs on the worker itself, such as from a listener
        // callback, and otherwise waits at most 500 ms.
        if (Thread.currentThread() != worker) worker.join(500)
        runCatching { connection.releaseInterface(endpoints.usbInterface) }
        connection.close()
    }

    private data class CalibrationCommand(
        val revision: Long,
        val action: Int,
        val saved: RayNeoCalibration? = null,
    )

    companion object {
        fun open(
            usb: UsbManager,
            device: UsbDevice,
            listener: Listener,
            loadCalibration: (Int) -> RayNeoCalibration? = { null },
        ): RayNeoLink? {
            // Returns null when no endpoints fit, the device cannot be opened or the interface
            // cannot be claimed; the last case closes the opened connection first.
            val selected = RayNeoProtocol.selectEndpoints(device) ?: return null
            val opened = usb.openDevice(device) ?: return null
            if (!opened.claimInterface(selected.usbInterface, true)) { opened.close(); return null }
            return RayNeoLink(
                opened, selected, listener,
                RayNeoProtocol.isGt(device.vendorId, device.productId), loadCalibration,
            ).also { link -> link.worker = Thread({ link.run() }, "rayneo-imu").apply { isDaemon = true }.also { it.start() } }
        }
    }
}
