/*
 * Runs a background worker thread that reads grayscale stereo camera pairs from native capture and
 * runs a MediaPipe hand landmarker on each eye. It triangulates hands seen once per side in both
 * eyes through the current stereo calibration, then publishes hand or wrist poses and per-frame
 * diagnostics to the shared tracking session. Public setters mostly don't touch detector or
 * calibration state. Instead they queue closures that the worker runs one per loop pass before it
 * handles any frame, so detector banks, calibration and calibrator are changed only from the
 * worker thread. Capture, validation and diagnostic recording are one-shot flags that those
 * closures set and the next frame consumes. Results are exposed through volatile properties, and
 * close() stops the loop, whose finally block releases native capture, detectors, mats and
 * bitmaps.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.handtracking.TrackingPack
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.io.nameWithoutExtension
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Used as the minimum detection, presence and tracking confidence of every landmarker, and again
 * in detect() to drop hands whose handedness score is below it.
 */
private const val HAND_CONFIDENCE = 0.6f

/**
 * The token is passed to every native capture call. The generation tags the hands written to the
 * session, and statistics are published only while it matches the session's generation. When
 * identity is null, calibration is never written to or read from the profile and saved captures
 * are never reloaded, though captured views are still written under a per-generation file name.
 */
class StereoHandEngine(private val context: Context, private val token: Long, private val generation: Long, private val identity: String?) : AutoCloseable {
    val hasStableIdentity get() = identity != null

    /**
     * Cleared only by close(); the main loop and the benchmark loop both stop when it turns false.
     */
    @Volatile private var running = true
    /**
     * Tracking is requested by enabled; debug keeps cameras running for previews and calibration
     * even when tracking is off, because native capture runs while either one is true.
     */
    @Volatile private var enabled = false
    @Volatile private var debug = false
    /**
     * Changed only inside a queued command that first closes the detectors, so the next tracking
     * frame rebuilds banks with the new delegate. With GPU on, adaptive input, the one-hand bank
     * and the parallel right-eye runner are all skipped.
     */
    @Volatile var gpu = false
        private set
    /**
     * Starts as DEFAULT, but setModel only ever assigns LITE or FULL.
     */
    @Volatile var model = HandModel.DEFAULT
        private set
    /**
     * Used only when adaptive input is off or the GPU is selected: true requests 500 permille,
     * false requests 1000.
     */
    @Volatile var halfRateInput = true
        private set
    /**
     * On CPU, the requested input rate comes from processingRate.permille while this is true.
     */
    @Volatile var adaptiveInput = true
        private set
    /**
     * When true on CPU, a second bank limited to one hand is built, and inferenceSchedule picks
     * per frame which bank runs.
     */
    @Volatile var scheduledTracking = true
        private set
    /**
     * When true on CPU, right-eye inference runs on a StereoInferenceRunner alongside the left eye
     * instead of after it.
     */
    @Volatile var cpuParallel = true
        private set
    /**
     * Latest user-facing status; any exception from a queued command replaces it with the error
     * message.
     */
    @Volatile var message: String = context.getString(R.string.spatial_wait_cameras)
        private set
    /**
     * Always replaced with a copy and never changed in place, so a reader on another thread sees
     * one consistent snapshot.
     */
    @Volatile var calibrationProgress = SpatialCalibrationProgress()
        private set
    @Volatile var handStatus = HandTrackingDiagnostics(context.getString(R.string.spatial_wait_hands))
        private set
    /**
     * A new side-by-side bitmap is assigned on each preview refresh; earlier ones are not recycled
     * here.
     */
    @Volatile var preview: Bitmap? = null
        private set
    @Volatile var benchmark: JSONObject? = null
        private set
    /**
     * Requested input rate in thousandths of the full camera rate: 500 is half rate, 1000 is every
     * frame.
     */
    @Volatile var inputRatePermille = 500
        private set
    /**
     * Set to "GPU" or "CPU" once a bank is built and back to null whenever detectors close.
     */
    @Volatile var inferenceBackend: String? = null
        private set
    /**
     * Chooses between the two-hand and one-hand banks by timestamp; it is reset whenever hands are
     * cleared or detectors close, so no choice carries over a model or clock change.
     */
    private val inferenceSchedule = HandInferenceSchedule()
    private val processingRate = HandProcessingRate()
    /**
     * Cumulative counters fed once for every processed pair, including frames where tracking was
     * skipped.
     */
    private val handMetrics = HandTrackingMetrics()
    /**
     * Drained by the worker one closure per loop pass; callers on any thread may add to it.
     */
    private val commands = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * One estimator per side index, 0 and 1; the flag is true for side 1.
     */
    private val gestures = arrayOf(HandGestures(false), HandGestures(true))

    /**
     * Two-hand bank, created lazily on the first frame that passes the tracking gate and discarded
     * by closeDetectors.
     */
    private var detectors: DetectorBank? = null
    /**
     * One-hand bank, built only when scheduled tracking is on and the GPU is off.
     */
    private var fastDetectors: DetectorBank? = null
    /**
     * Reloaded from the saved profile or the bundled base on every resolution change and replaced
     * by a successful solve.
     */
    private var calibration: StereoCalibration? = null
    private var calibrator: StereoCalibrator? = null
    private var joyConFlow: StereoJoyConFlow? = null
    /**
     * One wrist estimator per side, used instead of gestures while Joy-Con wrist-only tracking is
     * on.
     */
    private val joyConPositions = Array(2) { JoyConWristPosition() }
    /**
     * Separate buffers per eye, because the two eyes may be prepared and detected at the same time
     * on different threads.
     */
    private val imageBuffer = HandImageBuffer()
    private val rightImageBuffer = HandImageBuffer()
    private var rightWorker: StereoInferenceRunner? = null
    /**
     * Session frame generation recorded when collection starts; a capture is accepted only while
     * it still equals the session's current generation, and any change stops collection in the
     * loop.
     */
    private var calibrationFrame = 0L
    /**
     * Recomputed on each access. The file name is the 64-character SHA-256 hex of the identity, or
     * of "session:" plus the generation when there is none, so the raw identity never appears in a
     * path.
     */
    private val profile get() = File(context.filesDir, "spatial/calibration-${MessageDigest.getInstance("SHA-256").digest((identity ?: "session:$generation").toByteArray()).joinToString("") { "%02x".format(it) }}.json")
    /**
     * Shares the profile's base name with a "-captures.json" suffix, in the same directory.
     */
    private val captures get() = File(profile.parentFile, "${profile.nameWithoutExtension}-captures.json")
    /**
     * Current camera resolution from frame metadata; it stays 0 until the first frame, and
     * startCalibration refuses to run before then.
     */
    private var width = 0
    private var height = 0
    /**
     * One-shot requests: capture and record are cleared by the first frame that handles them.
     */
    private var capture = false
    private var record = false
    /**
     * Distance in meters awaiting validation; null when none is pending. The loop drops it after 2
     * seconds if no frame consumed it.
     */
    private var verify: Float? = null
    private var validationRequestedAt = 0L
    /**
     * Started as the last stored field is initialized; the properties below are getters without
     * backing fields, so all state is set before the thread's first read.
     */
    private val worker = Thread({ loop() }, "viture-stereo-hands").apply { isDaemon = true; start() }

    val calibrationSource get() = calibration?.source ?: "none"
    val calibrationVerified get() = calibration?.verified ?: false
    /**
     * Reports which lens model the loaded calibration uses, or "none" with no calibration.
     */
    val lensCorrection get() = calibration?.let { if (it.fisheye) "fisheye-points-only" else "pinhole-points-only" } ?: "none"

    /**
     * Write failures are logged and swallowed, so a failed save never aborts the capture or solve
     * that triggered it.
     */
    private fun saveCaptures() {
        try {
            calibrator?.save(captures, identity ?: "session:$generation", width, height)
        } catch (error: Exception) {
            Log.w("StereoCalibration", "Could not save captured views", error)
        }
    }
    /**
     * Written directly rather than queued; the loop picks it up on its next pass.
     */
    fun setEnabled(value: Boolean) { enabled = value }
    fun diagnostics(value: Boolean) { debug = value }
    /**
     * Hands and detectors are cleared before the switch, so no bank built for the old delegate
     * survives it.
     */
    fun setGpu(value: Boolean) { commands.add { clearHands(); closeDetectors(); gpu = value } }
    fun setModel(lite: Boolean) { commands.add { clearHands(); closeDetectors(); model = if (lite) HandModel.LITE else HandModel.FULL } }
    /**
     * Turns adaptive input off, because on CPU adaptive input would otherwise override the fixed
     * half or full rate.
     */
    fun setHalfRate(value: Boolean) {
        commands.add {
            adaptiveInput = false
            halfRateInput = value
            processingRate.reset()
        }
    }
    fun setAdaptiveInput(value: Boolean) {
        commands.add {
            adaptiveInput = value
            processingRate.reset()
        }
    }
    /**
     * Closes detectors because this setting decides whether the one-hand bank exists.
     */
    fun setScheduledTracking(value: Boolean) {
        commands.add {
            clearHands()
            closeDetectors()
            scheduledTracking = value
        }
    }
    /**
     * Closes detectors because banks are built around the right-eye runner, which this setting
     * adds or removes.
     */
    fun setCpuParallel(value: Boolean) {
        commands.add {
            clearHands()
            closeDetectors()
            cpuParallel = value
        }
    }

    /**
     * The id must be 1 to 20 digits, so it can only name a directory directly under
     * spatial/captures, such as the receipt-time folders that recording creates. A bad id throws
     * before anything is queued. The pending state is published at once on the caller's thread,
     * and the queued job replaces it with the result or a failed state carrying the error message.
     */
    @Throws(JSONException::class)
    fun benchmarkSavedCapture(id: String) {
        require(id.matches(Regex("[0-9]{1,20}")))
        benchmark = JSONObject().put("state", "pending").put("capture", id)
        commands.add {
            benchmark = try {
                benchmarkCapture(id)
            } catch (error: Exception) {
                JSONObject().put("state", "failed").put("error", error.message)
            }
        }
    }
    /**
     * Setting debug keeps cameras running even while tracking is off. The command fails, showing a
     * message, until a frame has fixed the resolution. It then discards any previous calibrator
     * and its views and immediately saves, overwriting the captures file with the new empty set.
     */
    fun startCalibration() {
        debug = true
        commands.add {
            if (width <= 0 || height <= 0) throw IllegalStateException(context.getString(R.string.spatial_wait_previews))
            calibrator?.close()
            calibrator = StereoCalibrator(context)
            calibrationFrame = SpatialTracking.session.trackingFrameGeneration
            calibrationProgress = SpatialCalibrationProgress(true)
            saveCaptures()
            message = context.getString(R.string.spatial_collect_instructions)
        }
    }
    /**
     * Fails with a hint unless collection is active and the session's frame generation still
     * matches the one recorded at start; otherwise it arms the capture flag for the next frame.
     */
    fun captureCalibration() {
        commands.add {
            if (!calibrationProgress.collecting ||
                calibrationFrame != SpatialTracking.session.trackingFrameGeneration
            ) {
                throw IllegalStateException(context.getString(R.string.spatial_saved_views_hint))
            }
            capture = true
            calibrationProgress = calibrationProgress.copy(
                capturing = true,
                captureMessage = context.getString(R.string.spatial_capture_pending)
            )
        }
    }
    fun recordDiagnostic() { commands.add { record = true } }
    /**
     * The range check runs inside the command, so a value outside 0.15 to 1.5 m, such as 0.1,
     * becomes a message instead of an exception to the caller.
     */
    fun validateCalibration(meters: Float) {
        commands.add {
            require(meters.isFinite() && meters in 0.15f..1.5f)
            verify = meters
            validationRequestedAt = System.nanoTime()
            calibrationProgress = calibrationProgress.copy(
                validating = true,
                validationMessage = context.getString(R.string.spatial_validation_pending)
            )
        }
    }
    /**
     * Views are saved before solving. If solve throws, the previous calibration stays in place and
     * the error becomes the message; the finally block clears the solving flag either way.
     * Detectors close only after a successful solve, and the result is persisted only with a
     * stable identity.
     */
    fun solveCalibration() {
        commands.add {
            val source = calibrator ?: throw IllegalStateException(context.getString(R.string.spatial_start_first))
            saveCaptures()
            calibrationProgress = calibrationProgress.copy(solving = true)
            try {
                val solved = source.solve(identity ?: "session:$generation", width, height)
                clearHands(); closeDetectors()
                calibration?.close(); calibration = solved
                calibrationProgress = calibrationProgress.copy(fitted = true)
                if (identity != null) solved.save(profile)
                message = context.getString(R.string.spatial_fit_ready, solved.error)
            } finally {
                calibrationProgress = calibrationProgress.copy(solving = false)
            }
        }
    }

    /**
     * Reads the whole model file and compares its SHA-256 with the model's expected hash before
     * building anything. The bytes are copied into a direct buffer and rewound, because put leaves
     * the position at the end. VIDEO running mode requires strictly increasing timestamps, which
     * is why callers keep a timestamp floor.
     */
    private fun detector(selected: HandModel = model, useGpu: Boolean = gpu, maxHands: Int = 2): HandLandmarker {
        val bytes = TrackingPack.file(context, selected.file).readBytes()
        val checksum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (checksum != selected.sha256) throw IllegalStateException(context.getString(R.string.spatial_model_checksum_error))
        return HandLandmarker.createFromOptions(context, HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetBuffer(ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { rewind() })
                    .setDelegate(if (useGpu) Delegate.GPU else Delegate.CPU)
                    .build()
            )
            .setRunningMode(RunningMode.VIDEO)
            .setNumHands(maxHands)
            .setMinHandDetectionConfidence(HAND_CONFIDENCE)
            .setMinHandPresenceConfidence(HAND_CONFIDENCE)
            .setMinTrackingConfidence(HAND_CONFIDENCE)
            .build())
    }

    /**
     * When a runner exists, the right landmarker is created on the runner's thread, the same one
     * that later runs and closes it. If creating the right one throws, the already-built left one
     * is closed before the error is rethrown.
     */
    private fun createBank(
        selected: HandModel,
        useGpu: Boolean,
        maxHands: Int,
        worker: StereoInferenceRunner?
    ): DetectorBank {
        val left = detector(selected, useGpu, maxHands)
        return try {
            val right = worker?.onRight { detector(selected, useGpu, maxHands) }
                ?: detector(selected, useGpu, maxHands)
            DetectorBank(left, right, maxHands)
        } catch (error: Throwable) {
            left.close()
            throw error
        }
    }

    /**
     * The finally block makes sure the right landmarker is closed, on the runner's thread when
     * there is one, even if closing the left throws.
     */
    private fun closeBank(bank: DetectorBank?, worker: StereoInferenceRunner?) {
        bank ?: return
        try {
            bank.left.close()
        } finally {
            if (worker != null) {
                worker.onRight { bank.right.close() }
            } else {
                bank.right.close()
            }
        }
    }

    /**
     * Side is 0 for a hand classified "Left" and 1 for any other label; points are in image
     * pixels.
     */
    private data class Detection(val side: Int, val points: List<Point>)

    /**
     * Lifts pixel points into vectors with z set to 0, or returns null for an absent detection.
     */
    private fun imagePoints(detection: Detection?): List<SpatialVector>? =
        detection?.points?.map { SpatialVector(it.x.toFloat(), it.y.toFloat(), 0f) }

    /**
     * rawCount counts every landmark set the model returned, before handedness filtering;
     * inferenceMs covers only the detectForVideo call.
     */
    private data class Detections(
        val hands: List<Detection>,
        val rawCount: Int,
        val inferenceMs: Float
    )

    private class DetectorBank(
        val left: HandLandmarker,
        val right: HandLandmarker,
        val maxHands: Int
    ) {
        /**
         * Raw counts from the previous frame run on this bank, reported in diagnostics; -1 until
         * the bank has run once.
         */
        var previousLeftRaw = -1
        var previousRightRaw = -1
    }

    private fun detect(
        detector: HandLandmarker,
        bitmap: Bitmap,
        timestamp: Long,
        buffer: HandImageBuffer,
        wristOnly: Boolean
    ) = detect(detector, timestamp, wristOnly) { buffer.image(bitmap) }

    /**
     * The image is closed in finally even when detection throws. Hands with no handedness category
     * or a score below 0.6 are skipped. Normalized landmarks are scaled to pixels, so x 0.5 on a
     * 640-wide image becomes 320. In wrist-only mode just the first landmark, the wrist, is kept.
     */
    private fun detect(
        detector: HandLandmarker,
        timestamp: Long,
        wristOnly: Boolean,
        prepareImage: () -> MPImage
    ): Detections {
        val mpImage = prepareImage()
        try {
            val started = System.nanoTime()
            val result = detector.detectForVideo(mpImage, timestamp)
            val elapsed = (System.nanoTime() - started) / 1_000_000f
            val hands = ArrayList<Detection>()
            result.landmarks().forEachIndexed { index, landmarks ->
                val classification =
                    result.handedness()[index].firstOrNull()
                        ?: return@forEachIndexed
                if (classification.score() < HAND_CONFIDENCE) return@forEachIndexed
                val tracked = if (wristOnly) landmarks.take(1) else landmarks
                val side = if (classification.categoryName() == "Left") 0 else 1
                hands += Detection(
                    side,
                    tracked.map {
                        Point(
                            it.x().toDouble() * mpImage.width,
                            it.y().toDouble() * mpImage.height
                        )
                    }
                )
            }
            return Detections(hands, result.landmarks().size, elapsed)
        } finally {
            mpImage.close()
        }
    }

    /**
     * Fields are nulled before anything closes, so a throwing close never leaves references to
     * closed landmarkers. Nested finally blocks close both banks even if one fails. The shared
     * right-eye runner is closed last, since both banks close their right landmarker on it.
     */
    private fun closeDetectors() {
        inferenceBackend = null
        inferenceSchedule.reset()
        processingRate.reset()
        val current = detectors
        val low = fastDetectors
        val worker = rightWorker
        detectors = null
        fastDetectors = null
        rightWorker = null
        try {
            closeBank(current, worker)
        } finally {
            try {
                closeBank(low, worker)
            } finally {
                worker?.close()
            }
        }
    }

    /**
     * When the runner's pair call returns null, both tasks run one after the other on this thread
     * instead.
     */
    private fun detectPair(
        left: HandLandmarker,
        right: HandLandmarker,
        leftImage: Bitmap,
        rightImage: Bitmap,
        timestamp: Long,
        worker: StereoInferenceRunner?,
        wristOnly: Boolean
    ): Pair<Detections, Detections> {
        val leftTask = { detect(left, leftImage, timestamp, imageBuffer, wristOnly) }
        val rightTask = { detect(right, rightImage, timestamp, rightImageBuffer, wristOnly) }
        if (worker == null) return leftTask() to rightTask()
        return worker.pair(leftTask, rightTask) ?: (leftTask() to rightTask())
    }

    /**
     * Same as detectPair, but wraps the raw grayscale arrays using the current width and height
     * instead of bitmaps.
     */
    private fun detectRawPair(
        left: HandLandmarker,
        right: HandLandmarker,
        leftGray: ByteArray,
        rightGray: ByteArray,
        timestamp: Long,
        worker: StereoInferenceRunner?,
        wristOnly: Boolean
    ): Pair<Detections, Detections> {
        val leftTask = {
            detect(left, timestamp, wristOnly) {
                imageBuffer.image(
                    leftGray,
                    width,
                    height
                )
            }
        }
        val rightTask = {
            detect(right, timestamp, wristOnly) {
                rightImageBuffer.image(
                    rightGray,
                    width,
                    height
                )
            }
        }
        if (worker == null) return leftTask() to rightTask()
        return worker.pair(leftTask, rightTask) ?: (leftTask() to rightTask())
    }

    /**
     * Requires a loaded calibration and closes the live detectors first; the live loop rebuilds
     * them lazily afterwards. Every configuration runs on CPU with its own runner and schedule, so
     * results don't depend on the live settings. Wrist-only mode follows the session's current
     * Joy-Con setting.
     */
    private fun benchmarkCapture(id: String): JSONObject {
        val captureDir = File(context.filesDir, "spatial/captures/$id")
        val solved = calibration ?: throw IllegalStateException("Load the saved calibration before benchmarking")
        val wristOnly = SpatialTracking.joyConsEnabled
        val images = ArrayList<Mat>()
        val bitmaps = ArrayList<Bitmap>()
        val results = JSONArray()
        clearHands(); closeDetectors()
        try {
            for (name in listOf("left", "right")) {
                // imread yields an empty Mat for a missing or unreadable file, so its 0 columns
                // fail the dimension check below.
                val gray = Imgcodecs.imread(File(captureDir, "$name.png").path, Imgcodecs.IMREAD_GRAYSCALE)
                images += gray
                if (gray.cols() != width || gray.rows() != height) throw IllegalStateException("Saved pair has incompatible dimensions")
                val rgba = Mat()
                try {
                    Imgproc.cvtColor(gray, rgba, Imgproc.COLOR_GRAY2RGBA)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmaps += bitmap
                    Utils.matToBitmap(rgba, bitmap)
                } finally {
                    rgba.release()
                }
            }
            val modes = listOf(
                Triple(HandModel.FULL, true, false),
                Triple(HandModel.FULL, true, true),
                Triple(HandModel.LITE, true, true),
                Triple(HandModel.FULL, true, false)
            )
            // Each configuration gets its own schedule and runner, so state from one mode never
            // affects the next.
            for ((selectedModel, parallel, scheduledTracking) in modes) {
                val schedule = HandInferenceSchedule()
                val runner = if (parallel) StereoInferenceRunner() else null
                val samples = ArrayList<Double>()
                val details = JSONArray()
                var full: DetectorBank? = null
                var second: DetectorBank? = null
                try {
                    // Banks are always built with the GPU off, which is why the result reports the
                    // CPU backend.
                    full = createBank(selectedModel, false, 2, runner)
                    if (scheduledTracking) {
                        second = createBank(selectedModel, false, 1, runner)
                    }
                    // Synthetic timestamps 80 ms apart starting at 1,000 ms, so index 0 is 1,000
                    // and index 23 is 2,840, strictly increasing as VIDEO mode requires.
                    repeat(24) { index ->
                        if (!running) throw IllegalStateException("Tracking stopped during benchmark")
                        val timestamp = index * 80L + 1_000L
                        val started = System.nanoTime()
                        val selectedBank = if (scheduledTracking) {
                            if (schedule.select(timestamp) == 1) second!! else full!!
                        } else {
                            full!!
                        }
                        val leftDetector = selectedBank.left
                        val rightDetector = selectedBank.right
                        val pair = detectPair(
                            leftDetector,
                            rightDetector,
                            bitmaps[0],
                            bitmaps[1],
                            timestamp,
                            runner,
                            wristOnly
                        )
                        val left = pair.first
                        val right = pair.second
                        val leftHands = left.hands
                        val rightHands = right.hands
                        if (scheduledTracking) {
                            schedule.observe(
                                timestamp,
                                leftHands.map { it.side },
                                rightHands.map { it.side },
                                left.rawCount,
                                right.rawCount
                            )
                        }
                        // Measured from before bank selection, so it covers both eyes' inference
                        // and the schedule update.
                        val accelerationMs = (System.nanoTime() - started) / 1_000_000.0
                        val handsArray = JSONArray()
                        val joyConsArray = JSONArray()
                        val wristsArray = JSONArray()
                        // A side is triangulated only when each eye holds exactly one hand of that
                        // side; singleOrNull yields null for zero or several.
                        repeat(2) { side ->
                            val leftHand = leftHands.singleOrNull { it.side == side }
                            val rightHand = rightHands.singleOrNull { it.side == side }
                            val landmarks = if (leftHand != null && rightHand != null)
                                solved.triangulateLandmarksRaw(leftHand.points, rightHand.points)
                            else null
                            // Landmark 0 is the wrist; non-finite positions are left out of the
                            // output.
                            landmarks?.get(0)
                                ?.takeIf(SpatialVector::finite)
                                ?.let {
                                    wristsArray.put(
                                        JSONObject()
                                            .put("side", side)
                                            .put("position", JSONArray(it.array().toList()))
                                    )
                                }
                            // Each frame uses a newly constructed estimator and a default pose,
                            // and the millisecond timestamp is converted to nanoseconds by
                            // multiplying by 1,000,000.
                            val hand = if (wristOnly || landmarks == null) null else HandGestures(side == 1)
                                .estimate(landmarks, SpatialPose(), timestamp * 1_000_000L, imagePoints(leftHand), imagePoints(rightHand))
                            val joyCon = if (wristOnly && landmarks != null)
                                JoyConWristPosition().estimate(landmarks, SpatialPose(), timestamp * 1_000_000L) else null
                            joyCon?.let {
                                joyConsArray.put(
                                    JSONObject()
                                        .put("side", side)
                                        .put("position", JSONArray(it.pose.position.array().toList()))
                                )
                            }
                            if (hand != null) handsArray.put(JSONObject().put("side", side).put("flags", hand.flags())
                                .put("position", JSONArray(hand.pose.position.array().toList()))
                                .put("trigger", hand.trigger.toDouble()).put("grip", hand.grip))
                        }
                        // The first 4 of 24 frames are left out as warm-up, leaving 20 timed
                        // samples.
                        if (index >= 4) {
                            samples += accelerationMs
                            details.put(
                                JSONObject()
                                    .put("left", leftHands.size)
                                    .put("right", rightHands.size)
                                    .put("hands", handsArray)
                                    .put("joyCons", joyConsArray)
                                    .put("wrists", wristsArray)
                                    .put("inferenceHandLimit", selectedBank.maxHands)
                                    .put("leftRawHands", left.rawCount)
                                    .put("rightRawHands", right.rawCount)
                                    .put("leftInferenceMs", left.inferenceMs.toDouble())
                                    .put("rightInferenceMs", right.inferenceMs.toDouble())
                            )
                        }
                    }
                } finally {
                    try {
                        closeBank(full, runner)
                    } finally {
                        try {
                            closeBank(second, runner)
                        } finally {
                            runner?.close()
                        }
                    }
                }
                // With 20 ascending samples, the median is the mean of indices 9 and 10, and the
                // p95 value is index 18, the 19th of 20.
                val sorted = samples.sorted()
                results.put(
                    JSONObject()
                        .put("model", selectedModel.name)
                        .put("parallel", parallel)
                        .put("medianMs", (sorted[9] + sorted[10]) / 2.0)
                        .put("scheduled", scheduledTracking)
                        .put("p95Ms", sorted[18])
                        .put("samples", details)
                )
            }
            return JSONObject().put("state", "completed").put("capture", id).put("backend", "CPU")
                .put("wristOnly", wristOnly)
                .put("imagePreprocessing", HandImageBuffer.PREPROCESSING)
                .put("lensCorrection", lensCorrection)
                .put("scope", "Saved stereo pair replay; not live tracking or external latency")
                .put("results", results)
        } finally {
            // Runs on success and failure alike, so decoded images and bitmaps are freed and the
            // published hands emptied.
            images.forEach(Mat::release)
            bitmaps.forEach(Bitmap::recycle)
            clearHands()
        }
    }

    /**
     * Besides resetting every per-side estimator, flow, schedule and rate, it publishes two empty
     * hands under this generation so consumers stop seeing the last poses.
     */
    private fun clearHands() {
        gestures.forEach(HandGestures::reset)
        joyConPositions.forEach(JoyConWristPosition::reset)
        joyConFlow?.reset()
        inferenceSchedule.reset()
        processingRate.reset()
        SpatialTracking.session.setHands(
            generation,
            SpatialHand(),
            SpatialHand()
        )
    }

    /**
     * Waits for the native tracking pack and shows download progress as a percentage. If the wait
     * fails, the failure message is shown only while still running, so a close during the wait
     * exits quietly.
     */
    private fun loop() {
        if (!TrackingPack.awaitNative(context, { running }) { state ->
                if (state is AddonPack.State.Downloading) {
                    message = context.getString(
                        R.string.tracking_pack_downloading,
                        (state.progress * 100).toInt()
                    )
                }
            }) {
            if (running) message = context.getString(R.string.tracking_pack_failed)
            return
        }
        // Per-eye grayscale mats and byte arrays start empty and are reallocated on every
        // resolution change; rgb is reused for preview conversion.
        var left = Mat(); var right = Mat(); val rgb = Mat()
        var leftBytes = ByteArray(0); var rightBytes = ByteArray(0)
        // Native frames land in these 4 MiB buffers. Copying out with get throws
        // BufferUnderflowException if width times height exceeds the buffer's capacity.
        val nativeLeft = ByteBuffer.allocateDirect(4 * 1024 * 1024)
        val nativeRight = ByteBuffer.allocateDirect(4 * 1024 * 1024)
        // Metadata slots used below: 0 and 1 width and height, 2 source time in seconds, 3 receipt
        // time in nanoseconds, 6 a synchronization flag, 7 source frame number, 8 a value passed
        // through to statistics.
        val nativeMeta = DoubleArray(9); val nativeIntrinsics = FloatArray(7)
        val cameraClock = CameraClock()
        var leftPreview: Bitmap? = null; var rightPreview: Bitmap? = null
        var lastSequence = 0L; var droppedFrames = 0L; var receivedFrames = 0L
        var lastSourceNs = 0L; var lastSourceFrame = 0L; var lastPreviewNs = 0L
        // Detector timestamps must keep increasing between frames.
        var lastTimestampMs = 0L
        // Last state and rate sent to native capture, so the native call is made only when either
        // changes.
        var inputState = false
        var inputPermille = 1000
        var measuredFps = 0f
        try {
            if (!TrackingPack.loadNative(context)) throw IllegalStateException(context.getString(R.string.spatial_opencv_load_error))
            joyConFlow = StereoJoyConFlow()
            while (running) {
                // One queued command runs per pass and the loop restarts, so every pending command
                // finishes before the next frame is handled. A throwing command only sets the
                // message.
                val command = commands.poll()
                if (command != null) {
                    try {
                        command()
                    } catch (error: Exception) {
                        message = error.message ?: error.toString()
                    }
                    continue
                }
                // A validation not picked up by a frame within 2 seconds is cancelled with a
                // no-frame message.
                if (verify != null &&
                    System.nanoTime() - validationRequestedAt > 2_000_000_000L) {
                    verify = null
                    calibrationProgress = calibrationProgress.copy(
                        validating = false,
                        validationMessage = context.getString(R.string.spatial_no_camera_frame)
                    )
                }
                val desired = enabled || debug
                // Adaptive or half rate applies only while tracking with nothing calibration- or
                // capture-related pending; collecting, capturing, validating or recording forces
                // every frame at 1000.
                val desiredInput = if (enabled && !calibrationProgress.collecting &&
                    !capture && verify == null && !record) {
                    if (adaptiveInput && !gpu) processingRate.permille
                    else if (halfRateInput) 500 else 1000
                } else 1000
                inputRatePermille = desiredInput
                if (desired != inputState || desiredInput != inputPermille) {
                    VitureSdk.nativeCapture(token, desired, desiredInput)
                    // Hands are emptied when capture turns off, so consumers don't keep stale
                    // poses.
                    if (!desired) clearHands()
                    inputState = desired; inputPermille = desiredInput
                }
                if (!inputState) { Thread.sleep(20); continue }

                val required = !enabled || capture
                val sequence = VitureSdk.nativeStereo(token, nativeLeft, nativeRight, nativeMeta, nativeIntrinsics, required)
                // A non-positive sequence means no new pair; the loop waits 5 ms and checks
                // commands again.
                if (sequence <= 0L) { Thread.sleep(5); continue }
                // Frames skipped are the sequence gap minus one: from 10 to 13 adds 2 dropped. A
                // gap that doesn't increase is floored at 1, so it adds none.
                val dropped = if (lastSequence > 0) (sequence - lastSequence).coerceAtLeast(1) else 1L
                if (lastSequence > 0) droppedFrames += dropped - 1L
                receivedFrames += 1
                val captureStarted = System.nanoTime()
                val sourceNs = (nativeMeta[2] * 1e9).toLong(); val receiptNs = nativeMeta[3].toLong()
                val sourceFrame = nativeMeta[7].toLong()
                // A source time that fails to increase, even by staying equal, is treated as a
                // clock reset. Detectors are rebuilt and the timestamp floor returns to 0, because
                // VIDEO mode rejects timestamps that don't increase.
                if (sourceNs <= lastSourceNs) {
                    clearHands(); message = context.getString(R.string.spatial_clock_reset)
                    closeDetectors(); lastTimestampMs = 0
                }
                // Instant rate is frames advanced times 1e9 over nanoseconds elapsed, so 2 frames
                // in 33,333,333 ns gives 60; it is then smoothed with weights 0.9 old and 0.1 new.
                if (lastSourceNs > 0 && sourceNs > lastSourceNs) {
                    val instantRate = (sourceFrame - lastSourceFrame).coerceAtLeast(1) * 1e9f / (sourceNs - lastSourceNs)
                    measuredFps = if (measuredFps == 0f) instantRate else measuredFps * 0.9f + instantRate * 0.1f
                }
                lastSequence = sequence; lastSourceNs = sourceNs; lastSourceFrame = sourceFrame
                // 0 when the camera clock can't map this frame yet, which later blocks tracking as
                // CLOCK_NOT_READY.
                val alignedCameraNs = cameraClock.map(sourceNs, receiptNs) ?: 0L
                val frameGeneration =
                    SpatialTracking.session.trackingFrameGeneration
                // A change of tracking frame generation during collection invalidates the views'
                // common frame, so collection and any pending capture stop.
                if (calibrator != null && calibrationProgress.collecting &&
                    calibrationFrame != frameGeneration) {
                    capture = false
                    message = context.getString(R.string.spatial_frame_changed)
                    calibrationProgress = calibrationProgress.copy(
                        collecting = false,
                        capturing = false,
                        captureMessage = message
                    )
                }
                val observation = HandObservation(alignedCameraNs, generation, frameGeneration)
                // Head pose at the camera time, using the metadata synchronization flag; a null
                // pose blocks calibration capture.
                val head = observation.headPose(SpatialTracking.session, nativeMeta[6] > 0)
                val nextWidth = nativeMeta[0].toInt(); val nextHeight = nativeMeta[1].toInt()
                // Also runs on the first frame, since width starts at 0. Resizing rebuilds buffers
                // and mats, drops preview bitmaps and detectors, and reloads calibration,
                // preferring the saved profile and otherwise the bundled base asset. It then
                // restores saved views when a stable identity exists.
                if (nextWidth != width || nextHeight != height) {
                    clearHands(); closeDetectors(); width = nextWidth; height = nextHeight
                    leftBytes = ByteArray(width * height)
                    rightBytes = ByteArray(width * height)
                    left.release(); right.release()
                    left = Mat(height, width, CvType.CV_8UC1); right = Mat(height, width, CvType.CV_8UC1)
                    leftPreview?.recycle(); rightPreview?.recycle()
                    leftPreview = null
                    rightPreview = null
                    calibration?.close()
                    val saved = if (identity != null) runCatching { profile.readText() }.getOrNull() else null
                    calibration = StereoCalibrationProfile.select(saved, {
                        runCatching { context.assets.open(StereoCalibrationProfile.BASE_ASSET).bufferedReader().use { it.readText() } }.getOrNull()
                    }, identity, width, height)?.let { StereoCalibration.fromProfile(it) }
                    calibrator?.close(); calibrator = null
                    calibrationProgress = SpatialCalibrationProgress(
                        fitted = calibration != null
                    )
                    val calibrationKind = when {
                        calibration?.verified == true -> context.getString(R.string.spatial_device_loaded)
                        calibration?.bundledBase == true -> context.getString(R.string.spatial_base_loaded)
                        else -> context.getString(R.string.spatial_calibration_needed)
                    }
                    message = context.getString(R.string.spatial_stereo_loaded, width, height, calibrationKind)
                    if (identity != null) calibrator = StereoCalibrator.load(context, captures, identity, width, height)
                    calibrator?.let { restored ->
                        calibrationFrame = -1L
                        message = context.getString(R.string.spatial_restored, restored.observations.size)
                        calibrationProgress = calibrationProgress.copy(
                            views = restored.observations.size,
                            captureMessage = message
                        )
                    }
                }
                // Both buffers are rewound before copying, since a previous get left their
                // positions at the end.
                nativeLeft.position(0); nativeLeft.get(leftBytes); nativeRight.position(0); nativeRight.get(rightBytes)
                val wristOnly = SpatialTracking.joyConsEnabled
                // Previews refresh at most every 150 ms, and only in debug mode.
                val showPreview = debug && captureStarted - lastPreviewNs > 150_000_000L
                // Mats are filled only when something needs them; hand inference reads the byte
                // arrays directly.
                if (capture || verify != null || record || showPreview || wristOnly) {
                    left.put(0, 0, leftBytes); right.put(0, 0, rightBytes)
                }
                if (capture) {
                    capture = false
                    // Board detection needs a head pose; the view is kept only if the tracking
                    // frame is still current, otherwise its mats are released here.
                    val detected = if (head != null) calibrator?.detect(left, right, head) else null
                    val currentFrame = SpatialTracking.session.isCurrentTrackingFrame(generation, frameGeneration)
                    if (detected != null && currentFrame) {
                        calibrator!!.observations.add(detected)
                        calibrationProgress = calibrationProgress.copy(
                            views = calibrator!!.observations.size
                        )
                        saveCaptures()
                        message = context.getString(
                            R.string.spatial_captured,
                            calibrator!!.observations.size
                        )
                    } else {
                        detected?.let { mats -> listOf(mats.objects, mats.left, mats.right).forEach(Mat::release) }
                        // The first matching reason wins: no calibrator, recenter pending,
                        // recenter needed, unsynchronized frame, and otherwise too few common
                        // corners.
                        message = when {
                            calibrator == null ->
                                context.getString(R.string.spatial_tap_start)
                            SpatialTracking.session.recenterPending ->
                                context.getString(R.string.spatial_capture_recenter_pending)
                            SpatialTracking.session.needsRecenter ->
                                context.getString(R.string.spatial_capture_recenter)
                            head == null || !currentFrame -> context.getString(R.string.spatial_capture_unsynchronized)
                            else -> context.getString(
                                R.string.spatial_capture_corners,
                                calibrator?.commonCorners ?: 0
                            )
                        }
                    }
                    calibrationProgress =
                        calibrationProgress.copy(capturing = false, captureMessage = message)
                }

                // Local snapshots, so the whole frame uses one calibration even if a command
                // replaces it before the next pass.
                val solved = calibration
                val distance = verify
                if (distance != null) {
                    verify = null
                    var board: BoardObservation? = null
                    var live: StereoCalibrator? = null
                    try {
                        if (solved == null) throw IllegalStateException(context.getString(R.string.spatial_align_first))
                        // A temporary calibrator is used only to find the board in this frame; its
                        // mats and the calibrator itself are released in finally.
                        live = StereoCalibrator(context)
                        board = live.detect(left, right, SpatialPose())
                        val landmarks = board?.let { solved.triangulateRaw(it.left, it.right) }
                        val distanceResult = CalibrationDistanceCheck.evaluate(
                            context,
                            distance,
                            live.commonCorners,
                            landmarks
                        )

                        // Acceptance marks the calibration verified and, with a stable identity,
                        // saves it; without one, the message says it applies to this session only.
                        if (distanceResult.accepted) {
                            solved.verified = true
                            if (identity != null) solved.save(profile)
                            val scope = if (identity == null) context.getString(R.string.spatial_validation_session) else context.getString(R.string.spatial_validation_saved)
                            calibrationProgress = calibrationProgress.copy(validationMessage = distanceResult.message + " " + scope)
                        } else {
                            calibrationProgress = calibrationProgress.copy(
                                validationMessage = distanceResult.message
                            )
                        }
                    } catch (error: Exception) {
                        Log.w("StereoCalibration", "Distance validation failed", error)
                        // Only the first line of the error message is shown to the user.
                        val reason = error.message?.substringBefore('\n')
                            ?: context.getString(R.string.spatial_processing_failed)
                        calibrationProgress = calibrationProgress.copy(
                            validationMessage = context.getString(R.string.spatial_validation_error, reason)
                        )
                    } finally {
                        calibrationProgress = calibrationProgress.copy(validating = false)
                        board?.let { mats -> listOf(mats.objects, mats.left, mats.right).forEach(Mat::release) }
                        live?.close()
                    }
                }

                var leftHands = emptyList<Detection>()
                var rightHands = emptyList<Detection>()
                val diagnosticStates =
                    Array(2) { HandObservationDiagnostic(HandObservationOutcome.NO_MATCHING_DETECTION) }
                var pose = head
                var handsTracked = false
                var attemptedTracking = false
                val status: HandTrackingDiagnostics
                // Tracking runs only when enabled, with a calibration ready for tracking, a mapped
                // clock, a still-current tracking frame, and a camera time 0 to 200 ms old.
                if (enabled && solved != null && solved.readyForTracking &&
                    alignedCameraNs > 0L &&
                    SpatialTracking.session.isCurrentTrackingFrame(generation, frameGeneration) &&
                    (System.nanoTime() - alignedCameraNs) in 0..200_000_000L
                ) {
                    // Time between this frame's arrival and the start of inference, in
                    // milliseconds.
                    val pendingMs = (System.nanoTime() - captureStarted) / 1_000_000f
                    // If building a bank fails, tracking is disabled and hands cleared. The
                    // failure is recorded in metrics and status, and continue skips this frame's
                    // statistics and publishing.
                    if (detectors == null) {
                        try {
                            rightWorker = if (cpuParallel && !gpu) StereoInferenceRunner() else null
                            detectors = createBank(model, gpu, 2, rightWorker)
                            if (scheduledTracking && !gpu) {
                                fastDetectors = createBank(model, false, 1, rightWorker)
                            }
                            inferenceBackend = if (gpu) "GPU" else "CPU"
                        } catch (error: Exception) {
                            closeDetectors()
                            enabled = false
                            clearHands()
                            message = context.getString(R.string.spatial_inference_error, error.message ?: "")
                            val failed = HandObservationDiagnostic(HandObservationOutcome.INFERENCE_UNAVAILABLE)
                            handMetrics.observe(sequence, false, failed, failed)
                            handStatus = HandTrackingDiagnostics(
                                message,
                                observationTimeNs = alignedCameraNs,
                                observationAgeMs = (System.nanoTime() - alignedCameraNs) / 1_000_000f,
                                left = failed,
                                right = failed,
                                observations = handMetrics.snapshot()
                            )
                            continue
                        }
                    }
                    // Keeps detector timestamps strictly increasing: a camera time of 5,000 ms
                    // after a previous 5,000 ms becomes 5,001.
                    val timestampMs = maxOf(alignedCameraNs / 1_000_000, lastTimestampMs + 1L)
                    val started = System.nanoTime()
                    val scheduled = scheduledTracking && !gpu
                    // A schedule result of 1 selects the one-hand bank; otherwise, or when not
                    // scheduled, the two-hand bank runs.
                    val bank = if (scheduled && inferenceSchedule.select(timestampMs) == 1) fastDetectors!! else detectors!!
                    val pair = detectRawPair(
                        bank.left, bank.right, leftBytes, rightBytes, timestampMs, rightWorker, wristOnly)
                    val foundLeft = pair.first.hands
                    val foundRight = pair.second.hands
                    if (scheduled) {
                        inferenceSchedule.observe(
                            timestampMs,
                            foundLeft.map { it.side },
                            foundRight.map { it.side },
                            pair.first.rawCount,
                            pair.second.rawCount
                        )
                    }
                    val inferenceMs = (System.nanoTime() - started) / 1_000_000f
                    // Synchronization comes from the metadata flag or, failing that, a native
                    // query on the source time, so this pose can exist when the earlier head pose
                    // was null.
                    val cameraSynchronized = nativeMeta[6] > 0.0 ||
                        VitureSdk.nativeCameraSynchronized(token, nativeMeta[2])
                    val trackedPose = observation.headPose(SpatialTracking.session, cameraSynchronized)
                    val hands = Array(2) { SpatialHand() }
                    // Flow tracking is fed only in wrist-only mode; in hand mode its state is
                    // reset every frame.
                    if (wristOnly) joyConFlow?.begin(left, right, alignedCameraNs) else joyConFlow?.reset()
                    var matched = 0
                    var triangulated = 0
                    for (side in 0 until 2) {
                        val leftMatches = foundLeft.filter { it.side == side }
                        val rightMatches = foundRight.filter { it.side == side }
                        val leftHand = leftMatches.singleOrNull()
                        val rightHand = rightMatches.singleOrNull()
                        // A side counts as matched only when each eye found exactly one hand
                        // labelled with that side.
                        val landmarks = if (leftHand != null && rightHand != null) {
                            matched++
                            solved.triangulateLandmarksRaw(leftHand.points, rightHand.points)
                        } else null
                        // Counts sides where triangulation produced at least one usable landmark.
                        if (landmarks != null && landmarks.any { it != null }) triangulated++
                        var hand = if (landmarks != null && trackedPose != null) {
                            if (wristOnly) {
                                joyConPositions[side].estimate(
                                    landmarks, trackedPose.times(solved.cameraToHead), alignedCameraNs)
                            } else {
                                gestures[side].estimate(
                                    landmarks, trackedPose.times(solved.cameraToHead), alignedCameraNs,
                                    imagePoints(leftHand), imagePoints(rightHand))
                            }
                        } else null
                        var source = if (hand != null) "landmarks" else "none"
                        var used = landmarks
                        if (wristOnly && trackedPose != null) {
                            // A fresh stereo wrist estimate reseeds optical flow with both eyes'
                            // wrist pixels.
                            if (hand != null && leftHand != null && rightHand != null && landmarks != null) {
                                joyConFlow?.seed(side, leftHand.points.first(), rightHand.points.first(), alignedCameraNs)
                            } else if (leftMatches.size <= 1 && rightMatches.size <= 1) {
                                // Fall back to the wrist points followed by optical flow.
                                val flow = joyConFlow?.points(side)
                                if (flow != null) {
                                    val flowLandmarks = solved.triangulateLandmarksRaw(flow.left, flow.right)
                                    val flowHand = if (flowLandmarks != null) {
                                        joyConPositions[side].estimate(
                                            flowLandmarks, trackedPose.times(solved.cameraToHead), alignedCameraNs)
                                    } else null
                                    if (flowHand != null) {
                                        used = flowLandmarks
                                        hand = flowHand
                                        source = "stereo_flow"
                                    }
                                }
                            }
                        }
                        // The first failing stage wins: acceptance, ambiguity, no detection, one
                        // eye only, failed triangulation, missing sync, and otherwise the
                        // estimator's own last outcome.
                        val outcome = when {
                            hand != null -> HandObservationOutcome.ACCEPTED
                            leftMatches.size > 1 || rightMatches.size > 1 -> HandObservationOutcome.AMBIGUOUS_HANDEDNESS
                            leftHand == null && rightHand == null -> HandObservationOutcome.NO_MATCHING_DETECTION
                            leftHand == null || rightHand == null -> HandObservationOutcome.ONE_CAMERA_ONLY
                            used == null || used.none { it != null } -> HandObservationOutcome.STEREO_REJECTED
                            trackedPose == null -> HandObservationOutcome.CAMERA_NOT_SYNCHRONIZED
                            wristOnly -> joyConPositions[side].lastOutcome
                            else -> gestures[side].lastOutcome
                        }
                        // These are MediaPipe's wrist and finger-base landmark indices; the
                        // diagnostic lists which of them were reconstructed as finite.
                        val visible = listOf(0, 5, 9, 13, 17).filter { index ->
                            used?.getOrNull(index)?.finite() == true
                        }
                        diagnosticStates[side] = HandObservationDiagnostic(
                            outcome,
                            visible,
                            hand?.trigger ?: 0f,
                            hand?.triggerValid ?: false,
                            hand?.grip ?: false,
                            hand?.gripValid ?: false,
                            source
                        )
                        // A rejected side in wrist mode resets its gesture state fully; in hand
                        // mode the reset depends on the rejection outcome.
                        if (hand != null) {
                            hands[side] = hand
                        } else if (wristOnly) {
                            gestures[side].reset()
                        } else {
                            gestures[side].resetAfterRejection(outcome)
                        }
                    }
                    if (wristOnly) joyConFlow?.end(left, right, alignedCameraNs)
                    // Checked again after inference, so a tracking frame change or a wrist-mode
                    // switch during detection discards the result.
                    val current = SpatialTracking.session.isCurrentTrackingFrame(generation, frameGeneration) &&
                        SpatialTracking.joyConsEnabled == wristOnly
                    // Freshness is re-checked after inference, because inference time can push the
                    // frame past the 200 ms limit.
                    val fresh = (System.nanoTime() - alignedCameraNs) in 0..200_000_000L
                    if (current && fresh) {
                        SpatialTracking.session.setHands(generation, hands[0], hands[1])
                    } else {
                        clearHands()
                        for (index in 0 until 2) {
                            diagnosticStates[index] = diagnosticStates[index].copy(
                                outcome = if (!current) HandObservationOutcome.HEAD_TRACKING_INVALID
                                else HandObservationOutcome.STALE_OBSERVATION
                            )
                        }
                    }
                    // Counts are zero whenever hands were not published, so diagnostics never
                    // report hands consumers didn't receive.
                    val trackedCount = if (current && fresh) hands.count { it.valid } else 0
                    val triggers = if (current && fresh) hands.count { it.valid && it.triggerValid } else 0
                    val grips = if (current && fresh) hands.count { it.valid && it.gripValid } else 0
                    // The first condition that holds picks the status text, going from publishing
                    // problems to detection problems.
                    val text = when {
                        !current -> context.getString(R.string.spatial_hand_head_changed)
                        !fresh -> context.getString(R.string.spatial_hand_timeout, 200L)
                        trackedPose == null -> context.getString(R.string.spatial_hand_wait_sync)
                        trackedCount > 0 && wristOnly -> context.getString(R.string.spatial_wrists_tracked, trackedCount)
                        trackedCount > 0 -> context.getString(R.string.spatial_palms_tracked, trackedCount, triggers, grips)
                        foundLeft.isEmpty() && foundRight.isEmpty() && wristOnly -> context.getString(R.string.spatial_no_wrists)
                        foundLeft.isEmpty() && foundRight.isEmpty() -> context.getString(R.string.spatial_no_hands)
                        (foundLeft.isEmpty() || foundRight.isEmpty()) && wristOnly -> context.getString(R.string.spatial_one_camera_wrists)
                        foundLeft.isEmpty() || foundRight.isEmpty() -> context.getString(R.string.spatial_one_camera_hands)
                        matched == 0 -> context.getString(R.string.spatial_ambiguous_hands)
                        triangulated == 0 -> context.getString(R.string.spatial_inconsistent_depth)
                        wristOnly -> context.getString(R.string.spatial_rejected_wrist)
                        else -> context.getString(R.string.spatial_inconsistent_palm)
                    }
                    status = HandTrackingDiagnostics(
                        text,
                        foundLeft.size,
                        foundRight.size,
                        matched,
                        triangulated,
                        trackedCount,
                        pendingMs,
                        inferenceMs,
                        triggers,
                        grips,
                        pair.first.rawCount,
                        pair.second.rawCount,
                        bank.previousLeftRaw,
                        bank.previousRightRaw,
                        pair.first.inferenceMs,
                        pair.second.inferenceMs,
                        bank.maxHands
                    )
                    // Stored after building the status, so the next frame on this bank reports
                    // these counts as its previous ones.
                    bank.previousLeftRaw = pair.first.rawCount
                    bank.previousRightRaw = pair.second.rawCount
                    leftHands = foundLeft
                    rightHands = foundRight
                    pose = trackedPose
                    // The timestamp floor advances only when inference ran, keeping the next
                    // detector timestamp above it.
                    lastTimestampMs = timestampMs
                    handsTracked = trackedCount > 0
                    attemptedTracking = true
                } else {
                    // When the gate fails, hands are cleared every frame and both sides get the
                    // same outcome, chosen by the first failing condition.
                    clearHands()
                    val outcome = when {
                        !enabled -> HandObservationOutcome.DISABLED
                        solved == null || !solved.readyForTracking -> HandObservationOutcome.CALIBRATION_REQUIRED
                        alignedCameraNs <= 0L -> HandObservationOutcome.CLOCK_NOT_READY
                        !SpatialTracking.session.isCurrentTrackingFrame(generation, frameGeneration) ->
                            HandObservationOutcome.HEAD_TRACKING_INVALID
                        else -> HandObservationOutcome.STALE_OBSERVATION
                    }
                    for (index in 0 until 2) {
                        diagnosticStates[index] = HandObservationDiagnostic(outcome)
                    }
                    val text = when {
                        !enabled -> context.getString(R.string.spatial_hands_off)
                        solved == null || !solved.readyForTracking ->
                            context.getString(R.string.spatial_hands_need_calibration)
                        head == null -> context.getString(R.string.spatial_hand_wait_sync)
                        !SpatialTracking.session.isCurrentTrackingFrame(generation, frameGeneration) ->
                            context.getString(R.string.spatial_hands_wait_stable)
                        else -> context.getString(R.string.spatial_old_frame)
                    }
                    status = HandTrackingDiagnostics(text)
                }

                // Every processed pair is counted; attemptedTracking separates inference pairs
                // from skipped ones.
                handMetrics.observe(sequence, attemptedTracking, diagnosticStates[0], diagnosticStates[1])
                // Age is -1 when the clock isn't mapped, since no camera time is known.
                handStatus = status.copy(
                    observationTimeNs = alignedCameraNs,
                    observationAgeMs = if (alignedCameraNs > 0L) (System.nanoTime() - alignedCameraNs) / 1_000_000f else -1f,
                    left = diagnosticStates[0],
                    right = diagnosticStates[1],
                    observations = handMetrics.snapshot()
                )

                // Per-eye bitmaps are reused across refreshes, but the combined image is new each
                // time. Right-eye points are shifted by the width, so x 100 on a 640-wide image is
                // drawn at 740.
                if (showPreview) {
                    val leftImage = leftPreview ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val rightImage = rightPreview ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    leftPreview = leftImage
                    rightPreview = rightImage
                    Imgproc.cvtColor(left, rgb, Imgproc.COLOR_GRAY2RGBA)
                    Utils.matToBitmap(rgb, leftImage)
                    Imgproc.cvtColor(right, rgb, Imgproc.COLOR_GRAY2RGBA)
                    Utils.matToBitmap(rgb, rightImage)
                    val combined = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(combined)
                    canvas.drawBitmap(leftImage, 0f, 0f, null)
                    canvas.drawBitmap(rightImage, width.toFloat(), 0f, null)
                    val paint = Paint().apply {
                        color = Color.GREEN
                        strokeWidth = 3f
                    }
                    listOf(leftHands, rightHands).forEachIndexed { eye, found ->
                        for (hand in found) {
                            for (point in hand.points) {
                                canvas.drawCircle(point.x.toFloat() + eye * width, point.y.toFloat(), 3f, paint)
                            }
                        }
                    }
                    preview = combined
                    lastPreviewNs = captureStarted
                }

                // The directory is named after the receipt time in nanoseconds, an all-digit name
                // that benchmarkSavedCapture accepts as an id.
                if (record) {
                    record = false
                    val captureDir = File(context.filesDir, "spatial/captures/$receiptNs")
                    captureDir.mkdirs()
                    Imgcodecs.imwrite(File(captureDir, "left.png").path, left)
                    Imgcodecs.imwrite(File(captureDir, "right.png").path, right)
                    File(captureDir, "frame.json").writeText(
                        JSONObject()
                            .put("sourceSeconds", nativeMeta[2])
                            .put("receiptNs", receiptNs)
                            .put("connection", generation)
                            .put("width", width)
                            .put("height", height)
                            .put("pairedPose", pose != null)
                            .toString()
                    )
                    message = context.getString(R.string.spatial_capture_saved, captureDir.path)
                }

                // Statistics are skipped once the session has moved to another generation, so a
                // replaced engine can't overwrite newer figures.
                if (running && generation == SpatialTracking.session.generation) {
                    val now = System.nanoTime()
                    // The rate controller sees this frame's processing time and its age since
                    // capture, with -1 when the clock isn't mapped.
                    if (adaptiveInput && !gpu) {
                        processingRate.observe(
                            now - captureStarted,
                            if (alignedCameraNs > 0L) now - alignedCameraNs else -1L,
                            handsTracked
                        )
                    }
                    SpatialTracking.statistics(
                        solved?.readyForTracking == true,
                        receivedFrames,
                        droppedFrames,
                        (now - captureStarted) / 1_000_000f,
                        if (alignedCameraNs > 0L) (now - alignedCameraNs) / 1_000_000f else -1f,
                        measuredFps,
                        pose != null,
                        when (desiredInput) {
                            // Rate code: 2 for half rate, 1 for full rate, and 0 for any adaptive
                            // rate in between.
                            500 -> 2
                            1000 -> 1
                            else -> 0
                        },
                        nativeMeta[8].toLong(),
                        desiredInput
                    )
                    SpatialTracking.publish(System.nanoTime())
                }
            }
        } catch (interrupted: InterruptedException) {
            // close() interrupts the worker; shut down without reporting an error.
        } catch (error: Throwable) {
            // Any other error ends the loop. It is reported in the message, hand status and
            // calibration progress; the validation message is replaced only if a validation was in
            // progress.
            message = context.getString(R.string.spatial_hand_error, error.message.orEmpty())
            val failed = HandObservationDiagnostic(HandObservationOutcome.INFERENCE_UNAVAILABLE)
            handStatus = HandTrackingDiagnostics(
                message,
                left = failed,
                right = failed,
                observations = handMetrics.snapshot()
            )
            calibrationProgress = calibrationProgress.copy(
                capturing = false,
                captureMessage = message,
                validating = false,
                validationMessage = if (calibrationProgress.validating) message else calibrationProgress.validationMessage
            )
            clearHands()
        } finally {
            // Runs on every exit: native capture is turned off, then flow, detectors, calibration,
            // calibrator, mats and preview bitmaps are released.
            VitureSdk.nativeCapture(token, false, 1000)
            joyConFlow?.close()
            joyConFlow = null
            closeDetectors(); calibration?.close(); calibrator?.close()
            listOf(left, right, rgb).forEach(Mat::release)
            leftPreview?.recycle(); rightPreview?.recycle()
        }
    }

    /**
     * The interrupt wakes the worker from any sleep. The join is skipped when called from the
     * worker itself, since a thread joining itself would wait for the whole timeout, and it waits
     * at most 2 seconds.
     */
    override fun close() {
        running = false; worker.interrupt(); if (Thread.currentThread() !== worker) worker.join(2000)
    }
}

/**
 * Outcome names are written in lower case so the JSON keys don't depend on enum casing.
 */
internal fun HandObservationDiagnostic.json() = JSONObject()
    .put("outcome", outcome.name.lowercase())
    .put("positionSource", positionSource)
    .put("reconstructedPalmLandmarks", JSONArray(reconstructedPalmLandmarks))
    .put("accepted", accepted).put("triggerEstimate", triggerEstimate)
    .put("triggerGeometryValid", triggerGeometryValid).put("triggerValid", triggerValid)
    .put("gripEstimate", gripEstimate).put("gripGeometryValid", gripGeometryValid)
    .put("gripValid", gripValid)

/**
 * Outcome counts become an object keyed by the lower-case outcome name, with each count written as
 * a long.
 */
internal fun HandSideMetrics.json() = JSONObject()
    .put("observations", observations).put("accepted", accepted)
    .put("triggerValid", triggerValid).put("gripValid", gripValid)
    .put("triggerAboveClickThreshold", triggerAboveClickThreshold)
    .put("triggerReleased", triggerReleased).put("gripPressed", gripPressed)
    .put("trackingLosses", trackingLosses).put("triggerLosses", triggerLosses)
    .put("gripLosses", gripLosses)
    .put("maximumConsecutiveRejected", maximumConsecutiveRejected)
    .put(
        "outcomes",
        JSONObject().apply {
            outcomes.forEach { (outcome, count) ->
                put(outcome.name.lowercase(), count.toLong())
            }
        },
    )

/**
 * The scope text marks these counts as processed pairs, not detection accuracy.
 */
internal fun HandTrackingMetricSnapshot.json() = JSONObject()
    .put("processedPairs", processedPairs)
    .put("inferencePairs", inferencePairs)
    .put(
        "scope",
        "Processed camera pairs in this tracking connection, including absent hands and setup; not detection accuracy",
    )
    .put("left", left.json()).put("right", right.json())
