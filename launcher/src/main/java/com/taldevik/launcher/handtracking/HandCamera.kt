/*
 * Runs the hand-tracking camera pipeline. start creates a dedicated HandlerThread, registers the
 * gravity listener on it and posts open, which loads the models, the shared block and the
 * recorder, then opens the camera. onOpened configures a capture session whose frames arrive at
 * onImage. Each frame is converted, turned upright and run through the pose landmarker and the
 * hand model. The result fans out to the shared block, the recorder and the preview flow. stop
 * closes only the camera; release also closes the models, the block and the recorder. opening and
 * settle handle a stop that lands while openCamera is still pending.
 */
package com.taldevik.launcher.handtracking

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.taldevik.launcher.glasses.Vec3
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The phone camera watching the player.
 *
 * Frames come from Camera2 on the camera [TrackingCameras.pick] chooses for the side, are stood
 * upright by the phone's gravity, and go through MediaPipe's pose landmarker; [BodyPose] turns the
 * body marks into a [BodyFrame] and [PlacementAdvice] into advice. With [preview] (the placement
 * check) each analysed frame is offered as a [View]. With an [output] file the body and the hands
 * ([HandModel]) are published to that shared block ([HandCameraShm]) for the guest to read.
 *
 * [start], [stop] and [release] may be called from any thread; the camera and the analysis run on
 * one thread of their own. Any failure to open the camera or the models sets [failed].
 */
class HandCamera(context: Context, private val output: File?, private val preview: Boolean) {
    /** One analysed frame: the upright [image], its body [landmarks] and the [advice] for it. */
    class View(val image: Bitmap, val front: Boolean, val advice: Advice, val landmarks: List<Landmark>?)

    /**
     * The application context, so the camera never holds on to an activity.
     */
    private val context = context.applicationContext
    /**
     * The last preview frame; written only when preview is on.
     */
    private val mutableView = MutableStateFlow<View?>(null)
    val view: StateFlow<View?> = mutableView.asStateFlow()
    /**
     * Set by any failure on the camera thread and cleared by the next start.
     */
    private val mutableFailed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = mutableFailed.asStateFlow()

    /**
     * Guards thread and handler, which start, stop and release change from any thread.
     */
    private val lock = Any()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    // Touched only on the camera thread.
    private var camera: TrackingCamera? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var pose: PoseLandmarker? = null
    private var hands: HandModel? = null
    private var shm: HandCameraShm? = null
    private var recorder: HandCameraRecorder? = null
    /**
     * The picked camera's zoom ratio. It is sent with the capture request and used when computing
     * intrinsics.
     */
    private var zoom = 1f
    /**
     * The last MediaPipe timestamp in ms. It is −1 before the first frame and is reset when the
     * camera closes.
     */
    private var lastStampMs = -1L
    /**
     * Frames dropped since the last analysed one, reported with the next recorded frame.
     */
    private var skipped = 0
    /**
     * True from openCamera until its callback settles. While it is set, stop and release leave the
     * thread running.
     */
    private var opening = false
    /**
     * The last fixed palm depth for each of the two hands, NaN until that hand has been fixed.
     */
    private val held = FloatArray(2) { Float.NaN }

    /**
     * The phone's up vector in device axes, or null until the first sensor event.
     */
    @Volatile private var up: Vec3? = null
    private val gravity = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            up = Vec3(event.values[0], event.values[1], event.values[2])
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /** Opens the camera on [side] ("rear", "front" or null for the default). */
    fun start(side: String?) {
        // Only one camera thread exists at a time. A second start while one runs returns without
        // reopening.
        val started = synchronized(lock) {
            if (thread != null) return
            val worker = HandlerThread("hand-camera").apply { start() }
            thread = worker
            Handler(worker.looper).also { handler = it }
        }
        mutableFailed.value = false
        val sensors = context.getSystemService(SensorManager::class.java)
        // Gravity is preferred; the raw accelerometer, which also includes motion, is the
        // fallback.
        val sensor = sensors?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Sensor events are delivered on the camera thread's handler, the same thread where
        // analyse reads up.
        if (sensor != null) sensors?.registerListener(gravity, sensor, SensorManager.SENSOR_DELAY_GAME, started)
        // open runs on the camera thread, after the thread and handler are published under the
        // lock.
        started.post { open(side) }
    }

    /** Closes the camera; the models stay loaded for another [start]. */
    fun stop() {
        val worker = synchronized(lock) {
            // Already stopped: nothing to do.
            val current = thread ?: return
            thread = null
            handler = null
            current
        }
        context.getSystemService(SensorManager::class.java)?.unregisterListener(gravity)
        // handler has already been cleared, so the close is posted through a new Handler on the
        // saved thread's looper.
        Handler(worker.looper).post {
            closeCamera()
            // A camera still opening is closed when it reports, and the thread ends then.
            if (!opening) worker.quitSafely()
        }
    }

    /** Closes the camera and everything it loaded. */
    fun release() {
        // Unlike stop, release proceeds even with no thread running, so models loaded by an
        // earlier start still get closed.
        val worker = synchronized(lock) {
            val current = thread
            thread = null
            handler = null
            current
        }
        context.getSystemService(SensorManager::class.java)?.unregisterListener(gravity)
        // The camera closes first, then the models, the shared block and the recorder. A throw
        // from either model's close is swallowed, so the rest still close.
        val close = {
            closeCamera()
            runCatching { pose?.close() }
            runCatching { hands?.close() }
            shm?.close()
            recorder?.close()
            pose = null; hands = null; shm = null; recorder = null
        }
        // With no thread, cleanup runs on the caller's thread. Otherwise it is posted behind any
        // queued camera work.
        if (worker == null) close() else Handler(worker.looper).post {
            close()
            // Quitting waits while opening is set; settle quits the looper once the open callback
            // arrives.
            if (!opening) worker.quitSafely()
        }
    }

    @SuppressLint("MissingPermission")
    private fun open(side: String?) {
        try {
            // The camera is picked again on every open, so a different side takes effect on the
            // next start.
            val picked = TrackingCameras.pick(TrackingCameras.list(context), side)
                ?: throw IllegalStateException("no camera for hand tracking")
            camera = picked
            // The native download must be present before any model loads. Otherwise check throws,
            // and the catch below passes the error to fail.
            check(TrackingPack.loadNative(context)) { "hand tracking download is not installed" }
            // The models, the block and the recorder are created only when missing, so they
            // survive stop and are reused by the next start.
            if (pose == null) pose = openPose()
            // The hand model is not loaded in preview mode, so the placement check tracks the body
            // only.
            if (!preview && hands == null) hands = HandModel.open(context)
            if (output != null && shm == null) shm = HandCameraShm.open(output)
            if (recorder == null) recorder = HandCameraRecorder.start(context, output, preview, picked)
            val manager = context.getSystemService(CameraManager::class.java)
                ?: throw IllegalStateException("no camera service")
            val size = outputSize(manager.getCameraCharacteristics(picked.id))
            zoom = picked.zoom()
            // Two buffers are enough: onImage takes only the newest image, so a backlog is dropped
            // rather than queued.
            val images = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            images.setOnImageAvailableListener({ onImage(it) }, currentHandler())
            reader = images
            // The handler current at open. settle compares against it to tell whether a stop or
            // restart happened during the open.
            val own = currentHandler()
            manager.openCamera(picked.id, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    // A stop arrived while opening. settle has already quit the thread's looper,
                    // so the device is closed unused.
                    if (!settle(own)) {
                        runCatching { opened.close() }
                        return
                    }
                    device = opened
                    configure(opened, images, picked)
                }

                override fun onDisconnected(closed: CameraDevice) {
                    // settle runs first, so a disconnect during opening still lets a stopped
                    // thread end.
                    settle(own)
                    fail(IllegalStateException("camera disconnected"))
                }

                override fun onError(closed: CameraDevice, error: Int) {
                    settle(own)
                    fail(IllegalStateException("camera error $error"))
                }
            }, currentHandler())
            // Set after openCamera is issued. Its callbacks post to this same thread and so run
            // later, which means settle always sees it set.
            opening = true
        } catch (error: Exception) {
            // Any failure before the camera opens ends here and sets failed: no camera, no
            // download, no model or no camera service.
            fail(error)
        }
    }

    @Suppress("DEPRECATION")
    private fun configure(opened: CameraDevice, images: ImageReader, picked: TrackingCamera) {
        // The session has a single output, the ImageReader surface.
        opened.createCaptureSession(listOf(images.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                session = configured
                try {
                    // Uses the record template. When the picked camera has an fps range, it is set
                    // as the auto-exposure target.
                    val request = opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                        addTarget(images.surface)
                        picked.fps?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(it.first, it.second)) }
                        // CONTROL_ZOOM_RATIO is set only on Android 11 and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                    }.build()
                    // The recorder's capture callback, when there is one, receives each capture
                    // result.
                    configured.setRepeatingRequest(request, recorder?.callback, currentHandler())
                } catch (error: Exception) {
                    fail(error)
                }
            }

            override fun onConfigureFailed(configured: CameraCaptureSession) =
                fail(IllegalStateException("camera session failed"))
        }, currentHandler())
    }

    /**
     * VIDEO mode tracks one pose across frames on the CPU delegate. Detection, presence and
     * tracking all use the 0.5 threshold.
     */
    private fun openPose(): PoseLandmarker = PoseLandmarker.createFromOptions(
        context,
        PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetBuffer(TrackingPack.model(context, TrackingPack.POSE))
                    .setDelegate(Delegate.CPU)
                    .build(),
            )
            .setRunningMode(RunningMode.VIDEO)
            .setNumPoses(1)
            .setMinPoseDetectionConfidence(MIN_CONFIDENCE)
            .setMinPosePresenceConfidence(MIN_CONFIDENCE)
            .setMinTrackingConfidence(MIN_CONFIDENCE)
            .build(),
    )

    private fun onImage(images: ImageReader) {
        // Only the newest image is taken; acquireLatestImage discards older queued ones.
        val image = images.acquireLatestImage() ?: return
        val arrival = SystemClock.elapsedRealtimeNanos()
        // The sensor timestamp orders frames for MediaPipe. On realtime cameras it is also the
        // time given to the guest.
        val sensorNs = image.timestamp
        // The image is closed in finally whether or not conversion succeeds, returning its buffer
        // to the reader before analysis starts.
        val frame = try {
            toBitmap(image)
        } catch (error: Exception) {
            Log.w(TAG, "unreadable camera frame", error)
            // An unreadable frame is counted as skipped, not treated as a failure.
            skipped++
            return
        } finally {
            image.close()
        }
        try {
            // Errors in analysis, unlike conversion errors, close the camera through fail.
            analyse(frame, sensorNs, arrival)
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun analyse(frame: Bitmap, sensorNs: Long, arrival: Long) {
        // Frames are ignored until open has set the camera and the pose landmarker.
        val picked = camera ?: return
        val landmarker = pose ?: return
        // MediaPipe's video mode needs strictly increasing timestamps.
        val stampMs = sensorNs / 1_000_000L
        // If two frames both stamp 33 ms, the second one is counted as skipped.
        if (stampMs <= lastStampMs) { skipped++; return }
        lastStampMs = stampMs
        // Without a gravity reading the phone is taken to stand upright.
        val gravityUp = up
        val deviceUp = gravityUp ?: Vec3(0f, 1f, 0f)
        // The number of quarter turns needed to stand the frame upright for this camera and phone
        // attitude. The rotated bitmap, the intrinsics and the level all use the same count.
        val turns = CameraGeometry.uprightTurns(picked.front, picked.orientation, deviceUp)
        val upright = rotate(frame, turns)
        val k = picked.intrinsics(frame.width, frame.height, zoom, turns)
        val level = CameraLevel(CameraGeometry.upInCamera(picked.front, picked.orientation, turns, deviceUp))
        // Placement depends only on the side and the phone's up, not on the frame.
        val placement = CameraGeometry.placement(picked.front, deviceUp)

        val result = landmarker.detectForVideo(BitmapImageBuilder(upright).build(), stampMs)
        val inferred = SystemClock.elapsedRealtimeNanos()
        // Only the first pose is used, and numPoses is 1. A missing visibility counts as 0.
        val marks = result.landmarks().firstOrNull()
            ?.map { Landmark(it.x(), it.y(), it.visibility().orElse(0f)) }
        val world = result.worldLandmarks().firstOrNull()?.map { WorldPoint(it.x(), it.y(), it.z()) }
        // Hands are searched only when body marks exist, using those marks and the camera matrix.
        val fixes = if (marks != null) hands?.find(upright, marks, k, stampMs) else null
        val handsDone = SystemClock.elapsedRealtimeNanos()
        // BodyPose needs both image and world landmarks. With either one missing, the body is
        // null, and the advice and the shared block receive null.
        val body = if (marks != null && world != null) {
            BodyPose.solve(marks, world, k, level, fixes, held)
        } else {
            null
        }
        // A fixed hand's depth is held for the frames where only its image position is known.
        fixes?.forEachIndexed { i, fix -> if (fix != null) held[i] = fix.palm.z }
        val advice = PlacementAdvice.of(placement, body)
        // The guest reads the frame on the realtime clock.
        val timeNs = if (picked.realtime) sensorNs else arrival
        // The block is written for every analysed frame, with or without a body. bareHands is true
        // only when the hand model is loaded.
        shm?.write(timeNs, body, bareHands = hands != null)
        // The recorder gets the timings (sensor, arrival, inference, hand search, done), the
        // geometry and the raw results, together with the upright bitmap. exposureNs is always 0
        // here.
        recorder?.frame(
            HandCameraRecorder.Frame(
                exposureNs = 0L,
                sensorNs = sensorNs,
                arrivalNs = arrival,
                inferredNs = inferred,
                doneNs = SystemClock.elapsedRealtimeNanos(),
                skipped = skipped,
                thermal = thermal(),
                turns = turns,
                placement = placement,
                gravity = gravityUp,
                intrinsics = k,
                marks = marks?.map { floatArrayOf(it.x, it.y, it.visibility) },
                world = world,
                body = body,
                handsNs = if (hands != null) handsDone - inferred else 0L,
                fixes = fixes,
            ),
            upright,
        )
        // The skipped count restarts only after a frame has been fully analysed and recorded.
        skipped = 0
        // The preview carries the upright bitmap, so the landmark positions match its orientation.
        if (preview) mutableView.value = View(upright, picked.front, advice, marks)
    }

    /**
     * Thermal status is read only on Android 10 and later. Older releases, or a missing power
     * service, give 0.
     */
    private fun thermal(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        } else {
            0
        }

    /**
     * Each close is guarded, so one throw does not stop the others. The models and the block stay
     * open.
     */
    private fun closeCamera() {
        runCatching { session?.close() }
        runCatching { device?.close() }
        runCatching { reader?.close() }
        session = null
        device = null
        reader = null
        // Reset so a reopened camera is not rejected for having timestamps lower than the old
        // stream's.
        lastStampMs = -1L
    }

    private fun fail(error: Throwable) {
        Log.w(TAG, "hand camera failed", error)
        // failed stays true until the next start, and the thread is left running.
        mutableFailed.value = true
        closeCamera()
    }

    /**
     * Throws once stop or release has cleared handler. Inside open, the catch passes this to fail.
     */
    private fun currentHandler(): Handler = synchronized(lock) { handler } ?: throw IllegalStateException("hand camera stopped")

    /** Ends a stopped camera thread once its camera open has reported; true while still wanted. */
    private fun settle(own: Handler): Boolean {
        // The open has reported whatever happens next, so opening is cleared first.
        opening = false
        // Still wanted only if the same handler is current. After a stop, or a stop followed by a
        // new start, it differs.
        if (synchronized(lock) { handler } === own) return true
        // Quitting this thread was deferred by stop or release while the open was pending; it
        // happens here.
        own.looper.quitSafely()
        return false
    }

    private companion object {
        const val TAG = "HandCamera"
        const val MIN_CONFIDENCE = 0.5f
        const val WIDTH = 640
        const val HEIGHT = 480

        /** The largest YUV size no wider than [WIDTH], preferring the 4:3 shape. */
        fun outputSize(characteristics: CameraCharacteristics): Size {
            // Sizes with a width or height above 640 are dropped.
            val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty()
                .filter { it.width <= WIDTH && it.height <= WIDTH }
            // Among 640×480, 320×240 and 640×360, the 4:3 pick is 640×480. With no 4:3 size the
            // largest area wins. With no size at all, 640×480 is assumed.
            return sizes.filter { it.width * 3 == it.height * 4 }.maxByOrNull { it.width }
                ?: sizes.maxByOrNull { it.width * it.height }
                ?: Size(WIDTH, HEIGHT)
        }

        /** [frame] turned clockwise by [turns] quarter turns. */
        fun rotate(frame: Bitmap, turns: Int): Bitmap {
            // floorMod keeps negative turns valid: −1 becomes 3.
            val quarter = Math.floorMod(turns, 4)
            if (quarter == 0) return frame
            val matrix = Matrix().apply { postRotate(90f * quarter) }
            return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        }

        /** A YUV_420_888 image as an ARGB bitmap (BT.601, full range). */
        fun toBitmap(image: Image): Bitmap {
            val width = image.width
            val height = image.height
            val (yPlane, uPlane, vPlane) = image.planes
            val y = yPlane.buffer
            val u = uPlane.buffer
            val v = vPlane.buffer
            val pixels = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // Planes are read through their own row and pixel strides, so both padded and
                    // interleaved layouts decode.
                    val luma = (y.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff)
                    // Chroma is subsampled 2×2: pixel row 3, column 5 reads chroma row 1, column
                    // 2.
                    val chroma = (row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride
                    val cb = (u.get(chroma).toInt() and 0xff) - 128
                    val cr = (v.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                    // Luma 128 with cb = cr = 0 gives grey (128, 128, 128). Channels outside
                    // 0..255 are clamped.
                    val r = (luma + 1.402f * cr).toInt().coerceIn(0, 255)
                    val g = (luma - 0.344136f * cb - 0.714136f * cr).toInt().coerceIn(0, 255)
                    val b = (luma + 1.772f * cb).toInt().coerceIn(0, 255)
                    pixels[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
