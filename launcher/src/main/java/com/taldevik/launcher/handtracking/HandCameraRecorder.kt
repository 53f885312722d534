/*
 * Records hand-camera analysis frames for later replay, and only when a gate file is present.
 * start() checks for that file, creates a timestamped folder under the cache directory, writes the
 * camera's parameters to camera.json and may drop a trace marker file. The capture callback
 * collects per-capture exposure values keyed by sensor timestamp. frame() joins each frame to
 * those values, makes a downscaled copy of the image when no earlier copy is still pending, and
 * queues the JPEG and a JSON line on a single writer thread. close() stops admission, removes the
 * marker and closes frames.jsonl after all queued work.
 */
package com.taldevik.launcher.handtracking

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import com.taldevik.launcher.glasses.Vec3
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Records the analysed hand-camera frames (640px JPEG, written off the
 * analysis thread), their per-frame metadata (frames.jsonl) and the camera
 * parameters (camera.json) for replay.
 */
class HandCameraRecorder private constructor(
    private val dir: File,
    private val traceFlag: File?,
) {
    /** Everything that lands in frames.jsonl, one frame. */
    class Frame(
        val exposureNs: Long,
        /** CaptureResult sensorTimestamp; joins the frame to its [Capture]. */
        val sensorNs: Long,
        val arrivalNs: Long,
        val inferredNs: Long,
        val doneNs: Long,
        val skipped: Int,
        val thermal: Int,
        val turns: Int,
        val placement: Placement,
        val gravity: Vec3?,
        val intrinsics: Intrinsics?,
        val marks: List<FloatArray>?,
        val world: List<WorldPoint>?,
        val body: BodyFrame?,
        val handsNs: Long = 0,
        /** What the hands answered, per slot; a null entry is a slot without a fix. */
        val fixes: Array<HandFix?>? = null,
    )

    /** CaptureResult side of the frame, keyed by sensorTimestamp. */
    class Capture(val exposureNs: Long, val frameDurationNs: Long, val iso: Int)

    /**
     * A single worker keeps frames.jsonl lines in submission order and keeps JPEG encoding and
     * file output off the caller's thread.
     */
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "hand-camera-record") }
    private val lines = File(dir, "frames.jsonl").bufferedWriter()
    /**
     * True while a downscaled copy waits for or is being written; frames arriving meanwhile are
     * recorded with "jpg":null.
     */
    private val busy = AtomicBoolean(false)

    @Volatile
    private var closed = false
    /**
     * Admitted-frame counter that also serves as the 1-based index, so recording stops after 5400
     * frames.
     */
    private var count = 0

    /** Recent CaptureResults by sensor timestamp; the eldest is evicted beyond KEEP_CAPTURES. */
    private val captures = object : LinkedHashMap<Long, Capture>() {
        // Checked after each put, so the map holds at most 32 entries; a frame whose capture was
        // evicted, or has not yet arrived, gets no "ae" field.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Capture>?) = size > KEEP_CAPTURES
    }

    /** Stores each completed capture's exposure settings under its sensor timestamp. */
    val callback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            // A result without a sensor timestamp cannot be joined to a frame and is dropped;
            // missing exposure fields are stored as 0.
            val at = result[CaptureResult.SENSOR_TIMESTAMP] ?: return
            val capture = Capture(
                result[CaptureResult.SENSOR_EXPOSURE_TIME] ?: 0L,
                result[CaptureResult.SENSOR_FRAME_DURATION] ?: 0L,
                result[CaptureResult.SENSOR_SENSITIVITY] ?: 0,
            )
            // Guarded because the camera callback thread writes here while frame() reads.
            synchronized(captures) { captures[at] = capture }
        }
    }

    /** Called for every frame the analyser was handed, including skipped. */
    fun frame(frame: Frame, image: Bitmap) {
        // Frames after close() are ignored so nothing is queued on a shut-down writer.
        if (closed) return
        // Counted at admission so the file name and the counter agree.
        if (count >= MAX_FRAMES) return
        // The first admitted frame gets index 1, which becomes 00001.jpg.
        val index = ++count
        // Exact timestamp match only; no nearest-neighbour lookup.
        val capture = synchronized(captures) { captures[frame.sensorNs] }

        // One resize in flight at a time; the gate is released once the
        // writer has stored and recycled the copy.
        val small = if (busy.compareAndSet(false, true)) runCatching { shrink(image) }.getOrNull()
            .also { if (it == null) busy.set(false) }
        else null
        // For example, index 42 yields "00042.jpg"; without a copy the name stays null and the
        // JSON says so.
        val name = if (small != null) String.format(Locale.ROOT, "%05d.jpg", index) else null
        // The JSON is built here on the caller's thread, so the writer job touches only the
        // prepared string and the copy.
        val json = json(index, frame, capture, name)
        try {
            // execute can throw once the executor is shut down, which the catch below handles.
            writer.execute {
                if (small != null) {
                    // Encoding errors are swallowed so the copy is still recycled and the gate
                    // released.
                    runCatching { FileOutputStream(File(dir, name!!)).use { small.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) } }
                    small.recycle()
                    // Released only after recycling, so at most one downscaled copy exists at a
                    // time.
                    busy.set(false)
                }
                runCatching {
                    lines.write(json)
                    lines.newLine()
                    // Flushes at indices 30, 60, 90 and so on; lines in between stay buffered
                    // until a later flush or close.
                    if (index % FLUSH_EVERY == 0) lines.flush()
                }
            }
        } catch (e: Throwable) {
            // A rejected job never received the bitmap, so it is recycled here.
            small?.recycle()
            // Reopens the gate so later frames can produce images again.
            busy.set(false)
        }
    }

    fun close() {
        if (closed) return
        // Set before anything else so concurrent frame() calls stop admitting.
        closed = true
        // Remove the trace marker this recording created.
        traceFlag?.delete()
        // Queued behind the pending jobs, so every line already submitted is written before the
        // file closes; shutdown still runs queued tasks.
        writer.execute { runCatching { lines.close() } }
        writer.shutdown()
        Log.i(TAG, "recorded $count frames to $dir")
    }

    private fun shrink(image: Bitmap): Bitmap {
        // A 1280x720 image gives scale 0.5 and becomes 640x360; a 480x360 image gives about 1.33
        // and is copied at full size, so the writer owns a bitmap it may recycle.
        val scale = SIDE.toFloat() / maxOf(image.width, image.height)
        if (scale >= 1f) return image.copy(Bitmap.Config.ARGB_8888, false)
        return Bitmap.createScaledBitmap(
            image,
            (image.width * scale).roundToInt(),
            (image.height * scale).roundToInt(),
            true,
        )
    }

    /**
     * Hand-built single-line JSON; "g", "lm", "wl" and "jpg" are always present, possibly null,
     * while "k", "ae", the body fields and "fix" appear only when their data exists.
     */
    private fun json(index: Int, f: Frame, c: Capture?, jpg: String?): String = buildString {
        append("{\"i\":").append(index)
        append(",\"exp\":").append(f.exposureNs)
        append(",\"sensor\":").append(f.sensorNs)
        append(",\"arr\":").append(f.arrivalNs)
        append(",\"inf\":").append(f.inferredNs)
        append(",\"done\":").append(f.doneNs)
        append(",\"hand\":").append(f.handsNs)
        append(",\"skip\":").append(f.skipped)
        append(",\"heat\":").append(f.thermal)
        append(",\"turns\":").append(f.turns)
        append(",\"place\":\"").append(f.placement.name).append("\"")
        append(",\"g\":").vec(f.gravity)
        f.intrinsics?.let {
            append(",\"k\":[")
            // Five values in order: fx, cx, cy, width, height.
            num(it.fx).append(',').num(it.cx).append(',')
            num(it.cy).append(',').append(it.width).append(',').append(it.height).append(']')
        }
        if (c != null) append(",\"ae\":[").append(c.exposureNs)
            .append(',').append(c.frameDurationNs).append(',').append(c.iso).append(']')
        append(",\"lm\":")
        f.marks?.let { rows ->
            append('[')
            rows.forEachIndexed { at, mark ->
                if (at > 0) append(',')
                append('[')
                // Each landmark row becomes a nested array of however many floats it holds.
                mark.forEachIndexed { axis, v -> if (axis > 0) append(','); num(v) }
                append(']')
            }
            append(']')
        } ?: append("null")
        append(",\"wl\":")
        f.world?.let { rows ->
            append('[')
            rows.forEachIndexed { at, p ->
                if (at > 0) append(',')
                append('[').num(p.x).append(',').num(p.y).append(',').num(p.z).append(']')
            }
            append(']')
        } ?: append("null")
        f.body?.let { b ->
            append(",\"hands\":[").vec(b.hands[0]).append(',').vec(b.hands[1]).append(']')
            append(",\"face\":").let { sb -> b.faceYaw?.let { sb.num(it) } ?: sb.append("null") }
            append(",\"est\":[").append(b.estimated[0]).append(',').append(b.estimated[1]).append(']')
            append(",\"room\":").num(b.edgeRoom)
            append(",\"dist\":").num(b.distance)
            append(",\"span\":").num(b.shoulderSpan)
            append(",\"joints\":[")
            b.joints.forEachIndexed { at, joint ->
                if (at > 0) append(',')
                // A missing joint keeps its slot as null so positions stay aligned with joint
                // order.
                if (joint == null) append("null") else {
                    append('[')
                    joint.forEachIndexed { axis, v -> if (axis > 0) append(','); num(v) }
                    append(']')
                }
            }
            append(']')
        }
        f.fixes?.let { eyeHands ->
            append(",\"fix\":[")
            // One entry per slot; a slot without a fix is written as null.
            eyeHands.forEachIndexed { at, hand ->
                if (at > 0) append(',')
                if (hand == null) append("null") else {
                    append("{\"palm\":").vec(hand.palm)
                    append(",\"at\":[").num(hand.x).append(',').num(hand.y).append(']')
                    append(",\"size\":").num(hand.extent)
                    append(",\"pts\":[")
                    hand.points.forEachIndexed { i, v -> if (i > 0) append(','); num(v) }
                    append("],\"world\":[")
                    hand.world.forEachIndexed { i, p ->
                        if (i > 0) append(',')
                        // World points are flattened into x,y,z triples in one array, unlike the
                        // nested "wl" rows.
                        num(p.x).append(',').num(p.y).append(',').num(p.z)
                    }
                    append("]}")
                }
            }
            append(']')
        }
        append(",\"jpg\":").let { sb -> jpg?.let { sb.append('"').append(it).append('"') } ?: sb.append("null") }
        append('}')
    }

    /**
     * JSON has no literal for NaN or infinity, so such values become null.
     */
    private fun StringBuilder.num(v: Float) = if (v.isInfinite() || v.isNaN()) append("null") else append(v)

    private fun StringBuilder.vec(v: Vec3?): StringBuilder {
        if (v == null) return append("null")
        append('[').num(v.x).append(',').num(v.y).append(',').num(v.z).append(']')
        return this
    }

    companion object {
        /**
         * Name of the file in filesDir whose presence enables recording.
         */
        const val FLAG = "handcam-record"

        /** Marker created next to the trace output while recording; removed by close(). */
        const val TRACE_FLAG = "taldevik-handtrace.on"
        private const val TAG = "HandCamera"

        /**
         * Flush interval, frame cap, longest image side, JPEG quality and retained capture count.
         */
        private const val FLUSH_EVERY = 30
        private const val MAX_FRAMES = 5400
        private const val SIDE = 640
        private const val QUALITY = 85
        private const val KEEP_CAPTURES = 32

        /** Null unless the [FLAG] file exists in filesDir, or when the recording cannot be set up. */
        fun start(context: Context, output: File?, preview: Boolean, camera: TrackingCamera): HandCameraRecorder? {
            val gate = File(context.filesDir, FLAG)
            // No gate file, no recorder: the caller gets null and records nothing.
            if (!gate.exists()) return null
            return runCatching {
                // Second-resolution stamp plus a check/track suffix; two starts in the same second
                // and mode share one folder.
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
                val parts = context.cacheDir.resolve("handcam-rec/$stamp-${if (preview) "check" else "track"}")
                parts.mkdirs()
                File(parts, "camera.json").writeText(
                    "{\"id\":\"${camera.id}\",\"front\":${camera.front}" +
                        ",\"orientation\":${camera.orientation},\"focal\":${camera.focalPixels}" +
                        ",\"active\":[${camera.activeWidth},${camera.activeHeight}]" +
                        ",\"fps\":${camera.fps?.let { "[${it.first},${it.second}]" } ?: "null"}}",
                )
                // The marker is created only when output has a parent folder, and createNewFile
                // leaves an existing marker in place.
                val trace = output?.parentFile?.let { File(it, TRACE_FLAG).apply { createNewFile() } }
                Log.i(TAG, "recording hand camera to $parts")
                // Any failure above, including the camera.json write, is logged and turned into a
                // null result.
                HandCameraRecorder(parts, trace)
            }.onFailure { Log.w(TAG, "hand camera recording unavailable", it) }.getOrNull()
        }
    }
}
