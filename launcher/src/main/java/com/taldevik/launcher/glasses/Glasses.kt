/*
 * Finds one pair of USB display glasses, gets permission, opens a control link to it and drives
 * it, publishing what it learns as StateFlows. Public setters post their work to one handler
 * thread, and refresh is the central step there: it scans USB devices and presentation displays,
 * picks a model, asks for permission, opens or closes the link, infers 2D or 3D from the panel
 * width and publishes a new GlassesState. Display-mode bytes go out through sendMode and
 * applyMode, and GlassesModeState tracks each stereo switch until refresh observes the resulting
 * picture. Settings load once in init and are saved on every update, while poses from a link or
 * from simulate reach consumers through deliver.
 */
package com.taldevik.launcher.glasses

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Display
import com.taldevik.launcher.R
import java.io.File
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection to and control of display glasses over USB. All state changes
 * run on one handler thread; link callbacks are matched to their link by
 * [linkGeneration].
 */
object Glasses {
    /**
     * refresh derives NONE or GRANTED from the device, askPermission sets ASKING and the
     * permission broadcast sets DENIED. While the device stays controllable but ungranted, refresh
     * keeps an ASKING or DENIED value.
     */
    enum class Permission { NONE, ASKING, DENIED, GRANTED }

    /**
     * deliver passes elements 0 to 3 of the quaternion array in that order, plus a timestamp in
     * nanoseconds; simulate uses elapsedRealtimeNanos for it.
     */
    fun interface PoseSink { fun onPose(x: Float, y: Float, z: Float, w: Float, timeNs: Long) }

    /**
     * Sent only to this package through the PendingIntent built in askPermission, and received by
     * a receiver that on Android 13 and later is registered as not exported.
     */
    private const val ACTION_PERMISSION = "com.taldevik.launcher.glasses.USB_PERMISSION"
    /**
     * A string set of product ids in lowercase hex, such as "ff" for product 255, that failed to
     * show a 3D picture.
     */
    private const val KEY_SBS_FAILED = "sbsFailed"
    /**
     * One preferences file holds the settings, the 3D failure set and, through calibrationStore,
     * the calibration data.
     */
    private const val PREFS = "glasses"
    /**
     * Time span in milliseconds handed to GlassesModeState when it is built.
     */
    private const val SBS_CONFIRM_MS = 20_000L
    private const val TAG = "Glasses"

    /**
     * Replaced only as a whole, through publish, with a transformed copy.
     */
    private val _state = MutableStateFlow(GlassesState())
    val state: StateFlow<GlassesState> = _state.asStateFlow()
    /**
     * Loaded in init, then changed through update, which also writes it to preferences.
     */
    private val _settings = MutableStateFlow(GlassesSettings())

    /** The user's settings, persisted. */
    val settings: StateFlow<GlassesSettings> = _settings.asStateFlow()
    /**
     * Reset to a fresh value whenever a link opens or closes, so calibration state never carries
     * over between devices.
     */
    internal val _calibration = MutableStateFlow(GlassesCalibrationState())
    val calibration: StateFlow<GlassesCalibrationState> = _calibration.asStateFlow()

    /**
     * The application context, set in init. Work that goes through post is dropped until init has
     * run, because post checks the handler first.
     */
    internal lateinit var app: Context
    private lateinit var usb: UsbManager
    private lateinit var displays: DisplayManager
    /**
     * Whether this is initialized is the test for "init has run" used by post, prepareSteamVrStart
     * and cancelSteamVrStart.
     */
    private lateinit var handler: Handler
    internal lateinit var calibrationStore: RayNeoCalibrationStore
    /**
     * Built in openLink from vendor, product, serial and model name, and cleared in closeLink.
     * While it is null, cancelCalibration passes no saved calibration and resetCalibration deletes
     * nothing.
     */
    internal var calibrationKey: String? = null
    /**
     * Incremented before every calibration start, cancel and reset, and passed to the RayNeoLink
     * with each one.
     */
    internal var calibrationRevision = 0L
    /**
     * Limits automatic permission prompts to one; it is cleared by requestControl and by an attach
     * broadcast for a glasses vendor.
     */
    private var asked = false

    /** Tracks requested stereo switches until the display confirms them. */
    private val modeState = GlassesModeState(SBS_CONFIRM_MS)

    /**
     * Scheduled by scheduleModeCheck at modeState.nextCheckAt. It runs refresh so that
     * modeState.observe sees the current panel width.
     */
    private val confirmMode: Runnable = Runnable { refresh() }

    /** Holds spatial tracking off around a SteamVR launch. */
    private val steamVrSpatialGate = SteamVrSpatialGate()
    /**
     * Posted at the gate's deadline by setVrActive, and removed again by prepareSteamVrStart and
     * cancelSteamVrStart.
     */
    private val resumeSteamVrSpatial = Runnable { updateSpatialMode() }

    /** Pose consumers beside [sink]; safe to iterate while others subscribe. */
    private val poseObservers = CopyOnWriteArraySet<PoseSink>()

    /**
     * Written under synchronized(this) and read without the lock in deliver; the volatile makes a
     * new sink visible to the delivering thread.
     */
    @Volatile private var sink: PoseSink? = null

    /**
     * The last quaternion passed to deliver, reported by status as "pose".
     */
    @Volatile private var latest: FloatArray? = null

    /** The running simulation thread; clearing it stops the loop. */
    internal val simulating = AtomicReference<Thread?>(null)

    /**
     * recentFrames copies it while holding its monitor.
     */
    internal val frames = ArrayDeque<String>()

    /** The open control link, if any. */
    @Volatile
    internal var link: GlassesLink? = null

    /**
     * The USB device the current link was opened for. refresh compares its deviceName to notice
     * that a different device took the slot.
     */
    internal var linkDevice: UsbDevice? = null
    /**
     * Incremented when a link opens, when an open fails and when a link closes. Each listener
     * receives the value current at its opening.
     */
    @Volatile internal var linkGeneration = 0L
    /**
     * Reassigned on every refresh from the selected candidate, even when no link is open.
     */
    internal var model: GlassesModel? = null
    /**
     * The last mode byte the glasses reported, or the last one sent for a RayNeoLink. It becomes 0
     * when a link opens or closes, and applyMode compares it with model.mode.
     */
    internal var glassesMode = 0
    /**
     * A one-shot per link, reset in openLink and set by a non-forced applyMode just before it
     * sends.
     */
    internal var autoModeSent = false
    /**
     * Uptime in ms of the last mode byte that was sent. A non-forced applyMode waits 8 s after it.
     */
    private var lastModeSentAt = 0L
    // Pose packets received from the link.
    @Volatile internal var imuPackets = 0L
    /**
     * Installed by sampleImu for the length of a sample, and counted in updateImu as a reason to
     * keep the IMU stream on.
     */
    @Volatile internal var probe: ((ByteArray?, FloatArray?) -> Unit)? = null

    /**
     * A second call returns at once. Settings and the calibration store are ready before the
     * handler exists. Receiver registration, the display listener and the first refresh run on the
     * handler thread, and the same handler is passed to both registrations, so their callbacks run
     * on that thread too.
     */
    fun init(context: Context) {
        if (::handler.isInitialized) return
        app = context.applicationContext
        SpatialTracking.initialize(app)
        usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        displays = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        _settings.value = load()
        calibrationStore = RayNeoCalibrationStore(
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        )
        // The thread is started here and never quit.
        val thread = HandlerThread("taldevik-glasses").apply { start() }
        handler = Handler(thread.looper)
        handler.post {
            val filter = IntentFilter(ACTION_PERMISSION).apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // From Android 13 on, a receiver registered at runtime must state whether it is
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, filter, null, handler)
            }
            displays.registerDisplayListener(displayListener, handler)
            refresh()
        }
    }

    /** Ask again, USB cannot be trusted to tell us it was plugged in. */
    fun rescan() = post { refresh() }

    /**
     * Starts only for a ready RayNeoLink, with no calibration already running and no simulation
     * active. updateImu then reconsiders the IMU stream, and a running calibration counts as a
     * reason to keep it on.
     */
    fun startCalibration() = post {
        val device = link as? RayNeoLink ?: return@post
        if (!device.ready || _calibration.value.running || simulating.get() != null) return@post
        _calibration.value = _calibration.value.copy(
            phase = CalibrationPhase.SETTLING,
            progress = 0,
        )
        calibrationRevision += 1L
        device.startCalibration(calibrationRevision)
        updateImu()
    }

    fun cancelCalibration() = post {
        // Hands the link the calibration saved under the current key, or null when there is none
        // or no key, so it can fall back to that.
        val device = link as? RayNeoLink
        device?.let {
            calibrationRevision += 1L
            it.cancelCalibration(calibrationRevision, calibrationKey?.let(calibrationStore::load))
        }
        _calibration.value = _calibration.value.copy(phase = CalibrationPhase.IDLE, progress = 0)
        updateImu()
    }

    fun resetCalibration() = post {
        (link as? RayNeoLink)?.apply {
            calibrationRevision += 1L
            resetCalibration(calibrationRevision)
        }
        calibrationKey?.let { calibrationStore.save(it, null) }
        _calibration.value = _calibration.value.copy(phase = CalibrationPhase.IDLE, progress = 0, saved = false)
        updateImu()
    }

    /** Asks the glasses to report their state again. */
    fun query() = post {
        // The four requests go out at 0, 60, 120 and 180 ms. Each one checks that the same link is
        // still open, so a link that was replaced meanwhile gets no requests.
        val device = link ?: return@post
        // Spaced 60 ms apart.
        listOf(VitureProtocol.MSG_GET_DISPLAY, VitureProtocol.MSG_GET_BRIGHTNESS, VitureProtocol.MSG_GET_VOLUME, VitureProtocol.MSG_GET_IMU).forEachIndexed { index, query ->
            handler.postDelayed({ if (link === device) device.send(query) }, index * 60L)
        }
    }

    /** Send a raw display mode byte. */
    fun sendMode(mode: Int) = post {
        // Sends the caller's byte as is. It only records lastModeSentAt and does not inform
        // modeState, unlike the private sendMode(Boolean).
        val state = _state.value
        if (state.canControl && state.supportsDisplayModeControl) {
            link?.let { if (it.send(VitureProtocol.MSG_DISPLAY, byteArrayOf(mode.toByte()))) lastModeSentAt = SystemClock.uptimeMillis() }
        }
    }

    /**
     * Clearing asked and passing ask = true lets refresh prompt again, unless a prompt is already
     * showing.
     */
    fun requestControl() = post { asked = false; refresh(true) }
    /**
     * Example values: 75 is stored as 75, 144 becomes 120 and 45 becomes 60. In 2D the new rate is
     * applied at once through a forced applyMode.
     */
    fun setRefreshHz(hz: Int) = post {
        // 30 Hz is only taken in 2D and when a native 30 Hz mode is available.
        if (hz == 30 && (_state.value.sbs || !GlassesRendering.native30HzAvailable(_settings.value, _state.value))) return@post
        update { it.copy(refreshHz = if (hz == 30) 30 else hz.coerceIn(60, 120)) }
        if (!_state.value.sbs) applyMode(force = true)
    }

    /** Refresh rate used while 3D is showing. */
    fun setSbsHz(hz: Int) = post {
        // Example values: 75 becomes 60, 90 or more becomes 90, and 30 is kept only while 3D is
        // showing and a native 30 Hz mode exists.
        if (hz == 30 && (!_state.value.sbs || !GlassesRendering.native30HzAvailable(_settings.value, _state.value))) return@post
        update { it.copy(sbsHz = if (hz == 30) 30 else if (hz < 90) 60 else 90) }
        // Re-send 3D so the new rate takes effect while it is showing.
        if (hz != 30 && _state.value.sbs && _state.value.can3d) sendMode(true)
    }

    /**
     * "auto" is stored as an empty string. Any other key must appear in the current resolution
     * list, and an unchanged choice does nothing.
     */
    fun setResolution(profile: GlassesDisplayProfile, value: String) = post {
        val normalized = if (value == "auto") "" else value
        val before = _state.value
        if (normalized.isNotEmpty() && before.resolutions.none { it.key == normalized }) return@post
        if (GlassesDisplayModes.choice(_settings.value, profile) == normalized) return@post
        update {
            when (profile) {
                GlassesDisplayProfile.TWO_D -> it.copy(resolution2d = normalized)
                GlassesDisplayProfile.THREE_D -> it.copy(resolution3d = normalized)
                GlassesDisplayProfile.VR -> it.copy(resolutionVr = normalized)
            }
        }
        // Taken from the state before the update, which is the profile actually on screen.
        val active = GlassesDisplayModes.profile(before.sbs, before.vrActive)
        // True while VR is showing with no VR resolution of its own: VR then follows the flat
        // profile for the current stereo state, so changing that profile changes the picture.
        val explicitVrFollowsFlat = before.vrActive &&
            _settings.value.resolutionVr.isEmpty() &&
            profile == GlassesDisplayModes.profile(before.sbs, false)
        // Only re-send when the changed profile is the one showing, or VR
        // follows it, and the model has a resolution list.
        if ((profile == active || explicitVrFollowsFlat) && before.canControl && !before.switching3d) {
            // Re-sends the current stereo state so the mode byte picks up the new resolution.
            model?.resolutions?.takeIf { it.isNotEmpty() }?.let { sendMode(before.sbs) }
        }
    }

    /** Turns spatial tracking off ahead of a SteamVR launch, then calls [onPrepared]. */
    fun prepareSteamVrStart(onPrepared: () -> Unit = {}) {
        // Before init there is no handler, so only the gate is updated and onPrepared runs on the
        // calling thread. After init, both run on the handler thread.
        if (!::handler.isInitialized) {
            steamVrSpatialGate.prepare()
            onPrepared()
            return
        }
        post {
            // When prepare reports a change, any scheduled resume is dropped and the spatial mode
            // is re-evaluated, which may cycle the link.
            if (steamVrSpatialGate.prepare()) {
                handler.removeCallbacks(resumeSteamVrSpatial)
                updateSpatialMode()
            }
            onPrepared()
        }
    }

    /** Clears the pre-launch latch and restores the spatial setting. */
    fun cancelSteamVrStart() {
        // Mirrors prepareSteamVrStart: before init only the gate is cleared.
        if (!::handler.isInitialized) {
            steamVrSpatialGate.cancel()
            return
        }
        post {
            steamVrSpatialGate.cancel()
            handler.removeCallbacks(resumeSteamVrSpatial)
            updateSpatialMode()
        }
    }

    fun setVrActive(on: Boolean) = post {
        val before = _state.value
        // On a running transition, the resume is rescheduled for the gate's deadline. postAtTime
        // uses the same uptime clock the deadline comes from.
        val sawRunningTransition = steamVrSpatialGate.setRunning(on, SystemClock.uptimeMillis())
        if (sawRunningTransition) {
            handler.removeCallbacks(resumeSteamVrSpatial)
            steamVrSpatialGate.deadline?.let {
                Log.i(TAG, "SteamVR RUNNING; spatial resume scheduled at uptime ${it}ms")
                handler.postAtTime(resumeSteamVrSpatial, it)
            }
        }
        // If the VR flag is unchanged, only the spatial mode may need updating.
        if (before.vrActive == on) {
            if (sawRunningTransition) updateSpatialMode()
            return@post
        }
        // Captured before vrActive is published, so the comparison below measures what the VR
        // switch changes.
        val previousResolution = GlassesDisplayModes.selected(_settings.value, before)
        publish { it.copy(vrActive = on) }
        // True only when leaving VR and modeState reports that VR started the current 3D.
        val stopping = !on && modeState.stopVr()
        // Stays 3D if 3D is showing or pending, unless this is the VR-started 3D being undone.
        val targetStereo = (before.sbs || modeState.pendingStereo) && !stopping
        val targetResolution = GlassesDisplayModes.selected(_settings.value, _state.value, targetStereo)
        if (before.canControl && before.usable) {
            // Unless leaving a VR-started 3D, a mode is only re-sent when the
            // resolution changes and the model has a resolution list.
            if (!stopping && (previousResolution == targetResolution || model?.resolutions.isNullOrEmpty())) {
                updateSpatialMode()
                return@post
            }
            // Entering VR from 2D with auto3d set sends nothing here.
            if (!on || !_settings.value.auto3d || before.sbs) sendMode(targetStereo)
        }
        updateSpatialMode()
    }

    /** User-initiated, so it also forgets an earlier 3D failure for these glasses. */
    fun set3d(on: Boolean) = post {
        // Turning 3D on forgets a stored failure for this product and sets sbsSupport back to 0,
        // so the next panel observation decides again.
        val state = _state.value
        if (!state.canControl || (on && state.noSignal)) return@post
        modeState.manual()
        if (on) {
            markSbsFailed(linkDevice?.productId, failed = false)
            rememberSbs(0)
        }
        sendMode(on)
    }

    /** Turns 3D on for VR; turning off only undoes a switch VR made itself. */
    fun set3dForVr(on: Boolean) = post {
        // A stereo switch is recorded as VR-started only when its mode byte was actually sent.
        val state = _state.value
        if (on) {
            if (!state.can3d || state.sbs) return@post
            // A stereo switch is already pending.
            if (modeState.pendingStereo) return@post
            if (sendMode(true)) modeState.startVr()
        } else if (modeState.stopVr() && state.canControl) {
            sendMode(false)
        }
    }

    /**
     * The level is clamped to the model's range, so 12 with a maximum of 8 sends 8. The second
     * payload byte is 0.
     */
    fun setBrightness(level: Int) = post {
        val state = _state.value
        if (!state.canControl || state.brightnessMax == 0) return@post
        val clamped = level.coerceIn(0, state.brightnessMax)
        link?.takeIf { it.send(VitureProtocol.MSG_BRIGHTNESS, byteArrayOf(clamped.toByte(), 0)) }?.let {
            // Xreal's level is taken from its own reports.
            if (it !is XrealLink) publish { current -> current.copy(brightness = clamped) }
        }
    }

    /**
     * Unlike brightness, the sent level is published for every link type.
     */
    fun setVolume(level: Int) = post {
        val state = _state.value
        if (!state.canControl || state.volumeMax == 0) return@post
        val clamped = level.coerceIn(0, state.volumeMax)
        link?.takeIf { it.send(VitureProtocol.MSG_VOLUME, byteArrayOf(clamped.toByte(), 0)) }?.let {
            publish { current -> current.copy(volume = clamped) }
        }
    }

    /** Stores the sunblock choice, then sends it to the glasses. */
    fun setSunblock(on: Boolean) = post {
        // The setting is stored even when sendFilm sends nothing.
        update { it.copy(sunblock = on) }
        sendFilm(on)
    }

    /** Learned from where the panel settled, see [GlassesState.sbsSupport]. */
    fun setSbsSupport(support: Int) = post {
        // Values are clamped, so 5 becomes 1. A value of -1 stores a failure for this product,
        // while 0 or 1 clears it.
        val value = support.coerceIn(-1, 1)
        markSbsFailed(linkDevice?.productId, failed = value == -1)
        rememberSbs(value)
    }
    fun setGameOnGlasses(on: Boolean) = post {
        val state = _state.value
        // Leaving the game off the glasses also drops 3D, because sendMode turns the game on for
        // any 3D switch.
        if (!on && state.canControl && (state.sbs || modeState.pendingStereo)) {
            modeState.manual()
            sendMode(false)
        }
        update {
            it.copy(
                gameOnGlasses = on,
                picture3d = if (!on && it.picture3d == 1) 0 else it.picture3d,
            )
        }
    }
    /** Turning it on also turns on the game on the glasses and head tracking. */
    fun set3dof(on: Boolean) = post {
        // picture3d value 1 stands for this mode here. Turning it on sets 1; turning it off turns
        // 1 back into 0 and leaves 0 or 2 alone.
        if (!_state.value.supportsScreen3dof) return@post
        update {
            it.copy(
                gameOnGlasses = it.gameOnGlasses || on,
                headTracking = it.headTracking || on,
                picture3d = if (on) 1 else it.picture3d.takeIf { mode -> mode != 1 } ?: 0,
            )
        }
    }
    fun setPositionalTracking(on: Boolean) = post {
        val state = _state.value
        val settings = _settings.value
        // Needs a spatial link and an actual change. Turning it off also clears both controller
        // options.
        if (!state.spatialConnected || settings.positionalTracking == on) return@post
        update {
            it.copy(
                positionalTracking = on,
                handControllers = it.handControllers && on,
                joyConTracking = it.joyConTracking && on,
            )
        }
        if (!on) SpatialTracking.setControllers(false, false)
        // The link is cycled because openLink reads the setting when it chooses the spatial mode.
        closeLink()
        refresh()
    }

    fun setHandControllers(on: Boolean) = post {
        // Hand controllers and JoyCon tracking exclude each other, and either needs positional
        // tracking on a spatial link.
        val enabled = on && _settings.value.positionalTracking && _state.value.spatialConnected
        update { it.copy(handControllers = enabled, joyConTracking = it.joyConTracking && !enabled) }
        SpatialTracking.setControllers(enabled, _settings.value.joyConTracking)
    }

    fun setSteadyHandAim(on: Boolean) = post {
        // Stored and passed straight to SpatialTracking.
        update { it.copy(steadyHandAim = on) }
        SpatialTracking.setSteadyHandAim(on)
    }
    fun setJoyConTracking(on: Boolean) = post {
        // Counterpart of setHandControllers: enabling this clears handControllers.
        val enabled = on && _settings.value.positionalTracking && _state.value.spatialConnected
        update { it.copy(handControllers = it.handControllers && !enabled, joyConTracking = enabled) }
        SpatialTracking.setControllers(_settings.value.handControllers, enabled)
    }
    /**
     * Clamped to 50..250 cm; SpatialTracking gets it in metres when the link opens and through
     * setSpatialFloor.
     */
    fun setEyeHeight(cm: Int) = post { update { it.copy(eyeHeightCm = cm.coerceIn(50, 250)) } }
    /** Report the standing eye height as the tracking floor on request. */
    fun setSpatialFloor() {
        // Runs on the caller's thread, not posted. A stored 160 cm becomes a floor value of 1.6.
        SpatialTracking.setFloor(_settings.value.eyeHeightCm / 100f)
    }
    /** Reopens the link so spatial tracking starts over. */
    fun restartSpatialTracking() = post {
        // Does nothing unless a spatial link is open with positional tracking on.
        if (_state.value.spatialConnected && _settings.value.positionalTracking) {
            closeLink()
            refresh()
        }
    }
    fun setHeadTracking(on: Boolean) = post { update { it.copy(headTracking = on) } }
    fun setAuto3d(on: Boolean) = post { update { it.copy(auto3d = on) } }
    /**
     * Accepted values are 0, 1 and 2; set3dof owns the meaning of 1.
     */
    fun setPicture3d(picture: Int) = post { update { it.copy(picture3d = picture.coerceIn(0, 2)) } }
    /**
     * Both screen sizes are clamped to 5..200.
     */
    fun setScreenWidthDm(dm: Int) = post { update { it.copy(screenWidthDm = dm.coerceIn(5, 200)) } }
    fun setScreenDistanceDm(dm: Int) = post { update { it.copy(screenDistanceDm = dm.coerceIn(5, 200)) } }
    fun setVrFovDeg(deg: Int) = post { update { it.copy(vrFovDeg = deg.coerceIn(GlassesSettings.VR_FOV_MIN, GlassesSettings.VR_FOV_MAX)) } }

    /** The refresh rate the glasses are asked to show. */
    fun outputHz(): Int = GlassesRendering.outputHz(_settings.value, _state.value)

    /** The concrete mode the panel is scanning out, never "auto". */
    fun outputResolution(): GlassesResolution? =
        GlassesDisplayModes.selected(_settings.value, _state.value)

    /** The glasses' own display, or null when there is none. */
    fun glassesDisplay(): Display? {
        // -1 is the value refresh stores when no glasses display was found. getDisplay can still
        // return null if the display went away since then.
        val id = _state.value.displayId
        return if (id == -1) null else displays.getDisplay(id)
    }

    /**
     * Replaces any earlier sink; updateImu is posted so the IMU stream follows.
     */
    fun setPoseSink(s: PoseSink) {
        synchronized(this) { sink = s }
        post { updateImu() }
    }

    fun clearPoseSink(s: PoseSink) {
        // Only the current instance can clear the sink, so an older owner cannot remove a newer
        // sink.
        synchronized(this) { if (sink === s) sink = null }
        post { updateImu() }
    }

    /** Attach a consumer to the one pose stream. */
    internal fun addPoseObserver(observer: PoseSink) {
        // The set ignores duplicates, and each change re-evaluates the IMU stream on the handler
        // thread.
        poseObservers.add(observer)
        post { updateImu() }
    }

    internal fun removePoseObserver(observer: PoseSink) {
        poseObservers.remove(observer)
        post { updateImu() }
    }

    /**
     * Feed a synthetic yaw/pitch/roll sweep through the pose sinks for [seconds] s,
     * about every 4 ms, so no glasses are needed. With [holdYaw] or [holdPitch]
     * the pose holds still instead.
     */
    fun simulate(seconds: Int, holdYaw: Double? = null, holdPitch: Double? = null): Boolean {
        // With either hold value given, the other axis and roll are 0. Otherwise yaw sweeps ±40°
        // over 6 s, pitch ±15° over 4 s and roll ±5° over 5 s; at t = 1.5 s yaw is 40·sin(π/2) =
        // 40°. Poses are delivered on this thread, not the handler thread.
        val fixed = holdYaw != null || holdPitch != null
        val thread = Thread({
            val begin = SystemClock.elapsedRealtimeNanos()
            // Int seconds times a Long constant yields a Long, so large spans do not overflow Int.
            val deadlineNs = begin + seconds * 1_000_000_000L
            while (
                SystemClock.elapsedRealtimeNanos() < deadlineNs &&
                simulating.get() === Thread.currentThread()
            ) {
                val now = SystemClock.elapsedRealtimeNanos()
                val time = (now - begin) / 1e9
                val yawDegrees = if (fixed) holdYaw ?: 0.0 else 40.0 * sin(2 * PI * time / 6.0)
                val pitchDegrees = if (fixed) holdPitch ?: 0.0 else 15.0 * sin(2 * PI * time / 4.0)
                val rollDegrees = if (fixed) 0.0 else 5.0 * sin(2 * PI * time / 5.0)
                val pose = VitureProtocol.eulerZxy(
                    rollDegrees.toFloat(),
                    pitchDegrees.toFloat(),
                    yawDegrees.toFloat(),
                )
                deliver(pose, now)
                SystemClock.sleep(4)
            }
            // Clears the slot only if it still points at this thread, so a newer simulation keeps
            // its claim.
            simulating.compareAndSet(Thread.currentThread(), null)
        }, "glasses-simulate")
        // The thread claims the slot before it starts. If another simulation is running it is
        // never started and the call returns false.
        if (!simulating.compareAndSet(null, thread)) return false
        thread.start()
        return true
    }

    /**
     * The loop notices the cleared slot on its next pass, within about 4 ms.
     */
    fun stopSimulation() = simulating.set(null)

    fun status(): JSONObject {
        // Each field is read once from the calling thread. The JSON is a snapshot that may mix
        // values from before and after a concurrent change.
        val state = _state.value
        val trace = _settings.value
        val device = link
        // Diagnostics exist only for a VitureSdkLink; the first three entries become status,
        // callback age and camera pose delta.
        val ds = (device as? VitureSdkLink)?.spatialDiagnostics()
        val calibration = _calibration.value
        return JSONObject()
            .put("present", state.present).put("model", state.model)
            .put("controllable", state.controllable).put("permission", state.permission.name)
            .put("connected", state.connected).put("controlError", state.controlError ?: JSONObject.NULL)
            .put("experimental", state.experimental)
            .put("supportsScreen3dof", state.supportsScreen3dof)
            .put("supportsDisplayModeControl", state.supportsDisplayModeControl)
            .put("supportsSpatial", state.supportsSpatial)
            .put("firmware", (device as? VitureSdkLink)?.firmware ?: JSONObject.NULL)
            .put(
                "spatialSdk",
                ds?.let {
                    JSONObject()
                        .put("status", it[0])
                        .put("callbackAgeMs", it[1])
                        .put("cameraPoseDeltaMs", it[2])
                } ?: JSONObject.NULL,
            )
            .put("spatial", SpatialTracking.diagnosticStatus())
            .put("supports30Hz", state.supports30Hz)
            .put("vrActive", state.vrActive)
            .put("resolutions", JSONArray(state.resolutions.map(GlassesResolution::key)))
            .put("display", if (state.hasDisplay) JSONObject()
                .put("id", state.displayId).put("width", state.width).put("height", state.height).put("hz", state.hz) else JSONObject.NULL)
            .put("sbs", state.sbs).put("deviceMode", glassesMode).put("switching3d", state.switching3d)
            .put("brightness", state.brightness).put("volume", state.volume)
            .put("brightnessMax", state.brightnessMax).put("volumeMax", state.volumeMax)
            .put("sunblock", state.sunblock)
            .put("tracking", state.tracking).put("simulating", simulating.get() != null)
            .put("imuPackets", imuPackets)
            .put("calibration", JSONObject()
                .put("supported", calibration.supported).put("saved", calibration.saved)
                .put("phase", calibration.phase.name).put("progress", calibration.progress))
            .put("badFrames", device?.badFrames ?: 0L)
            .put("pose", latest?.let {
                // The four quaternion elements, in array order.
                JSONArray().put(it[0].toDouble()).put(it[1].toDouble()).put(it[2].toDouble()).put(it[3].toDouble())
            } ?: JSONObject.NULL)
            .put("fovDeg", state.diagonalFovDeg).put("noSignal", state.noSignal)
            .put("sbsSupport", state.sbsSupport)
            .put("settings", JSONObject()
                .put("refreshHz", trace.refreshHz).put("sbsHz", trace.sbsHz)
                .put("sunblock", trace.sunblock ?: JSONObject.NULL)
                .put("gameOnGlasses", trace.gameOnGlasses).put("headTracking", trace.headTracking)
                .put("auto3d", trace.auto3d).put("screen3dof", trace.screen3dof)
                .put("resolution2d", trace.resolution2d)
                .put("resolution3d", trace.resolution3d)
                .put("resolutionVr", trace.resolutionVr)
                .put("positionalTracking", trace.positionalTracking)
                .put("handControllers", trace.handControllers)
                .put("joyConTracking", trace.joyConTracking)
                .put("eyeHeightCm", trace.eyeHeightCm)
                .put("steadyHandAim", trace.steadyHandAim)
                .put("picture3d", trace.picture3d)
                .put("screenWidthDm", trace.screenWidthDm)
                .put("screenDistanceDm", trace.screenDistanceDm)
                .put("vrFovDeg", trace.vrFovDeg))
    }

    /** Recently kept raw frames, for debugging. */
    fun recentFrames(): JSONArray = synchronized(frames) { JSONArray(frames.toList()) }

    /** Send a raw report by message id and payload. */
    fun sendRaw(msgId: Int, payload: ByteArray): Boolean =
        link?.send(msgId, payload) ?: false

    // --- internals -------------------------------------------------------------

    internal fun post(block: () -> Unit) { if (::handler.isInitialized) handler.post(block) }
    /**
     * The transform sees the value current at the call; callers here run on the handler thread.
     */
    internal fun publish(transform: (GlassesState) -> GlassesState) { _state.value = transform(_state.value) }
    /**
     * Every settings change is persisted immediately, so load sees it after a restart.
     */
    private fun update(transform: (GlassesSettings) -> GlassesSettings) {
        val next = transform(_settings.value)
        _settings.value = next
        save(next)
    }

    /**
     * Single place that decides what the glasses are and reacts to the stereo
     * switch. Called from every display callback and from the USB broadcasts,
     * since either source can be the one that notices first.
     */
    internal fun refresh(ask: Boolean = false) {
        // Every attached USB device is looked at, not only the one in the latest broadcast.
        val all = usb.deviceList.values
        // A VITURE vendor id counts even without a known model, so findDisplay knows glasses are
        // on USB.
        val controlCandidates = all.filter { it.vendorId == VitureProtocol.VENDOR_ID || deviceModel(it) != null }
        val candidates = controlCandidates.mapNotNull { device ->
            deviceModel(device)?.let { device to it }
        }
        // Prefers a model this build can open, falling back to the first known one so the state
        // can still name it.
        val selected = candidates.firstOrNull { canOpenModel(it.second) } ?: candidates.firstOrNull()
        val device = selected?.first
        val model = selected?.second
        val controllable = model != null && canOpenModel(model)
        // XrealModel is treated as granted without a USB permission check.
        val granted = controllable && device != null &&
            (model == XrealModel || usb.hasPermission(device))
        // The serial is read only with permission, and runCatching turns a failed read into null.
        // When modeState reports a new device, sbsSupport restarts from the stored failure mark:
        // -1 if marked, otherwise 0.
        val deviceChanged = modeState.updateDevice(device?.let {
            GlassesModeState.Device(it.productId, if (granted) runCatching { it.serialNumber }.getOrNull() else null)
        }, SystemClock.uptimeMillis())
        if (deviceChanged) {
            val failed = device != null && sbsFailed(device.productId)
            rememberSbs(if (failed) -1 else 0)
        }

        // A different device node means the open link belongs to other hardware.
        if (device != null) {
            // Closes when a different device node is selected or when no glasses remain; the same
            // node keeps its link.
            if (linkDevice != null && linkDevice?.deviceName != device.deviceName) closeLink()
        } else {
            closeLink()
        }

        this.model = model
        val disp = findDisplay(controlCandidates.isNotEmpty())
        val mode = disp?.mode
        val width = mode?.physicalWidth ?: 0
        val height = mode?.physicalHeight ?: 0
        // Width 3000 or more counts as side by side: 3840 is 3D, 1920 is 2D.
        val sbs = width >= 3000
        // A picture narrower than 1280 px counts as no usable signal.
        val signalLost = disp != null && width in 1..1279
        when (modeState.observe(sbs, SystemClock.uptimeMillis())) {
            GlassesModeState.Confirmation.FAILED -> {
                Log.w(TAG, "3D signal was not confirmed at ${width}x$height; restoring 2D")
                // A failed confirmation is stored for the product only when the picture was lost
                // as well.
                if (signalLost) markSbsFailed(device?.productId, failed = true)
                rememberSbs(-1)
            }
            else -> Unit
        }
        // A 3D-wide picture proves these glasses can show 3D.
        if (sbs) {
            markSbsFailed(device?.productId, failed = false)
            rememberSbs(1)
        }

        // Prompts only for a controllable, ungranted device. With ask true the one-prompt limit in
        // asked is bypassed, but never while a prompt is showing.
        if (controllable && device != null && !granted && (ask || !asked) &&
            _state.value.permission != Permission.ASKING) {
            askPermission(device)
        }
        // Opens only once, while no link exists.
        if (device != null && granted && link == null) openLink(device)

        // When the model has no resolution list, the display's modes are used, keeping those at
        // least 1280 wide on the current side of the 3000 px line and halving widths in 3D, so
        // 3840x1080 gives 1920x1080. The result is deduplicated and sorted by height, then width.
        // The model name falls back to the display's name, then to "VITURE".
        publish { state ->
            state.copy(
                present = device != null || disp != null,
                model = model?.name ?: disp?.let(::displayName) ?: "VITURE",
                controllable = controllable,
                permission = when {
                    // The order matters: an ASKING or DENIED value only survives while the device
                    // stays controllable and ungranted.
                    !controllable -> Permission.NONE
                    granted -> Permission.GRANTED
                    state.permission == Permission.ASKING ||
                        state.permission == Permission.DENIED -> state.permission
                    else -> Permission.NONE
                },
                connected = link?.ready == true,
                displayId = disp?.displayId ?: -1,
                width = width, height = height, hz = mode?.refreshRate ?: 0f,
                sbs = sbs, switching3d = modeState.pendingStereo,
                brightnessMax = model?.brightnessMax ?: 8,
                volumeMax = model?.volumeMax ?: 8,
                sunblock = if (model != XrealModel) _settings.value.sunblock ?: state.sunblock else state.sunblock,
                hardwareControls = model?.hardwareControls == true &&
                    (device?.vendorId == VitureProtocol.VENDOR_ID || model == XrealModel || model is RokidModel),
                supportsDisplayModeControl = model?.supportsDisplayModeControl == true,
                hasSunblock = model?.hasSunblock == true,
                controlError = when {
                    // The missing-driver message wins. Otherwise a connected device keeps its
                    // previous error until its link is ready, and no device clears it.
                    model is VitureProtocol.Model && model.needsSdk && !VitureSdk.available ->
                        app.getString(R.string.glasses_driver_missing)
                    device != null -> if (link?.ready == true) null else state.controlError
                    else -> null
                },
                // No link, no tracking.
                tracking = state.tracking && link != null,
                diagonalFovDeg = model?.diagonalFovDeg ?: 46f,
                noSignal = signalLost,
                sbs90 = model?.sbs90 == true,
                rates2d = model?.rates2d ?: listOf(60, 90, 120),
                supportsScreen3dof = model == XrealModel ||
                    (model is VitureProtocol.Model && model.family == VitureProtocol.Family.PRO2 && !model.needsSdk),
                hasImu = link?.hasImu == true,
                supports30Hz = disp?.let { supports30Hz(it) } == true,
                supportsSpatial = (link as? VitureSdkLink)?.isCarina() == true,
                resolutions = model?.resolutions?.takeIf { it.isNotEmpty() }
                    ?: (disp?.supportedModes ?: emptyArray())
                        .filter { it.physicalWidth >= 1280 && (it.physicalWidth >= 3000) == sbs }
                        .map { GlassesResolution(it.physicalWidth / if (sbs) 2 else 1, it.physicalHeight) }
                        .distinct().sortedWith(compareBy(GlassesResolution::height, GlassesResolution::width)),
            )
        }

        // Non-forced, so the rules in applyMode keep repeated refreshes from re-sending the mode.
        if (link != null) applyMode(force = false)
        // Re-arms or cancels the confirmation check to match modeState.
        scheduleModeCheck()
    }

    /**
     * Filters USB broadcasts: only devices from these vendor ids trigger refresh on detach, or
     * reset asked on attach.
     */
    internal fun isGlassesVendor(vid: Int): Boolean = vid == VitureProtocol.VENDOR_ID ||
        RayNeoModel.isVendor(vid) || vid == 13080 || vid == 1234

    /**
     * Looks for a mode with the current physical size and a rate within 0.5 Hz of 30, so 29.97 Hz
     * qualifies.
     */
    internal fun supports30Hz(display: Display): Boolean {
        val current = display.mode
        return display.supportedModes.any {
            it.physicalWidth == current.physicalWidth &&
                it.physicalHeight == current.physicalHeight &&
                kotlin.math.abs(it.refreshRate - 30f) < 0.5f
        }
    }

    /**
     * A model that needs the SDK can be opened only when the SDK is available.
     */
    private fun canOpenModel(model: GlassesModel): Boolean =
        model.controllable && (model !is VitureProtocol.Model || !model.needsSdk || VitureSdk.available)

    /**
     * productName may throw without permission, and runCatching turns that into null. Checks run
     * in order: VITURE vendor id, then XrealModel, then RokidModel, then RayNeoModel.
     */
    internal fun deviceModel(device: UsbDevice): GlassesModel? {
        val name = runCatching { device.productName }.getOrNull()
        return when {
            device.vendorId == VitureProtocol.VENDOR_ID -> when {
                // Product 4865 is never looked up through the SDK.
                device.productId == VitureProtocol.PRO2_PRODUCT_ID -> VitureProtocol.model(device.productId, name)
                else -> VitureSdk.marketName(device.productId)?.let { VitureProtocol.sdkModel(it) }
                    ?: VitureProtocol.model(device.productId, name)
            }
            XrealModel.matches(device.vendorId, device.productId) -> XrealModel
            else -> RokidModel.model(device.vendorId, device.productId, name)
                ?: RayNeoModel.model(device.vendorId, device.productId, name)
        }
    }

    /** Whether a display name belongs to supported glasses. */
    internal fun isGlassesDisplayName(name: String): Boolean =
        name.contains("VITURE", ignoreCase = true) || RayNeoModel.isDisplay(name) ||
            XrealModel.isDisplay(name) || RokidModel.isDisplay(name)

    /**
     * Only presentation-category displays are considered.
     */
    private fun findDisplay(usbPresent: Boolean): Display? {
        val candidates = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .asList()
        return selectGlassesDisplay(candidates, usbPresent)
    }

    /**
     * The default display and displays without the presentation flag are excluded. The first
     * display whose name, or on Android 12 and later whose product info, matches wins.
     */
    internal fun selectGlassesDisplay(
        displays: List<Display>,
        usbPresent: Boolean,
    ): Display? {
        val glasses = displays.filter { it.displayId != Display.DEFAULT_DISPLAY && it.flags and Display.FLAG_PRESENTATION != 0 }
        glasses.firstOrNull { display ->
            if (isGlassesDisplayName(display.name)) return@firstOrNull true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@firstOrNull false
            val product = display.deviceProductInfo ?: return@firstOrNull false
            product.name?.let(::isGlassesDisplayName) == true ||
                RayNeoModel.isDisplayProduct(product.name, product.manufacturerPnpId, product.productId)
        }?.let { return it }

        // Otherwise accept a lone unnamed presentation display while glasses
        // are on USB.
        return glasses.singleOrNull()?.takeIf { usbPresent && unnamedPanel(it) }
    }

    /**
     * Before Android 12 there is no product info, so every display counts as unnamed.
     */
    private fun unnamedPanel(display: Display): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return display.deviceProductInfo?.name.isNullOrBlank()
    }

    /** Prefer the product name over the name Android would show. */
    private fun displayName(display: Display): String? {
        // A blank product name falls back to the display's own name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val name = display.deviceProductInfo?.name
            if (!name.isNullOrBlank()) return name
        }
        return display.name
    }

    /**
     * asked and ASKING are set before the request, so a refresh during the dialog does not ask
     * again.
     */
    private fun askPermission(device: UsbDevice) {
        asked = true
        publish { it.copy(permission = Permission.ASKING) }
        // The mutable flag is needed from Android 12 because the system fills the device and
        // result extras into the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getBroadcast(
            app, 0,
            Intent(ACTION_PERMISSION).setPackage(app.packageName), flags,
        )
        // A failure to request is only logged.
        runCatching { usb.requestPermission(device, pending) }
            .onFailure { Log.w(TAG, "requestPermission", it) }
    }

    /** Reopens the SDK link when its spatial mode differs from what the
     *  setting and the SteamVR gate want. */
    private fun updateSpatialMode() {
        // Only a ready Carina SDK link has a spatial mode; other links return at once.
        val device = link as? VitureSdkLink ?: return
        if (!device.ready || !device.isCarina()) return
        val enabled = steamVrSpatialGate.spatialEnabled(
            _settings.value.positionalTracking, SystemClock.uptimeMillis(),
        )
        if (device.spatialEnabled == enabled) return
        // The spatial mode is chosen when the link opens, so cycle the link.
        val wasSpatial = device.spatialEnabled
        val previousDevice = linkDevice
        // refresh opens the replacement, and openLink reads the gate again to pick the new mode.
        closeLink()
        refresh()
        val replacement = link as? VitureSdkLink
        // Recenters only when spatial went from off to on and the replacement is on the same
        // device node.
        if (
            !wasSpatial && replacement != null && replacement.isCarina() && replacement.spatialEnabled &&
                previousDevice != null && linkDevice?.deviceName == previousDevice.deviceName
        ) {
            // Spatial came back on for the same glasses.
            SpatialTracking.recenter(false)
        }
    }

    private fun openLink(device: UsbDevice) {
        // Listeners created below carry this generation, which links their callbacks to this link.
        val generation = ++linkGeneration
        val spatial = steamVrSpatialGate.spatialEnabled(
            _settings.value.positionalTracking, SystemClock.uptimeMillis(),
        )
        // Built before the link opens so the RayNeo branch and the saved-calibration check below
        // can use it; a missing serial is passed as null.
        val calibrationDeviceKey = calibrationStore.key(
            device.vendorId,
            device.productId,
            runCatching { device.serialNumber }.getOrNull(),
            model?.name.orEmpty(),
        )
        calibrationKey = calibrationDeviceKey
        val opened = when {
            device.vendorId == VitureProtocol.VENDOR_ID ->
                if (device.productId == VitureProtocol.PRO2_PRODUCT_ID) {
                    VitureV2Link.open(usb, device, GlassesV2Listener(generation))
                } else if ((model as? VitureProtocol.Model)?.needsSdk == true) {
                    Log.i(TAG, "opening VITURE SDK pid=0x%04X spatial=%s".format(
                        device.productId, spatial))
                    VitureSdkLink.open(
                        usb, device, File(app.noBackupFilesDir, "viture"),
                        GlassesSdkListener(generation),
                        (model as? VitureProtocol.Model)?.family,
                        spatial,
                    )
                } else {
                    VitureLink.open(usb, device, GlassesLinkListener(generation))
                }
            model == XrealModel -> XrealLink.open(app, GlassesXrealListener(generation))
            model is RokidModel -> RokidLink.open(usb, device, GlassesRokidListener(generation))
            else -> {
                // Never null here, because the key was assigned just above.
                val baseKey = checkNotNull(calibrationKey)
                val gt = RayNeoProtocol.isGt(device.vendorId, device.productId)
                val store = calibrationStore
                // The link supplies an argument that, with the base key and GT flag, picks which
                // stored calibration profile to load.
                RayNeoLink.open(usb, device, GlassesRayNeoListener(generation)) {
                    store.load(RayNeoCalibrationStore.profileKey(baseKey, gt, it))
                }
            }
        }

        if (opened == null) {
            // Bumped again so callbacks from the failed attempt are treated as stale.
            linkGeneration++
            Log.w(TAG, "could not open ${device.deviceName}")
            publish { it.copy(controlError = app.getString(R.string.glasses_connection_failed)) }
            return
        }

        // Published before spatial connect and the timed requests, which compare against it.
        link = opened
        // A Carina SDK link hands its session to spatial tracking.
        val sdk = opened as? VitureSdkLink
        if (sdk != null && sdk.isCarina()) {
            val token = sdk.sdkToken
            // Without a spatial identity from the SDK, a nonblank serial gives one such as
            // "1:2:ABC" for vendor 1, product 2; a blank or unreadable serial gives null.
            val identity = sdk.spatialIdentity ?: runCatching { device.serialNumber }.getOrNull()
                ?.takeIf { it.isNotBlank() }?.let { "${device.vendorId}:${device.productId}:$it" }
            SpatialTracking.connect(
                token,
                generation,
                identity,
                spatial,
                _settings.value.eyeHeightCm / 100f,
                _settings.value.handControllers,
                _settings.value.joyConTracking,
                _settings.value.steadyHandAim,
            )
        } else {
            SpatialTracking.useLegacyTracking()
        }
        // Calibration is offered only on a RayNeoLink, and is marked saved when the store has data
        // for this device key.
        val rayNeoCalibration = opened is RayNeoLink
        val hasSavedCalibration = rayNeoCalibration &&
            calibrationKey?.let(calibrationStore::load) != null
        _calibration.value = GlassesCalibrationState(
            supported = rayNeoCalibration,
            saved = hasSavedCalibration,
        )
        // Reset per link so applyMode starts from an unknown mode and may send one automatic mode.
        linkDevice = device
        glassesMode = 0
        autoModeSent = false
        Log.i(TAG, "opened ${model?.name} pid=0x%04X imu=%s".format(device.productId, opened.hasImu))
        publish { it.copy(connected = opened.ready, controlError = null) }
        // Ask for the glasses' state, spaced 60 ms apart.
        listOf(VitureProtocol.MSG_GET_BRIGHTNESS, VitureProtocol.MSG_GET_VOLUME, VitureProtocol.MSG_GET_DISPLAY).forEachIndexed { index, query ->
            handler.postDelayed({ if (link === opened) opened.send(query) }, (index + 1) * 60L)
        }
        // After 300 ms, if the same link is still open, sunblock, IMU streaming and the display
        // mode are applied.
        handler.postDelayed({
            if (link !== opened) return@postDelayed
            _settings.value.sunblock?.let(::sendFilm)
            updateImu()
            applyMode(force = false)
        }, 300)
    }

    /** Forgets the link without changing the display mode. */
    internal fun closeLink() {
        // Does nothing without a link. The generation is bumped first, so callbacks raised while
        // the old link closes are stale.
        val old = link ?: return
        linkGeneration++
        SpatialTracking.disconnect()
        link = null
        linkDevice = null
        calibrationKey = null
        // A calibration still running when the link goes is reported as FAILED.
        _calibration.value = GlassesCalibrationState(
            phase = if (_calibration.value.running) CalibrationPhase.FAILED else CalibrationPhase.IDLE,
        )
        glassesMode = 0
        old.close()
        publish { it.copy(connected = false, tracking = false, hasImu = false, supportsSpatial = false) }
        Log.i(TAG, "link closed")
    }

    internal fun updateImu() {
        // Only a ready link is told anything.
        val device = link?.takeIf { it.ready } ?: return
        // The stream is wanted while any consumer, probe, running calibration or spatial tracking
        // needs it, and only if the link has an IMU.
        val want = (sink != null || poseObservers.isNotEmpty() || probe != null || _calibration.value.running ||
            SpatialTracking.enabled) && device.hasImu
        // V2 is always told, whether or not the state seems to change.
        if (device is VitureV2Link || want != _state.value.tracking) {
            // If enabling fails, the published tracking flag stays unchanged. Disabling publishes
            // false whatever the send returned.
            val opened = device.send(VitureProtocol.MSG_IMU, byteArrayOf(if (want) 1 else 0))
            if (!want || opened) {
                // The rate is set only after a successful enable.
                if (want) device.send(VitureProtocol.MSG_IMU_RATE, byteArrayOf(VitureProtocol.IMU_RATE_240.toByte()))
                // V2 reports whether its stream is actually running.
                publish {
                    it.copy(tracking = if (device is VitureV2Link) device.trackingActive else want)
                }
            }
        }
    }

    /** Hands a pose to the sink and every observer. */
    internal fun deliver(quaternion: FloatArray, timeNs: Long) {
        // Runs on the thread that produced the pose, such as the simulation thread. Observers are
        // read from a copy-on-write snapshot.
        latest = quaternion
        sink?.onPose(quaternion[0], quaternion[1], quaternion[2], quaternion[3], timeNs)
        for (observer in poseObservers) {
            observer.onPose(
                quaternion[0], quaternion[1], quaternion[2], quaternion[3], timeNs,
            )
        }
    }

    /** Applies a state report from the glasses. */
    internal fun onReport(frame: VitureProtocol.Frame) {
        // An empty payload is ignored.
        val payload = frame.payload
        // The first byte is a status for replies and the value itself for events.
        val status = payload.firstOrNull()?.toInt()?.and(0xff) ?: return
        // With a zero status, the second byte carries the reported value.
        val reported = if (payload.size >= 2 && status == 0) payload[1].toInt() and 0xff else null
        when (frame.msgId) {
            VitureProtocol.MSG_GET_BRIGHTNESS, VitureProtocol.MSG_BRIGHTNESS -> reported?.let { level -> publish { it.copy(brightness = level) } }
            VitureProtocol.MSG_GET_DISPLAY -> reported?.let { glassesMode = it }
            // A refused mode cancels the pending switch and re-arms the check, so the screen is
            // reconsidered.
            VitureProtocol.MSG_DISPLAY -> if (status != 0) {
                Log.w(TAG, "glasses refused display mode 0x%02X".format(payload.getOrNull(1)?.toInt()?.and(0xff) ?: 0))
                modeState.cancelPending()
                publish { it.copy(switching3d = false) }
                scheduleModeCheck()
            } else {
                reported?.let { glassesMode = it }
            }
            VitureProtocol.MSG_GET_VOLUME, VitureProtocol.MSG_VOLUME -> reported?.let { level -> publish { it.copy(volume = level) } }
            // These reports carry the value in their first byte.
            VitureProtocol.EVENT_BRIGHTNESS -> publish { it.copy(brightness = status) }
            VitureProtocol.EVENT_DISPLAY -> {
                Log.i(TAG, "glasses switched to mode 0x%02X".format(status))
                glassesMode = status
            }
            VitureProtocol.EVENT_VOLUME -> publish { it.copy(volume = status) }
            // The step is mapped to a mode byte by the model; steps it does not map are ignored.
            VitureProtocol.EVENT_DISPLAY_STEP -> model?.modeForStep(status)?.let { mode ->
                Log.i(TAG, "glasses report mode 0x%02X".format(mode))
                glassesMode = mode
            }
        }
    }

    /** Samples the raw IMU stream for [ms] milliseconds. Blocks the caller. */
    fun sampleImu(ms: Long): JSONObject {
        // Blocks the caller for ms milliseconds. The probe is installed first, then updateImu is
        // posted so the stream turns on.
        val samples = Collections.synchronizedList(ArrayList<Pair<ByteArray?, FloatArray?>>())
        val count = AtomicInteger()
        val start = SystemClock.elapsedRealtime()
        probe = { raw, quaternion ->
            val n = count.incrementAndGet()
            // The first few packets, then one in sixty.
            if (samples.size < 4 || n % 60 == 0) {
                // Copies are taken so later changes to the passed arrays cannot alter the samples.
                samples.add(raw?.copyOf() to quaternion?.copyOf())
            }
        }
        post { updateImu() }
        SystemClock.sleep(ms)
        // Clearing the probe and posting updateImu again lets the stream stop if nothing else
        // needs it.
        probe = null
        post { updateImu() }
        val seconds = (SystemClock.elapsedRealtime() - start) / 1000.0
        val packets = count.get()
        val array = JSONArray()
        synchronized(samples) {
            for ((raw, quaternion) in samples) {
                // RayNeo sensor packets are shown as hex only; they are not decoded as a
                // quaternion or Euler angles.
                val sensor = raw != null && RayNeoProtocol.classifyPacket(raw) is RayNeoPacket.Sensor
                val quat = quaternion ?: if (raw != null && !sensor) VitureProtocol.imuQuaternion(raw) else null
                array.put(
                    JSONObject()
                        .put("hex", raw?.joinToString("") { "%02X".format(it) } ?: JSONObject.NULL)
                        .put(
                            "euler",
                            if (raw != null && raw.size >= 12 && !sensor && quaternion == null) {
                                JSONArray()
                                    .put(VitureProtocol.beFloat(raw, 0).toDouble())
                                    .put(VitureProtocol.beFloat(raw, 4).toDouble())
                                    .put(VitureProtocol.beFloat(raw, 8).toDouble())
                            } else {
                                JSONObject.NULL
                            },
                        )
                        .put("quat", quat?.let {
                            JSONArray().put(it[0].toDouble()).put(it[1].toDouble())
                                .put(it[2].toDouble()).put(it[3].toDouble())
                        } ?: JSONObject.NULL),
                )
            }
        }
        // For example, 480 packets in 2.0 s give a rate of 240 Hz.
        return JSONObject().put("packets", packets).put("rateHz", packets / seconds).put("samples", array)
    }

    /**
     * Android 13 added the typed getParcelableExtra, and older versions use the untyped call.
     */
    private fun device(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /**
     * Publishes only on a change, so repeated refreshes do not emit equal states.
     */
    private fun rememberSbs(support: Int) {
        if (_state.value.sbsSupport != support) publish { it.copy(sbsSupport = support) }
    }

    /**
     * Reads the set fresh from preferences on every call.
     */
    private fun sbsFailed(productId: Int): Boolean =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_SBS_FAILED, null)?.contains(productId.toString(16)) == true

    private fun markSbsFailed(productId: Int?, failed: Boolean) {
        // Does nothing for an unknown product or when the mark already matches.
        if (productId == null || sbsFailed(productId) == failed) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val products = prefs.getStringSet(KEY_SBS_FAILED, null).orEmpty()
        val key = productId.toString(16)
        // Writes a new set built with + or -, instead of changing the set returned by
        // getStringSet.
        prefs.edit()
            .putStringSet(KEY_SBS_FAILED, if (failed) products + key else products - key)
            .apply()
    }

    /**
     * Restores 2D first when modeState asks for it. Otherwise nothing is sent while the picture is
     * unusable, in 3D or mid-switch.
     */
    internal fun applyMode(force: Boolean) {
        val state = _state.value
        val model = model ?: return
        if (!state.canControl || !state.supportsDisplayModeControl) return
        if (modeState.restorePending) {
            sendMode(false)
            return
        }
        if (!state.usable || state.sbs || modeState.pendingStereo) return
        val target = _settings.value.refreshHz
        // A native 30 Hz mode needs no mode byte.
        if (target == 30 && GlassesRendering.native30HzAvailable(_settings.value, state)) return
        // Already in the wanted mode.
        if (glassesMode == model.mode(target, false, outputResolution())) return
        if (!force) {
            // Automatic sends happen once per link and at least 8 s after the last mode send.
            if (autoModeSent || SystemClock.uptimeMillis() - lastModeSentAt < 8_000) return
            // Skip when the panel already shows the wanted rate and size.
            val resolution = outputResolution()
            // For example, a target of 120 with the panel at 119.9 Hz and the chosen size is left
            // alone while glassesMode is 0.
            if (glassesMode == 0 && kotlin.math.abs(state.hz - target) < 1.5f &&
                (resolution == null || (state.width == resolution.width && state.height == resolution.height))
            ) return
            // Only automatic replay consumes the one-shot.
            autoModeSent = true
        }
        sendMode(false)
    }

    /** Sends the display mode byte for 2D or 3D at the chosen rate and resolution. */
    private fun sendMode(sbs: Boolean): Boolean {
        // Returns whether the mode byte was actually sent.
        val model = model ?: return false
        if (!model.supportsDisplayModeControl) return false
        // 3D needs the game shown on the glasses; persist that too.
        if (sbs && !_settings.value.gameOnGlasses) {
            update { it.copy(gameOnGlasses = true) }
        }
        val settings = _settings.value
        val resolution = GlassesDisplayModes.selected(settings, _state.value, sbs)
        // 3D uses sbsHz and 2D uses refreshHz, together with the resolution chosen for that stereo
        // state.
        val mode = model.mode(if (sbs) settings.sbsHz else settings.refreshHz, sbs, resolution)
        val sent = link?.send(VitureProtocol.MSG_DISPLAY, byteArrayOf(mode.toByte())) == true
        if (sent) {
            // For a RayNeoLink, the sent byte is recorded as the current mode.
            if (link is RayNeoLink) glassesMode = mode
            lastModeSentAt = SystemClock.uptimeMillis()
            // modeState is told about every successful send so it can track the switch.
            modeState.sent(sbs, lastModeSentAt)
            // The state machine decides whether a switch is pending.
            publish { it.copy(switching3d = modeState.pendingStereo) }
            scheduleModeCheck()
        }
        return sent
    }

    /** Re-checks the picture when the mode state machine wants a confirmation. */
    private fun scheduleModeCheck() {
        // Removing first keeps at most one check pending. A due time already past runs at once,
        // and no due time leaves none.
        handler.removeCallbacks(confirmMode)
        modeState.nextCheckAt?.let { due ->
            handler.postDelayed(confirmMode, (due - SystemClock.uptimeMillis()).coerceAtLeast(0))
        }
    }

    private fun sendFilm(on: Boolean) {
        val state = _state.value
        // Needs hardware controls and sunblock support on a controllable link.
        if (!state.canControl || !state.hardwareControls || !state.hasSunblock) return
        link?.takeIf { it.send(VitureProtocol.MSG_FILM, byteArrayOf(if (on) 1 else 0)) }?.let {
            // Xreal's state is taken from its own reports.
            if (it !is XrealLink) publish { current -> current.copy(sunblock = on) }
        }
    }

    /**
     * Only eye height and VR field of view are clamped on load. Sunblock is null when never
     * stored, so refresh keeps the state's own value.
     */
    private fun load(): GlassesSettings {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return GlassesSettings(
            positionalTracking = prefs.getBoolean("positionalTracking", false),
            handControllers = prefs.getBoolean("handControllers", false),
            joyConTracking = prefs.getBoolean("joyConTracking", false),
            steadyHandAim = prefs.getBoolean("steadyHandAim", false),
            eyeHeightCm = prefs.getInt("eyeHeightCm", 160).coerceIn(50, 250),
            refreshHz = prefs.getInt("refreshHz", 120),
            sbsHz = prefs.getInt("sbsHz", 60),
            resolution2d = prefs.getString("resolution2d", "") ?: "",
            resolution3d = prefs.getString("resolution3d", "") ?: "",
            resolutionVr = prefs.getString("resolutionVr", "") ?: "",
            sunblock = if (prefs.contains("sunblock")) prefs.getBoolean("sunblock", false) else null,
            gameOnGlasses = prefs.getBoolean("gameOnGlasses", true),
            headTracking = prefs.getBoolean("headTracking", true),
            auto3d = prefs.getBoolean("auto3d", GlassesSettings().auto3d),
            picture3d = prefs.getInt("picture3d", 0),
            screenWidthDm = prefs.getInt("screenWidthDm", 20),
            screenDistanceDm = prefs.getInt("screenDistanceDm", 30),
            vrFovDeg = prefs.getInt("vrFovDeg", GlassesSettings.VR_FOV_DEFAULT).coerceIn(GlassesSettings.VR_FOV_MIN, GlassesSettings.VR_FOV_MAX),
        )
    }

    /**
     * Called from update with the full settings, so every key is rewritten each time.
     */
    private fun save(settings: GlassesSettings) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("positionalTracking", settings.positionalTracking)
            .putBoolean("handControllers", settings.handControllers)
            .putBoolean("joyConTracking", settings.joyConTracking)
            .putBoolean("steadyHandAim", settings.steadyHandAim)
            .putInt("eyeHeightCm", settings.eyeHeightCm)
            .putInt("refreshHz", settings.refreshHz)
            .putInt("sbsHz", settings.sbsHz)
            .putString("resolution2d", settings.resolution2d)
            .putString("resolution3d", settings.resolution3d)
            .putString("resolutionVr", settings.resolutionVr)
            .apply {
                // Removing the key when sunblock is null lets load return null again.
                settings.sunblock?.let { putBoolean("sunblock", it) }
                    ?: remove("sunblock")
            }
            .putBoolean("gameOnGlasses", settings.gameOnGlasses)
            .putBoolean("headTracking", settings.headTracking)
            .putBoolean("auto3d", settings.auto3d)
            .putInt("picture3d", settings.picture3d)
            .putInt("screenWidthDm", settings.screenWidthDm)
            .putInt("screenDistanceDm", settings.screenDistanceDm)
            .putInt("vrFovDeg", settings.vrFovDeg)
            .apply()
    }

    /**
     * Registered with the handler in init, so these callbacks run on the handler thread.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PERMISSION -> {
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    Log.i(TAG, "USB permission ${if (granted) "granted" else "denied"}")
                    // DENIED is published before refresh, which keeps it while the device stays
                    // ungranted.
                    if (!granted) {
                        publish { it.copy(permission = Permission.DENIED) }
                    }
                    refresh()
                }
                // Detaches from other vendors are ignored.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = device(intent)
                    if (device != null && isGlassesVendor(device.vendorId)) refresh()
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = device(intent)
                    // Newly attached glasses may be asked for permission again.
                    if (device != null && isGlassesVendor(device.vendorId)) asked = false
                    // refresh(true) prompts even if asked is set. Clearing asked also lets later
                    // refreshes prompt for this device.
                    refresh(true)
                }
            }
        }
    }

    /**
     * Registered with the handler, so these callbacks run on the handler thread.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) {
            val ours = _state.value.displayId
            // Ignores changes to the default display unless it is ours; for example, display 0
            // changing while ours is 2 is skipped.
            if (displayId == ours || displayId != Display.DEFAULT_DISPLAY) refresh()
        }
    }

}
