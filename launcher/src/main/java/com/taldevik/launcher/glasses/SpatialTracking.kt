/*
 * Keeps the state of head and hand tracking for the glasses and packs each update into a fixed
 * 176-byte little-endian record that is handed to the Wayland compositor. connect and disconnect
 * start and stop a session generation and an optional StereoHandEngine. accept feeds head samples
 * into the shared SpatialSession. Setters change the selection flags that form the mode bits.
 * Every change ends in publish, which snapshots the session and writes the record. The UI-facing
 * status flow is rebuilt by refreshStatus and statistics.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.graphics.Bitmap
import com.taldevik.launcher.R
import com.taldevik.launcher.wayland.WaylandCompositor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SpatialTracking {
    private const val MAGIC = 0x53504444
    private const val VERSION = 4
    /**
     * Header 16 + generations 16 + mode and epochs 8 + head pose 40 + two hands of 48 (pose 40,
     * trigger 4, grip 4) gives 176; publish must write exactly this many bytes.
     */
    private const val SIZE = 176

    val session = SpatialSession()
    @Volatile var enabled = false
        private set
    @Volatile var handsEnabled = false
        private set
    @Volatile private var spatialSelected = false
    private var handsSelected = false
    @Volatile private var joyConsSelected = false
    private var steadyAimSelected = false
    private var outputUsesGlasses = true
    internal val selected get() = spatialSelected
    @Volatile private var publisherAttached = false
    private var hadSpatialSession = false
    private var diagnosticsEnabled = false
    /**
     * Null while no tracking session is connected; every forwarding method below then does nothing
     * or returns its fallback.
     */
    private var engine: StereoHandEngine? = null
    private var context: Context? = null
    private var lastStatus = 0L
    private val mutableStatus = MutableStateFlow(SpatialTrackingStatus())
    val status: StateFlow<SpatialTrackingStatus> = mutableStatus.asStateFlow()
    /**
     * A single buffer is reused by every publish, so the locks in publish keep two writers from
     * interleaving their records.
     */
    private val buffer = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.LITTLE_ENDIAN)

    internal val joyConsEnabled get() = enabled && joyConsSelected

    private fun text(id: Int) = context?.getString(id).orEmpty()

    fun initialize(app: Context) {
        // Keeps any message already set and fills only empty fields, so a status posted before
        // initialize is not overwritten.
        context = app.applicationContext
        mutableStatus.update { state ->
            state.copy(
                message = state.message.ifEmpty { text(R.string.spatial_disabled) },
                handStatus = state.handStatus.ifEmpty { text(R.string.spatial_hands_off) }
            )
        }
    }

    /**
     * Publishes at once so the newly attached target receives a complete record without waiting
     * for the next sample.
     */
    fun attachPublisher(path: String) { publisherAttached = WaylandCompositor.nativeSetSpatialFile(path); publish(System.nanoTime()) }

    internal fun connect(
        requestToken: Long,
        generation: Long,
        identity: String?,
        tracking: Boolean,
        floor: Float,
        hands: Boolean,
        joyCons: Boolean = false,
        steadyAim: Boolean = false
    ) {
        // Closes the previous engine before any flag changes, so at most one engine is alive at a
        // time.
        engine?.close(); engine = null
        enabled = tracking
        handsEnabled = tracking && (hands || joyCons)
        // Selecting Joy-Cons clears handsSelected, so the two controller modes never share the
        // mode bits: hands=true, joyCons=true gives handsSelected false and joyConsSelected true.
        spatialSelected = tracking; handsSelected = tracking && hands && !joyCons; joyConsSelected = tracking && joyCons; steadyAimSelected = steadyAim
        // The third argument is true only on a tracking connect that follows an earlier tracking
        // connect, because hadSpatialSession is updated after this call.
        session.reset(generation, floor, tracking && hadSpatialSession)
        hadSpatialSession = hadSpatialSession || tracking
        if (tracking) context?.let { engine = StereoHandEngine(it, requestToken, generation, identity) }
        mutableStatus.value = SpatialTrackingStatus(text(if (tracking) R.string.spatial_wait_stable else R.string.spatial_disabled))
        engine?.setEnabled(handsEnabled)
        engine?.diagnostics(diagnosticsEnabled)
        publish(System.nanoTime())
    }

    internal fun disconnect() {
        enabled = false
        handsEnabled = false
        // Advancing the generation makes accept drop any late sample that still carries the old
        // generation.
        session.reset(session.generation + 1, 1.6f)
        // Publishes once before the engine is closed and again after, so readers see the disabled
        // state right away.
        publish(System.nanoTime())
        engine?.close(); engine = null
        mutableStatus.value = SpatialTrackingStatus(text(R.string.spatial_disconnected))
        publish(System.nanoTime())
    }

    @Synchronized
    internal fun useLegacyTracking() {
        spatialSelected = false; handsSelected = false; joyConsSelected = false
        publish(System.nanoTime())
    }

    @Synchronized
    internal fun setOutputUsesGlasses(value: Boolean) {
        if (outputUsesGlasses == value) return
        outputUsesGlasses = value
        publish(System.nanoTime())
    }

    @Synchronized
    internal fun accept(values: FloatArray, nanos: Long, generation: Long, stable: Boolean) {
        // Samples are ignored while disabled or when their generation does not match the current
        // session.
        if (!enabled || generation != session.generation) return
        val pose = SpatialPose.fromSdk(values)
        // An SDK array that fails to parse is still recorded, as an identity pose marked unstable,
        // so the latest timestamp still advances.
        session.accept(SpatialSample(pose ?: SpatialPose(), nanos, generation, stable && pose != null))
        publish(nanos)
        // Limits status rebuilds to one every 250 ms of sample time, while publishing happens on
        // every sample.
        if (nanos - lastStatus > 250_000_000L) { lastStatus = nanos; refreshStatus(nanos) }
    }

    @Synchronized
    fun refreshStatus(now: Long? = null) {
        val time = now ?: System.nanoTime()
        val stable = session.valid(time)
        val pending = session.recenterPending
        val changed = session.needsRecenter
        val sample = session.latest()
        // A head sample counts as fresh only if it is valid and 0 to 100 ms old; a timestamp later
        // than now gives a negative age and is not fresh.
        val fresh = sample?.let { it.valid && (time - it.timeNs) in 0..100_000_000L } ?: false
        mutableStatus.update { state ->
            state.copy(
                message = when {
                    !enabled -> text(R.string.spatial_tracking_off)
                    pending -> text(R.string.spatial_recenter_pending)
                    !fresh -> text(R.string.spatial_tracking_lost)
                    changed -> text(R.string.spatial_origin_changed)
                    else -> text(R.string.spatial_active)
                },
                trackingValid = stable,
                needsRecenter = changed,
                recenterPending = pending,
                handStatus = engine?.handStatus?.message ?: text(R.string.spatial_hands_off),
                headFresh = fresh
            )
        }
    }

    @Synchronized
    fun setControllers(hands: Boolean, joyCons: Boolean) {
        // Hands and controllers in use are cleared for the current generation, so stale hand poses
        // are not published after a switch.
        handsSelected = hands && !joyCons; joyConsSelected = joyCons
        handsEnabled = enabled && (hands || joyCons)
        session.setHands(session.generation, SpatialHand(), SpatialHand())
        engine?.setEnabled(handsEnabled)
        publish(System.nanoTime())
    }

    @Synchronized
    fun setSteadyHandAim(value: Boolean) {
        steadyAimSelected = value
        publish(System.nanoTime())
    }
    /**
     * Both calls run refreshStatus so the UI message matches the new origin or floor before the
     * record is published.
     */
    fun setFloor(value: Float) { session.setFloor(value); refreshStatus(); publish(System.nanoTime()) }
    fun recenter(screen: Boolean) { session.recenter(screen); refreshStatus(); publish(System.nanoTime()) }
    fun diagnostics(enabled: Boolean) { diagnosticsEnabled = enabled; engine?.diagnostics(enabled) }
    fun calibrationStart() { engine?.startCalibration() }
    fun calibrationCapture() { engine?.captureCalibration() }
    fun calibrationSolve() { engine?.solveCalibration() }
    fun calibrationValidate(distanceMeters: Float) { engine?.validateCalibration(distanceMeters) }
    fun captureDiagnostic() { engine?.recordDiagnostic() }

    fun setGpu(value: Boolean) { engine?.setGpu(value) }
    fun setHandModel(lite: Boolean) { engine?.setModel(lite) }
    fun setHandHalfRate(enabled: Boolean) { engine?.setHalfRate(enabled) }
    fun setHandCpuParallel(enabled: Boolean) { engine?.setCpuParallel(enabled) }
    fun setHandAdaptiveInput(enabled: Boolean) { engine?.setAdaptiveInput(enabled) }
    fun setHandScheduledTracking(enabled: Boolean) { engine?.setScheduledTracking(enabled) }
    /**
     * With no engine this reports whatever HandModel.DEFAULT is compared with LITE.
     */
    internal fun handLiteEnabled() = (engine?.model ?: HandModel.DEFAULT) == HandModel.LITE
    internal fun handHalfRateEnabled() = engine?.halfRateInput ?: true
    internal fun handAdaptiveInputEnabled() = engine?.adaptiveInput ?: true
    internal fun diagnosticFrame(): Bitmap? = engine?.preview
    internal fun diagnosticMessage() = engine?.message ?: text(R.string.spatial_connect_hint)
    internal fun calibrationProgress() = engine?.calibrationProgress ?: SpatialCalibrationProgress()
    internal fun gpuEnabled() = engine?.gpu ?: false
    @Throws(JSONException::class)
    fun benchmarkSavedCapture(id: String) { checkNotNull(engine) { "Connect glasses and enable positional tracking" }.benchmarkSavedCapture(id) }
    @Throws(JSONException::class)
    fun diagnosticStatus(): JSONObject { val now = System.nanoTime(); val pose = session.latest(); val state = status.value; val progress = calibrationProgress(); return JSONObject().put("enabled", enabled).put("valid", session.valid(now)).put("needsRecenter", session.needsRecenter).put("joyConTracking", joyConsSelected).put("steadyHandAim", handsSelected && steadyAimSelected).put("positionEstimator", if (joyConsSelected) "joycon-wrist" else "full-palm").put("recenterPending", session.recenterPending).put("handMaxAgeMs", 200L).put("handGpuEnabled", gpuEnabled()).put("handInferenceBackend", engine?.inferenceBackend ?: "not initialized").put("handModel", (engine?.model ?: HandModel.DEFAULT).name).put("handHalfRate", handHalfRateEnabled()).put("handImagePreprocessing", HandImageBuffer.PREPROCESSING).put("handLensCorrection", engine?.lensCorrection ?: "none").put("handCpuParallel", engine?.cpuParallel ?: true).put("handAdaptiveInput", handAdaptiveInputEnabled()).put("handScheduledTracking", engine?.scheduledTracking ?: true).put("handInputRatePermille", engine?.inputRatePermille ?: 500).put("handBenchmark", engine?.benchmark).put("calibrationViews", progress.views).put("calibrationCollecting", progress.collecting).put("capturePending", progress.capturing).put("captureMessage", progress.captureMessage).put("calibrationFitted", progress.fitted).put("validationPending", progress.validating).put("validationMessage", progress.validationMessage).put("calibrationIdentityAvailable", engine?.hasStableIdentity ?: false).put("handTracking", engine?.handStatus?.json()).put("calibrationSource", engine?.calibrationSource ?: "none").put("calibrationVerified", engine?.calibrationVerified ?: false).put("generation", session.generation).put("origin", session.originGeneration).put("ageMs", if (pose != null) (now - pose.timeNs) / 1e6 else -1.0).put("position", pose?.pose?.position?.array()?.let { JSONArray(it.toList()) }).put("message", state.message).put("camera", diagnosticMessage()).put("frames", state.frames).put("dropped", state.dropped).put("processingMs", state.processingMs).put("calibrated", state.calibration).put("frameAgeMs", state.frameAgeMs).put("cameraHz", state.cameraHz).put("synchronized", state.synchronized).put("cameraFrameDivisor", state.cameraFrameDivisor).put("rateLimitedFrames", state.rateLimitedFrames).put("cameraCopyPermille", state.cameraCopyPermille).put("leftValid", session.hand(0, now).valid).put("rightValid", session.hand(1, now).valid) }
    internal fun statistics(calibrated: Boolean, frames: Long, dropped: Long, processingMs: Float, frameAgeMs: Float, cameraHz: Float, synchronized: Boolean, cameraFrameDivisor: Int, rateLimitedFrames: Long, cameraCopyPermille: Int = 1000) {
        // Copies the engine's calibration source and verification into the status on each update,
        // so these follow the engine without a separate call.
        mutableStatus.update { it.copy(calibration = calibrated, frames = frames, dropped = dropped, processingMs = processingMs, frameAgeMs = frameAgeMs, cameraHz = cameraHz, synchronized = synchronized, cameraFrameDivisor = cameraFrameDivisor, rateLimitedFrames = rateLimitedFrames, cameraCopyPermille = cameraCopyPermille, calibrationSource = engine?.calibrationSource ?: "none", calibrationVerified = engine?.calibrationVerified ?: false) }
    }

    @Synchronized
    internal fun publish(nanos: Long) = synchronized(session) {
        val hands = Array(2) { session.hand(it, nanos) }
        val pose = session.view(false) ?: SpatialPose()
        val sample = session.latest()
        buffer.clear(); buffer.putInt(MAGIC).putInt(VERSION).putInt(SIZE).putInt(0)
        buffer.putLong(session.generation).putLong(session.originGeneration)
        // Bit 1 spatial, 2 hands, 4 Joy-Cons, 8 steady aim with hands; for example spatial with
        // hands and steady aim gives 1|2|8 = 11, and spatial with Joy-Cons gives 1|4 = 5.
        val mode = (if (spatialSelected) 1 else 0) or (if (handsSelected) 2 else 0) or
            (if (!joyConsSelected) 0 else 4) or (if (handsSelected && steadyAimSelected) 8 else 0)
        // When output does not use the glasses the mode is written as 0, while the poses are still
        // written.
        buffer.putInt(if (outputUsesGlasses) mode else 0).putInt(session.inputEpochs())
        pose.put(sample?.timeNs ?: 0, if (session.valid(nanos)) 1 else 0)
        for (i in 0 until 2) {
            val hand = hands[i]
            hand.pose.put(hand.timeNs, hand.flags())
            // Trigger and grip are written as zero unless both the hand and that input are valid.
            buffer.putFloat(if (hand.valid && hand.triggerValid) hand.trigger else 0f).putInt(if (hand.valid && hand.gripValid && hand.grip) 1 else 0)
        }
        // flip sets the limit to the 176 bytes just written, so the native side reads one record
        // from position zero.
        buffer.flip()
        // When no publisher is attached, the record is still built but not sent.
        if (publisherAttached) WaylandCompositor.nativePublishSpatial(buffer)
    }

    /**
     * Writes one 40-byte pose block: an 8-byte timestamp, position x y z, rotation x y z w, and 4
     * bytes of flags.
     */
    private fun SpatialPose.put(time: Long, flags: Int) {
        buffer.putLong(time).putFloat(position.x).putFloat(position.y).putFloat(position.z)
        buffer.putFloat(rotation.x).putFloat(rotation.y).putFloat(rotation.z).putFloat(rotation.w)
        buffer.putInt(flags)
    }
}
