package com.taldevik.launcher.handtracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.input.ControllerPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's hand-camera settings: the opt-in, the camera side and whether
 * we've already asked, stored in the controller preferences, plus the camera
 * runtime pieces — permission, the device's cameras, and whether the
 * tracking payload is installed.
 */
object HandTracking {

    /**
     * Preference keys; renaming one orphans the value already stored under the old key.
     */
    private const val ENABLED = "handCamera"
    private const val ASKED = "handCameraAsked"
    private const val SIDE = "handCameraSide"

    data class Settings(
        val enabled: Boolean = false,
        val asked: Boolean = false,
        val side: String? = null,
        val permitted: Boolean = false,
        /** The camera sides the hardware offers; empty ⇒ the feature can't run. */
        val sides: Set<String> = emptySet(),
        /** The tracking payload is installed. */
        val downloaded: Boolean = false,
    ) {
        /**
         * Empty `sides` is what makes the feature unusable; `load` leaves it empty below Android
         * S.
         */
        val usable: Boolean get() = sides.isNotEmpty()
        /**
         * All four must hold; a missing payload alone keeps hand tracking off.
         */
        val ready: Boolean get() = enabled && permitted && usable && downloaded
    }

    private val _settings = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /** Bumped whenever something asks for the hand-camera state to be checked again. */
    private val _checkRequests = MutableStateFlow(0)
    val checkRequests: StateFlow<Int> = _checkRequests.asStateFlow()

    /**
     * Only the changing count matters: each call gives collectors a new value to react to.
     */
    fun requestCheck() { _checkRequests.value += 1 }

    /** The device's cameras, listed once and cached for the life of the process. */
    @Volatile private var cameras: List<TrackingCamera>? = null

    /**
     * Two first calls at once can each list the cameras; the later list replaces the earlier.
     */
    fun cameras(context: Context): List<TrackingCamera> =
        cameras ?: TrackingCameras
            .list(context.applicationContext)
            .also { cameras = it }

    /** The camera picked for the side in the currently loaded settings. */
    fun camera(context: Context): TrackingCamera? =
        TrackingCameras.pick(cameras(context), _settings.value.side)

    fun load(context: Context): Settings {
        val prefs = ControllerPrefs.prefs(context)
        // The camera list is fetched even when unsupported, so it is cached for `camera`.
        val inventory = cameras(context)
        val loaded = Settings(
            enabled = prefs.getBoolean(ENABLED, false),
            asked = prefs.getBoolean(ASKED, false),
            side = prefs.getString(SIDE, null),
            permitted = permitted(context),
            sides = if (supported) TrackingCameras.sides(inventory) else emptySet(),
            downloaded = TrackingPack.installed(context),
        )
        // Published before any download starts, so observers see the stored state straight away.
        _settings.value = loaded
        // Enabled on a device with a usable camera but the payload is missing:
        // start the download again.
        if (loaded.enabled && loaded.usable && !loaded.downloaded &&
            TrackingPack.refresh(context) == AddonPack.State.Missing) {
            TrackingPack.ensure(context)
        }
        return loaded
    }

    fun permitted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    fun refreshPermission(context: Context) {
        // Only `permitted` is re-read; prefs and cameras keep their loaded values.
        _settings.value = _settings.value.copy(permitted = permitted(context))
    }

    /**
     * Consent. [side] is the chosen camera side; null keeps whatever was
     * already stored.
     */
    fun allow(context: Context, side: String?) {
        // The inner `apply { }` is Kotlin's scope function on the editor; the final `apply()`
        // writes the prefs.
        ControllerPrefs.prefs(context).edit()
            .putBoolean(ASKED, true)
            .putBoolean(ENABLED, true)
            .apply { if (side != null) putString(SIDE, side) }
            .apply()
        // `SharedPreferences.apply()` updates memory at once, so this reload already sees the new
        // values.
        load(context)
    }

    /** "No, thanks" still counts as asked. */
    fun decline(context: Context) {
        ControllerPrefs.prefs(context).edit()
            .putBoolean(ASKED, true)
            .putBoolean(ENABLED, false)
            .apply()
        load(context)
    }

    /** The settings toggle. */
    fun setEnabled(context: Context, on: Boolean) {
        // Marks the question as answered too, so the prompt is not shown again.
        ControllerPrefs.prefs(context).edit()
            .putBoolean(ASKED, true)
            .putBoolean(ENABLED, on)
            .apply()
        load(context)
    }

    fun setSide(context: Context, side: String) {
        // Does not touch ASKED or ENABLED; only the side changes.
        ControllerPrefs.prefs(context).edit().putString(SIDE, side).apply()
        load(context)
    }

    /** Only ever asks once, on a headset, and only where a camera is usable. */
    fun shouldAsk(settings: Settings, headset: Boolean): Boolean =
        headset && !settings.asked && settings.usable

    /** Whether hand tracking should run: supported, and the loaded settings are ready. */
    fun wanted(context: Context): Boolean = supported && load(context).ready

    /**
     * Android 12 (API 31) and up.
     */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}
