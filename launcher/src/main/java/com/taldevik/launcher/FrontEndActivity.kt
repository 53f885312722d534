/*
 * Runs the launcher's front end from Compose state held in one activity's fields: composables read
 * these fields and call its methods, which set them again. Intents from onCreate and onNewIntent
 * go through handle, and onResume refreshes apps, integration, runtime, pins, the USB check and
 * the theme every time the launcher comes back. Slow work such as the runtime install, the release
 * lookup, the USB check, a session switch and the settings reset runs on plain threads and posts
 * its results through runOnUiThread. A launch goes through a flood: startSteamSession sets flood,
 * the UI grows it, and launchFlooded starts the intent, while returning draws the cover back
 * afterwards.
 */
package com.taldevik.launcher

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Display
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.gpu.TpUbwcHint
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.core.TarZst
import com.taldevik.launcher.core.WifiDiscovery
import com.taldevik.launcher.files.InAppFilePicker
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.runtime.RuntimeAsset
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SettingsReset
import com.taldevik.launcher.session.UsbLink
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.store.StoreState
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.battlenet.BattleNetClient
import com.taldevik.launcher.stores.download.StoreDownloadTier
import com.taldevik.launcher.ui.DESKTOP
import com.taldevik.launcher.ui.DualScreenPanel
import com.taldevik.launcher.ui.FrontEndState
import com.taldevik.launcher.ui.FrontFocus
import com.taldevik.launcher.ui.LocalFrontFocus
import com.taldevik.launcher.ui.ModeSheet
import com.taldevik.launcher.ui.RailLabels
import com.taldevik.launcher.ui.SheetExtras
import com.taldevik.launcher.ui.LaunchOrigin
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.Themes
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

/** The intent of a pinned desktop app's shortcut, and its extra: the app's id. */
private const val ACTION_OPEN_FLATPAK = "com.taldevik.launcher.OPEN_FLATPAK"
private const val EXTRA_FLATPAK = "flatpak_id"

/**
 * The launcher: the front end with its dialogs, floods and loading overlay (see [FrontEndContent]), and the
 * duties of the device's home app (pinned shortcuts, widgets, the integration setup intent).
 */
class FrontEndActivity : ComponentActivity() {

    /** A launch pressed at [from]: the flood grows from there, then [intent] starts. */
    class Press(val from: Offset, val intent: Intent)

    /** Back from a game whose colour is [color]: the cover draws back into [to]. */
    class Return(val color: Int, val to: Offset)

    /**
     * A game starting in compatibility mode. [loading] is its progress while it loads, [reload] starts it again.
     */
    class CompatLaunch(val loading: Loading?, val reload: (() -> Unit)?) {
        class Loading(
            val step: String,
            val percent: Int,
            val elapsed: Long?,
            val topic: Color?,
            val readable: Boolean,
            val ended: Boolean,
        )
    }

    /**
     * The front end's whole state; each change copies it and assigns the copy, so Compose sees a
     * new value.
     */
    var frontEnd by mutableStateOf(FrontEndState())
    /** Bumped when the installed apps may have changed, so the apps page lists them again. */
    var appsChanged by mutableIntStateOf(0)
        /**
         * Only this class bumps it, on every resume.
         */
        private set
    /** Bumped when the integration's settings may have changed, so Setup reads SteamIntegration again. */
    var integrationChanged by mutableIntStateOf(0)
        private set

    /**
     * Holds the plugin ZIP that handle takes from an ACTION_VIEW intent.
     */
    val decky = Decky(this)

    /**
     * The drive whose notice is up; while it is set, checkUsbLink does not look again.
     */
    var slowUsb by mutableStateOf<UsbLink.SlowDrive?>(null)
        private set
    /** The slow-USB notice's "don't warn again" switch; it holds for every drive. */
    var slowUsbNever by mutableStateOf(false)

    /**
     * Flags that open a dialog or page; PerformanceHost, ComponentsHost and MappingHost clear the
     * first three when closed.
     */
    var showPerformance by mutableStateOf(false)
    var showComponents by mutableStateOf(false)
    var showMapping by mutableStateOf(false)
    var showStorage by mutableStateOf(false)
    var showProtons by mutableStateOf(false)
    /**
     * How far the launch flood has grown; onResume starts the return animation only when it is
     * above 0.
     */
    var floodProgress by mutableFloatStateOf(0f)

    var showRoms by mutableStateOf(false)
    var romsDir by mutableStateOf<String?>(null)
    /**
     * The picked folder's Uri path is stored as it is; a pick that comes back without data changes
     * nothing.
     */
    val pickRomsDir = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val dir = result.data?.data?.path ?: return@registerForActivityResult
        SessionPrefs.setRomsDir(this, dir)
        romsDir = dir
    }

    /**
     * The release offered for install on a GPU other than Adreno, waiting for the user to confirm.
     */
    var showNonAdreno by mutableStateOf<RuntimeAsset?>(null)
    /**
     * The release offered while a runtime is already installed, for update or removal.
     */
    var showRuntimeActions by mutableStateOf<RuntimeAsset?>(null)
    var showRemove by mutableStateOf(false)
    /** Progress of a runtime install (0..1), or null while none runs. */
    var runtimeProgress by mutableStateOf<Float?>(null)
        private set

    /** A start that waits for the running session to stop. */
    var pendingSwitch by mutableStateOf<Intent?>(null)
    /**
     * The running session's program, else its mode; null whenever no session runs.
     */
    val runningLabel: String? get() = (SessionState.program ?: SessionState.mode).takeIf { SessionState.running }

    /** The game the next Steam session starts; null starts Steam itself. */
    var playGame by mutableStateOf<Library.SteamGame?>(null)
    /** The installed store game ("store:id") the next Steam session is played for. */
    var playStoreGame by mutableStateOf<String?>(null)
    /** Free bytes on the games storage, while the low-space notice is up. */
    var lowSpace by mutableStateOf<Long?>(null)
    /** The hand-camera placement check before a launch; true to go on to play afterwards. */
    var placementCheck by mutableStateOf<Boolean?>(null)
    /**
     * A refused camera drops the placement check, so no launch follows it.
     */
    val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) placementCheck = null
    }

    var showResetSettings by mutableStateOf(false)

    /**
     * flood and returning drive the launch and return animations; compatLaunch and compatFlood
     * drive the compatibility-mode overlay and are cleared together by cancelCompatLaunch.
     */
    var flood by mutableStateOf<Press?>(null)
    var returning by mutableStateOf<Return?>(null)
    var compatLaunch by mutableStateOf<CompatLaunch?>(null)
    var compatFlood by mutableStateOf<Color?>(null)

    /** The mode sheet that is open: its mode, tab and extras. */
    var modeSheet by mutableStateOf<ModeSheet?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TpUbwcHint.applyToProcess(this)
        DownloadSource.init(this)
        StoresState.init(this)
        // BattleNetClient keeps a reference to this instance's openBattleNet, so its later calls
        // open Battle.net through this activity.
        BattleNetClient.opener = ::openBattleNet
        Glasses.init(this)
        GlassesMenuMirror.initialize(application)
        RailLabels.load(this)
        // The stores' saved settings are copied into the state once here; after that, patchDraft
        // keeps them saved.
        frontEnd = frontEnd.copy(
            gameStoresSpeedTier = StoreDownloadTier.current(this).id,
            storesOpenGamesTab = SessionPrefs.storesOpenGamesTab(this),
            storesShowMature = SessionPrefs.storesShowMature(this),
            storesSort = SessionPrefs.storesSort(this),
        )
        // The rail counts the store downloads still in the queue.
        lifecycleScope.launch {
            // snapshotFlow reruns the count whenever the downloads change and emits only when the
            // count differs, so three active downloads with one finishing give 3, then 2.
            snapshotFlow { StoresState.downloads.count { it.isActive } }.collect { frontEnd = frontEnd.copy(storeDownloadsActive = it) }
        }
        // An empty saved path means no folder was picked, and it is held as null.
        romsDir = SessionPrefs.romsDir(this).ifEmpty { null }
        slowUsbNever = SessionPrefs.slowUsbWarningOff(this)
        HomeWidgets.load(this)
        // The launching intent is handled before setContent, so a pin request or a plugin ZIP is
        // already in state for the first frame.
        handle(intent)
        setContent { OnCreateContent(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent sent to the running launcher is handled the same way as the first one.
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        // Widgets are updated only between onStart and onStop.
        HomeWidgets.startListening(this)
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume, because apps and settings may have changed while the launcher
        // was in the background.
        appsChanged++
        integrationChanged++
        runtimeChanged()
        HomePins.refresh(this)
        checkUsbLink()
        frontEnd = frontEnd.copy(running = runningLabel, theme = Themes.current(this).id)
        // The panel is shown again on each resume, for whatever second display is present at that
        // moment.
        showDualPanel()
        // Back from the session the launch flooded into: the cover draws back into where it started.
        LaunchOrigin.flooding?.takeIf { flood == null && returning == null && floodProgress > 0f }
            ?.let { returning = Return(Themes.current(this).signal.toArgb(), it) }
    }

    override fun onStop() {
        HomeWidgets.stopListening(this)
        // Listening stops before super.onStop, the reverse order of onStart.
        super.onStop()
    }

    @Deprecated("The widget bind and configure screens answer here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the widget bind and configure screens go to HomeWidgets with their request
        // code.
        HomeWidgets.onActivityResult(this, requestCode, resultCode)
    }

    /** Asks the home screen to pin a shortcut, captioned [name], that opens the store page of desktop app [id]. */
    fun pinFlatpak(name: String, id: String) {
        // The shortcut comes back to this activity with ACTION_OPEN_FLATPAK, and handle turns it
        // into a store request.
        val open = Intent(this, FrontEndActivity::class.java).setAction(ACTION_OPEN_FLATPAK).putExtra(EXTRA_FLATPAK, id)
        // The shortcut id is "flatpak:" followed by the app id, which gives one id per app.
        val info = ShortcutInfo.Builder(this, "flatpak:$id").setShortLabel(name).setIntent(open).build()
        getSystemService(ShortcutManager::class.java).requestPinShortcut(info, null)
    }

    /** The intents the launcher answers: integration setup, pin requests, a Decky plugin ZIP, a desktop app's page. */
    private fun handle(intent: Intent?) {
        // A null intent, or one with an action not listed here, is ignored.
        when (intent?.action) {
            // A missing or unknown feature name still opens setup, with no row brought forward.
            SteamIntegration.ACTION_SETUP -> openIntegration(
                intent.getStringExtra(SteamIntegration.EXTRA_FEATURE)
                    ?.let { name -> SteamIntegration.Feature.entries.firstOrNull { it.name == name } },
            )
            // A pin request that the system can't resolve comes back as null and is dropped.
            LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT -> getSystemService(LauncherApps::class.java)
                .getPinItemRequest(intent)?.let { HomePins.accept(this, it) }
            LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET -> getSystemService(LauncherApps::class.java)
                .getPinItemRequest(intent)?.let { HomeWidgets.addPinned(this, it) }
            // Any VIEW intent that carries data is held as a plugin ZIP until the user confirms or
            // cancels it.
            Intent.ACTION_VIEW -> intent.data?.let { decky.deckyPendingZip = it }
            ACTION_OPEN_FLATPAK -> intent.getStringExtra(EXTRA_FLATPAK)?.let {
                // The store reads the request, and the tab switch brings the desktop section up to
                // show it.
                StoreState.openRequest = it
                frontEnd = frontEnd.copy(tab = DESKTOP)
            }
        }
    }

    /** A second screen, where the device has one, shows the dual-screen panel. */
    private fun showDualPanel() {
        // Only the first display other than the default one is used; with no second display,
        // nothing is shown.
        getSystemService(DisplayManager::class.java).displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?.let { DualScreenPanel.show(this, it.displayId, taskId) }
    }

    /**
     * Also saves the "don't warn again" switch every time the notice opens or closes.
     */
    fun showSlowUsb(drive: UsbLink.SlowDrive?) {
        slowUsb = drive
        SessionPrefs.setSlowUsbWarningOff(this, slowUsbNever)
    }

    /** Looks for the next slow USB games drive whose notice is due, off the main thread. */
    fun checkUsbLink() {
        // Returns at once while a notice is up, so only one drive is shown at a time.
        if (slowUsb != null) return
        thread(name = "usb-link") {
            val drive = UsbLink.slowLibrary(this)
            // Checked again on the UI thread, because a notice may have come up while the thread
            // ran.
            runOnUiThread { if (slowUsb == null && drive != null) showSlowUsb(drive) }
        }
    }

    /** Downloads the Linux runtime [asset] and unpacks it as the runtime, showing its progress. */
    fun install(asset: RuntimeAsset) {
        // Only one install runs at a time: a non-null progress means one is already running.
        if (runtimeProgress != null) return
        runtimeProgress = 0f
        thread(name = "runtime-install") {
            // The archive is written to a part file and deleted afterwards, whether the install
            // worked or not.
            val archive = LinuxRuntimeInstaller.partFile(LinuxRuntime.rootDir(this))
            // An exception counts as a failure, and the && chain stops at the first step that
            // returns false, so extraction runs only after both downloads have succeeded.
            val ok = runCatching {
                // proot, which every guest program runs through, is fetched first: the runtime is of no use without it.
                AddonPack.PROOT.await(this) { s -> if (s is AddonPack.State.Downloading) runOnUiThread { runtimeProgress = s.progress } } &&
                Downloader.downloadFile(asset.url, archive, true, asset.sha256) { p -> runOnUiThread { runtimeProgress = p } } &&
                    archive.inputStream().use { TarZst.extract(it, LinuxRuntime.rootDir(this)) }
            }.getOrDefault(false)
            archive.delete()
            // A failed install leaves no partial runtime, because its whole folder is deleted.
            if (!ok) FileUtils.delete(LinuxRuntime.rootDir(this))
            // runtimeChanged reads again whether the runtime is installed, so ready stays false
            // after a failure.
            runOnUiThread { runtimeProgress = null; runtimeChanged() }
            if (!ok) runOnUiThread { Toast.makeText(this, R.string.runtime_install_failed, Toast.LENGTH_LONG).show() }
        }
    }

    /** Applies [patch], a change of the front end's settings, and keeps the stores' settings it holds. */
    fun patchDraft(patch: (FrontEndState) -> FrontEndState) {
        // All four store settings are written on every patch, whether they changed or not.
        val next = patch(frontEnd)
        SessionPrefs.setGameStoresSpeedTier(this, next.gameStoresSpeedTier)
        SessionPrefs.setStoresOpenGamesTab(this, next.storesOpenGamesTab)
        SessionPrefs.setStoresShowMature(this, next.storesShowMature)
        SessionPrefs.setStoresSort(this, next.storesSort)
        frontEnd = next
    }

    /** The front end follows whether the runtime is in place. */
    private fun runtimeChanged() {
        frontEnd = frontEnd.copy(ready = LinuxRuntime.isInstalled(this))
    }

    /**
     * Looks up the newest runtime release and offers it: while a runtime is installed, the choice to
     * update or remove it; else its install, which a GPU other than Adreno confirms first.
     */
    fun offerRuntime() {
        // No lookup is made while an install is running.
        if (runtimeProgress != null) return
        thread(name = "runtime-release") {
            // The lookup runs off the main thread; null means no release could be found.
            val asset = LinuxRuntimeInstaller.latest()
            runOnUiThread {
                when {
                    asset == null -> Toast.makeText(this, R.string.runtime_unavailable, Toast.LENGTH_LONG).show()
                    LinuxRuntime.isInstalled(this) -> showRuntimeActions = asset
                    // The GPU name is matched on its prefix with case ignored, so "adreno 740"
                    // counts as Adreno.
                    !DeviceSupport.gpuName(this).startsWith("Adreno", ignoreCase = true) -> showNonAdreno = asset
                    else -> install(asset)
                }
            }
        }
    }

    /** The runtime must not change under a running session. */
    fun runtimeChangesBlocked(): Boolean = SessionState.running

    fun removeRuntime() {
        // Nothing is deleted while a session is running.
        if (runtimeChangesBlocked()) return
        thread(name = "runtime-remove") {
            FileUtils.delete(LinuxRuntime.rootDir(this))
            runOnUiThread { runtimeChanged() }
        }
    }

    /** Stops the running session, then starts [intent]. */
    fun startAfterSession(intent: Intent) {
        // The flag asks the session to stop; the thread then checks every 100 ms until
        // SessionState.running is false, and only then starts the intent on the UI thread.
        SessionState.stopRequested = true
        thread(name = "session-switch") {
            while (SessionState.running) Thread.sleep(100)
            runOnUiThread { startActivity(intent) }
        }
    }

    /**
     * Starts Steam. Low storage asks first (unless dismissed), then, where hand tracking is on, the camera
     * placement check (unless [skipPlacementCheck]); then the launch floods out from the middle of the screen.
     */
    fun startSteamSession(skipPlacementCheck: Boolean = false) {
        // game carries the Steam game id as a string, or null for Steam alone.
        val session = Intent(this, SessionActivity::class.java).putExtra(SessionActivity.EXTRA_MODE, "steam")
            .putExtra("game", playGame?.gameId?.toString()).putExtra(SessionActivity.EXTRA_STORE_GAME, playStoreGame)
            // On a Quest the session goes on into SteamVR.
            .putExtra(SessionActivity.EXTRA_STEAM_VR, QuestExperimental.isSupported)
        // A running Steam session is brought back when it plays what was asked for (no game, or the same game); another
        // session is stopped first, once confirmed.
        if (SessionState.running) {
            // The running session resumes when it is Steam and its gameId equals the profile key,
            // which includes both being null when no game was picked; otherwise the start waits in
            // pendingSwitch for confirmation.
            if (SessionState.mode == "steam" && SessionState.gameId == playGame?.profileKey) SessionActivity.resume(this) else pendingSwitch = session
            return
        }
        // The notice comes up only while StorageState has no dismissal recorded.
        if (!StorageState.lowSpaceDismissed && StorageState.lowOnSpace(this)) {
            lowSpace = StorageState.freeBytes(this)
            return
        }
        // Setting placementCheck to true asks for the check and then play, and the launch is
        // re-entered later with skipPlacementCheck.
        if (!skipPlacementCheck && HandTracking.wanted(this)) {
            placementCheck = true
            return
        }
        // The flood starts at the centre of the decor view, so a 1920×1080 view gives Offset(960,
        // 540).
        val size = window.decorView
        // busy stays set until launchFlooded clears it as the intent starts.
        frontEnd = frontEnd.copy(busy = true)
        flood = Press(
            Offset(size.width / 2f, size.height / 2f),
            session,
        )
    }

    /**
     * Opens Battle.net in the runtime, handed [args]: a Battle.net session that runs is left them as a request and
     * comes back; another session is stopped first, once confirmed.
     */
    private fun openBattleNet(args: List<String>) {
        // A run-mode session for the Battle.net program, with args passed as a string array list
        // extra.
        val session = Intent(this, SessionActivity::class.java).putExtra(SessionActivity.EXTRA_MODE, "run")
            .putExtra(SessionActivity.EXTRA_PROGRAM, BattleNet.PROGRAM).putStringArrayListExtra(SessionActivity.EXTRA_ARGS, ArrayList(args))
        when {
            !SessionState.running -> startActivity(session)
            SessionState.program == BattleNet.PROGRAM -> {
                // The args go to the running client as a request under the session root instead of
                // starting a new session.
                BattleNetClient.request(LinuxRuntime.sessionRoot(this), args)
                SessionActivity.resume(this)
            }
            else -> pendingSwitch = session
        }
    }

    /** The launch flood covers the screen: the launch starts. */
    fun launchFlooded(press: Press) {
        // flood is cleared before the start, so the flood overlay goes away.
        flood = null
        frontEnd = frontEnd.copy(busy = false)
        startActivity(press.intent)
    }

    fun cancelCompatLaunch() {
        compatLaunch = null
        compatFlood = null
    }

    /** Resets every setting, the per-game profiles too with [gameProfiles], off the main thread. */
    fun resetSettings(gameProfiles: Boolean) {
        // The dialog closes at once, and the reset itself runs on a thread.
        showResetSettings = false
        thread(name = "settings-reset") {
            SettingsReset.resetAll(this, gameProfiles)
            // The rail and Setup (which reads its settings again on this counter) show the reset values at once.
            runOnUiThread { RailLabels.load(this); integrationChanged++ }
        }
    }

    /** Opens the integration setup, with [feature]'s row brought forward. */
    fun openIntegration(feature: SteamIntegration.Feature?) {
        // Setting modeSheet opens it in OnCreateInnerContent, and ModeSheetHost clears it on
        // close.
        modeSheet = ModeSheet("steam", "integration", SheetExtras(feature))
    }

    /** Takes the user to where [feature] is turned on; Wi-Fi discovery, once location allows it, is switched here. */
    fun configureIntegration(feature: SteamIntegration.Feature) {
        when (feature) {
            // When permission and location are both on, Wi-Fi discovery is toggled in place;
            // otherwise the user is sent to fix whichever is missing first.
            SteamIntegration.Feature.WIFI -> if (WifiDiscovery.permissionGranted(this) && WifiDiscovery.locationEnabled(this)) {
                SessionPrefs.setWifiDiscoveryEnabled(this, !SessionPrefs.wifiDiscoveryEnabled(this))
                // Bumped so that Setup reads the toggled setting again.
                integrationChanged++
            } else openWifiDiscoverySettings()
            SteamIntegration.Feature.BRIGHTNESS -> startActivity(SteamIntegration.brightnessSettings(this))
            SteamIntegration.Feature.HOME -> startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            SteamIntegration.Feature.SHORTCUTS -> startActivity(SteamIntegration.shortcutSettings(this))
        }
    }

    fun openAppInfo() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    /** Wi-Fi discovery needs location: its permission first, then the location switch. */
    fun openWifiDiscoverySettings() {
        if (!WifiDiscovery.permissionGranted(this)) openAppInfo()
        else startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @Composable
    fun OnCreateInnerContent() {
        // Remembered, so one FrontFocus lasts across recompositions.
        val focus = remember { FrontFocus() }
        TaldeVikTheme {
            CompositionLocalProvider(LocalFrontFocus provides focus) {
                // FrontEndContent(this) returns a composable, which is called here.
                FrontEndContent(this)()
                // The open mode sheet is drawn over the front end.
                modeSheet?.let { ModeSheetContent(this, it.mode, it.tab, it.extras) }
            }
        }
    }

    @Composable
    fun ModeSheetHost(mode: String, tab: String, extras: SheetExtras) {
        // The close callback clears modeSheet, which removes the sheet.
        com.taldevik.launcher.ui.ModeSheetHost(this, mode, tab, extras) { modeSheet = null }
    }

    @Composable
    fun PerformanceHost() {
        com.taldevik.launcher.ui.PerformanceHost { showPerformance = false }
    }

    @Composable
    fun ComponentsHost() {
        com.taldevik.launcher.ui.ComponentsHost { showComponents = false }
    }

    @Composable
    fun MappingHost() {
        com.taldevik.launcher.ui.MappingHost { showMapping = false }
    }
}
