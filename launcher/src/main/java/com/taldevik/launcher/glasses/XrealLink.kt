/*
 * Keeps a connection to the glasses on a daemon worker thread, retrying two seconds after each
 * failure, and relays brightness, display-mode and dimmer commands and head-tracking poses to a
 * listener. send checks each command and queues it, and the worker carries queued commands out
 * between 250 ms polls. A second thread per connection reads IMU reports, filters them and emits
 * poses only while tracking is on. The shared connection reference marks the current session: the
 * report thread stops when it changes, and both cleanup and close clear it. The running, ready and
 * tracking flags are volatile because several threads read them, and close clears all three.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class XrealLink(
    private val connector: XrealConnector,
    private val listener: Listener,
) : GlassesLink {

    interface Listener {
        fun onReady()
        fun onUnavailable(networkMissing: Boolean)
        fun onValue(message: Int, value: Int)
        /**
         * raw is the report frame's body; timeNs is taken from System.nanoTime when the pose is
         * delivered, not from the sensor timestamp.
         */
        fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long)
    }

    override val hasImu = true
    /**
     * True only from onReady until cleanup or a failure, and send refuses every message while it
     * is false.
     */
    @Volatile override var ready = false
    @Volatile private var tracking = false
    @Volatile private var running = true

    private data class Command(val message: Int, val value: Int)

    /**
     * Bounded at 16, and offer returns false when full, so send reports failure instead of
     * blocking the caller.
     */
    private val commands = ArrayBlockingQueue<Command>(16)
    private val connection = AtomicReference<XrealChannels?>()
    private val worker: Thread

    init {
        // Started from the constructor, so connection attempts begin as soon as the link is built.
        worker = Thread(::run, "xreal-control").apply { isDaemon = true; start() }
    }

    companion object {
        fun open(context: Context, listener: Listener) = XrealLink(AndroidXrealConnector(context), listener)
    }

    override fun send(msgId: Int, payload: ByteArray): Boolean {
        if (!running || !ready) return false
        // First payload byte read as unsigned, so 0xFF gives 255; an empty payload gives -1, which
        // fails every range check below.
        val value = payload.firstOrNull()?.toInt()?.and(0xff) ?: -1
        // 21 toggles head tracking locally; 23 is accepted without doing anything.
        if (msgId == VitureProtocol.MSG_IMU) {
            if (value !in 0..1) return false
            tracking = value == 1
            return true
        }
        if (msgId == VitureProtocol.MSG_GET_IMU) return true
        val allowed = when (msgId) {
            VitureProtocol.MSG_BRIGHTNESS -> value in 0..9
            VitureProtocol.MSG_GET_DISPLAY -> true
            // Besides XrealModel.NATIVE_60HZ, 2 to 5 cover the other display modes.
            VitureProtocol.MSG_DISPLAY -> value in 2..5 || value == XrealModel.NATIVE_60HZ
            VitureProtocol.MSG_FILM -> value in 0..1
            else -> false
        }
        // Only the four message types the worker handles ever reach the queue.
        return allowed && commands.offer(Command(msgId, value))
    }

    private fun run() {
        var lastError: String? = null
        while (running) {
            var channels: XrealChannels? = null
            var reports: Thread? = null
            val reportFailure = AtomicReference<Exception?>()
            try {
                channels = connector.connect()
                connection.set(channels)
                // close may have run while connect was blocking; breaking here still lets finally
                // close the new channels.
                if (!running) break
                val control = XrealControl(channels)
                listener.onValue(VitureProtocol.MSG_GET_DISPLAY, control.display())
                val reportChannels = channels
                reports = Thread({
                    try {
                        var filter = XrealOrientationFilter()
                        var trackingForFilter = false
                        var lastReportNs = System.nanoTime()
                        // Ends once cleanup or close clears or replaces the connection, so an old
                        // report thread never outlives its session.
                        while (running && connection.get() === reportChannels) {
                            val frame = XrealProtocol.read(reportChannels.reports)
                            val sample = XrealProtocol.sample(frame)
                            if (sample == null) {
                                // Invalid samples are skipped for up to 3 s after the last valid
                                // one, then the thrown error forces a reconnect.
                                if (System.nanoTime() - lastReportNs > 3_000_000_000L)
                                    throw IOException("No valid XREAL IMU reports")
                                continue
                            }
                            lastReportNs = System.nanoTime()
                            val tracking = tracking
                            // A fresh filter each time tracking switches on, so orientation is
                            // rebuilt from new samples.
                            if (tracking && !trackingForFilter) filter = XrealOrientationFilter()
                            trackingForFilter = tracking
                            if (!tracking) continue
                            filter.update(sample)?.let { pose ->
                                if (running && ready && this.tracking && connection.get() === reportChannels)
                                    listener.onPose(frame.body, pose, System.nanoTime())
                            }
                        }
                    } catch (e: Exception) {
                        reportFailure.set(e)
                        // Closing here also ends the session on the worker side, which sees
                        // reportFailure within one 250 ms poll.
                        reportChannels.close()
                    }
                }, "xreal-reports").apply { isDaemon = true; start() }
                // Set only after the report thread has started, so queued commands are never
                // accepted before a session exists.
                ready = true
                lastError = null
                listener.onReady()
                var lastState = System.nanoTime()
                while (running && reportFailure.get() == null) {
                    commands.poll(250, TimeUnit.MILLISECONDS)?.let { cmd ->
                        when (cmd.message) {
                            VitureProtocol.MSG_BRIGHTNESS -> {
                                control.set(XrealProtocol.SET_BRIGHTNESS, cmd.value)
                                listener.onValue(cmd.message, cmd.value)
                            }
                            VitureProtocol.MSG_GET_DISPLAY -> listener.onValue(cmd.message, control.display())
                            // Reported under the get-display message with the mode changeDisplay
                            // returns, not the requested one.
                            VitureProtocol.MSG_DISPLAY -> listener.onValue(VitureProtocol.MSG_GET_DISPLAY, control.changeDisplay(cmd.value))
                            VitureProtocol.MSG_FILM -> {
                                // Film on maps to dimmer value 2, off to 0.
                                control.set(XrealProtocol.SET_DIMMER, if (cmd.value == 1) 2 else 0)
                                listener.onValue(cmd.message, cmd.value)
                            }
                        }
                    }
                    // Re-reads the display mode every 5 s even without commands.
                    if (System.nanoTime() - lastState > 5_000_000_000L) {
                        listener.onValue(VitureProtocol.MSG_GET_DISPLAY, control.display())
                        lastState = System.nanoTime()
                    }
                }
                // Rethrown so a report failure takes the same path as a worker failure.
                reportFailure.get()?.let { throw it }
                cleanup(channels, reports)
                // Nulled so the finally block does not clean up the same session twice.
                channels = null
                reports = null
            } catch (e: Exception) {
                ready = false
                // Only a changed error message notifies, so repeated identical failures while
                // retrying report once; a successful connection resets this.
                if (running && lastError != e.message) {
                    lastError = e.message
                    Log.w("XrealLink", "Connection unavailable: ${e.message}")
                    listener.onUnavailable(e is XrealNetworkMissing)
                }
            } finally {
                cleanup(channels, reports)
            }
            // close interrupts the worker, which cuts this 2 s back-off short.
            if (running) try {
                Thread.sleep(2_000)
            } catch (_: InterruptedException) {
            }
        }
    }

    /**
     * Clears the connection only if it still holds these channels, then waits up to 2.5 s for the
     * report thread to finish.
     */
    private fun cleanup(channels: XrealChannels?, reports: Thread?) {
        ready = false
        tracking = false
        commands.clear()
        connection.compareAndSet(channels, null)
        channels?.close()
        if (reports != null) try {
            reports.join(2_500)
        } catch (_: InterruptedException) {
        }
    }

    /**
     * running is cleared first so every loop stops; closing the current channels unblocks reads,
     * and the interrupt wakes the worker from poll or sleep.
     */
    override fun close() {
        running = false
        ready = false
        tracking = false
        commands.clear()
        connection.getAndSet(null)?.close()
        connector.close()
        worker.interrupt()
    }
}
