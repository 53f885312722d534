/*
 * Runs one guest session for as long as this activity lives. onCreate writes the session's id,
 * mode and program into SessionState and starts the helpers around it: root spawner, input pads,
 * HUDs, memory log, encoder, thread hints and driver trial. It then runs the session program on a
 * background thread, copying every output line into the session log. The surface callback starts
 * or reattaches the compositor once a surface has a size: the glasses surface when a glasses
 * screen is used, otherwise this screen's SurfaceView. The guest Process reaches watch(), which
 * stop() and the session-stop thread use to end it. When the command returns, ended() runs once on
 * the UI thread. It closes every helper, clears SessionState only if it still names this session,
 * shows a failure read from the log unless a stop was asked for, and finishes.
 */
package com.taldevik.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.ZramSupport
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.TrackingRecovery
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.gpu.AutoDriverTrial
import com.taldevik.launcher.gpu.SteamVrHealth
import com.taldevik.launcher.gpu.SteamVrRecovery
import com.taldevik.launcher.hud.FusionHudHost
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.RootSpawner
import com.taldevik.launcher.runtime.RuntimeHealth
import com.taldevik.launcher.session.FexCatalog
import com.taldevik.launcher.session.GameThreadHints
import com.taldevik.launcher.session.InputSysfsComponent
import com.taldevik.launcher.session.MemoryHud
import com.taldevik.launcher.session.MemoryLog
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionLaunchFailure
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SessionVisibilityPolicy
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SteamClientSetupFailure
import com.taldevik.launcher.session.VideoEncodeBridge
import com.taldevik.launcher.stores.gog.GogComet
import com.taldevik.launcher.ui.GlassesPhoneActions
import com.taldevik.launcher.ui.GlassesPhonePanel
import com.taldevik.launcher.ui.CompositorInput
import com.taldevik.launcher.ui.SecondaryButton
import com.taldevik.launcher.ui.SessionTouchControls
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The session screen: Steam ([EXTRA_MODE] "steam", with the "game" it starts, if any) or one guest program ("run", [EXTRA_PROGRAM] with [EXTRA_ARGS])
 * runs in the Linux runtime through the session program, shown through the Wayland compositor on this screen's
 * surface, with the Fusion HUD and the memory overlay over it. Back leaves it running behind the front end; Stop,
 * or a stop asked for through [SessionState.stopRequested], ends it. When the guest exits the screen closes, with
 * what its log says went wrong.
 */
class SessionActivity : ComponentActivity() {
    private var hud: FusionHudHost? = null
    private var memoryHud: MemoryHud? = null
    /**
     * Null until the guest has started. It is written in watch() and read by stop(), which may run
     * on different threads, so it is volatile.
     */
    @Volatile private var process: Process? = null
    /**
     * Set once, in ended(). The steamvr-health thread polls it, and onStop and onDestroy read it
     * to tell a finished session from a running one.
     */
    @Volatile private var ended = false
    private var steamVrRecovery: SteamVrRecovery? = null
    /**
     * Keeps the XR view from being started again when surfaceChanged fires more than once.
     */
    private var xrStarted = false
    /** Remote Play's hardware encoder, served to the guest in the session folder. */
    private val encoder by lazy { VideoEncodeBridge(File(LinuxRuntime.sessionRoot(this), "ddvenc.sock")) }
    /**
     * This activity's own id. ended() compares it with SessionState.sessionId so that an older
     * session ending does not clear a newer session's state.
     */
    private var sessionId: String? = null
    /** The glasses display the game is shown on, if it goes there; then this screen is the phone panel. */
    private var glassesScreen: GlassesScreen? = null
    /**
     * Stays OFF until onCreate computes it; surfaceChanged pushes the display rate to whatever it
     * holds then.
     */
    private var cardboard = Cardboard.OFF
    private var headTracker: HeadTracker? = null
    /** The pads listed to the guest's udev: nodes in the session folder, the guest's own udev database. */
    private val pads by lazy {
        val shared = LinuxRuntime.sessionRoot(this)
        // This is lazy and first touched after onCreate has set SessionState.mode, so the last
        // flag sees this session's mode: true only for "steam".
        InputSysfsComponent(File(shared, "input"), File(shared, "sysfs"), File(LinuxRuntime.rootDir(this), "run/udev/data"), false, SessionState.mode == "steam")
    }
    private var gestures: TouchscreenGestures? = null
    /** The installed GOG game's id, when the session plays one ("gog:<id>"): GOG's achievement helper runs beside it. */
    private val gogGame by lazy { intent.getStringExtra(EXTRA_STORE_GAME)?.takeIf { it.startsWith("gog:") }?.removePrefix("gog:") }
    /** The first game frame shows the session got ready with its drivers. */
    private val driverTrial = object : WaylandCompositor.GameListener {
        // Registered with the compositor in onCreate and removed in closeParts(); the surface
        // callback is deliberately empty.
        override fun onGameFrame() = AutoDriverTrial.sessionReady()
        override fun onGameSurface(window: String?, gpuName: String?) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no mode extra the session runs in "steam" mode.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "steam"
        val program = intent.getStringExtra(EXTRA_PROGRAM)
        val args = intent.getStringArrayListExtra(EXTRA_ARGS).orEmpty()
        // A fresh id for every start. It names the session folder, reaches the guest as
        // TALDEVIK_SESSION, and lets ended() tell whether SessionState still belongs to this
        // activity.
        val id = UUID.randomUUID().toString()
        sessionId = id
        SessionState.sessionId = id
        SessionState.mode = mode
        SessionState.program = program
        // The game's unsigned app id: a shortcut's game id carries it in its high 32 bits.
        SessionState.gameId = intent.getStringExtra("game")?.toULongOrNull()?.let { if (it shr 32 == 0uL) it else it shr 32 }?.toString()
        // Flags left over from an earlier session are reset before this one is marked running.
        SessionState.stopRequested = false
        SessionState.suspended = false
        SessionState.refreshHz = screen.refreshRate.toDouble()
        SessionState.running = true
        if (gogGame != null) GogComet.begin()
        val folder = SessionPaths.begin(this, id)
        SessionEvents.record("start", mapOf("mode" to mode, "program" to program, "steamVr" to intent.getBooleanExtra(EXTRA_STEAM_VR, false)))
        SessionEvents.record("checks", mapOf(
            "zram" to ZramSupport.supported(),
            "brokenLibraries" to RuntimeHealth.brokenLibraryLinks(this).joinToString(" "),
        ))

        RootSpawner.start(this)
        // The pads start only when prepare() succeeds; closeParts() calls pads.stop() either way.
        if (pads.prepare()) pads.start()

        val root = FrameLayout(this)
        // With a glasses screen, the phone's SurfaceView is never added to the layout, so the
        // compositor gets the glasses surface through the shared surfaceCallback.
        glassesScreen = Glasses.glassesDisplay()?.takeIf { Glasses.settings.value.gameOnGlasses }?.let {
            GlassesScreen(this, it, Glasses.outputHz(), surfaceCallback, Glasses.outputResolution()).apply { show() }
        }
        // The compositor's picture for the glasses, and head tracking where it asks for it.
        cardboard = GlassesRendering.cardboard(Cardboard.OFF, Glasses.settings.value, Glasses.state.value, glassesScreen != null, false)
        // The rotation is read from this activity's display each time the tracker asks, not
        // captured once.
        if (cardboard.headTracking) headTracker = HeadTracker(this, glasses = true) { screen.rotation }.also { it.start() }
        val surface = SurfaceView(this).apply { holder.addCallback(surfaceCallback) }
        val input = CompositorInput(surface)
        val touch = TouchscreenGestures(ViewConfiguration.get(this).scaledDoubleTapSlop.toFloat(), input).also { gestures = it }
        surface.setOnTouchListener { _, event -> touch.onTouch(event) }
        if (glassesScreen == null) root.addView(surface, MATCH)
        // On the phone the stop button shows from the start. With glasses it starts hidden, and
        // the panel's session-menu action toggles it.
        var menu by mutableStateOf(glassesScreen == null)
        val memory = MemoryHud(this).also { memoryHud = it }
        root.addView(ComposeView(this).apply {
            setContent {
                TaldeVikTheme {
                    Box(Modifier.fillMaxSize().testTag("session")) {
                        SessionTouchControls(touch, input)
                        if (memory.text.isNotEmpty()) {
                            Text(memory.text, color = Color.White, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).testTag("memory-hud"))
                        }
                        if (glassesScreen != null) {
                            val g by Glasses.state.collectAsState()
                            val tracking by SpatialTracking.status.collectAsState()
                            // While the glasses' spatial tracking is lost, they show how to get it back.
                            val recovery = TrackingRecovery.forSession(SpatialTracking.selected, SpatialTracking.enabled, tracking)
                            val stereo = g.sbs
                            // Runs after each successful recomposition, so the glasses overlay
                            // always gets the latest recovery state and stereo flag.
                            SideEffect { glassesScreen?.trackingRecovery?.update(recovery, stereo) }
                            GlassesPhonePanel(g.model, null, GlassesPhoneActions(
                                headTracker?.let { it::recenter }, null, null, null, null, null,
                                onKeyboard = { WindowCompat.getInsetsController(window, this@apply).show(WindowInsetsCompat.Type.ime()) },
                                onSessionMenu = { menu = !menu }, onStopSteamVr = null,
                                brightness = g.brightness, brightnessMax = g.brightnessMax, onBrightness = Glasses::setBrightness,
                            ))
                        }
                        if (menu) Box(Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
                            SecondaryButton(stringResource(R.string.drawer_stop)) { stop() }
                        }
                        SessionDrawerAchievements(intent.getStringExtra(EXTRA_STORE_GAME))
                    }
                }
            }
        }, MATCH)
        // The HUD is attached at index root.childCount, which places it above the surface and the
        // Compose layer added before it.
        hud = FusionHudHost(this).also { it.attach(root, root.childCount); it.start() }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Sends the whole task back instead of finishing, so the guest keeps running; resume()
            // brings it forward again.
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        memory.start()
        MemoryLog.start()
        encoder.start()
        Log.i(TAG, GameThreadHints.start(this))
        if (mode == "steam") watchSteamVr(id)
        AutoDriverTrial.rollbackDue(this)?.let { AutoDriverTrial.rollBack(this, it) }
        AutoDriverTrial.sessionStarting(this, SessionPrefs.androidDriver(this), SessionPrefs.linuxDriver(this))
        WaylandCompositor.setGameListener(driverTrial)
        val log = File(folder, LOG)
        // Everything that can block runs off the UI thread: waiting for the addon, refreshing the
        // catalogue, and running the guest until it exits.
        thread(name = "session") {
            // A runtime installed before proot was part of its install fetches it now.
            AddonPack.PROOT.await(this)
            // The FEX build the guest's install script takes, from the components catalogue.
            val fex = FexCatalog.refresh(this)?.let { FexCatalog.environment(it) }.orEmpty()
            // For mode "run" with program "/opt/app" and no game, the command is /usr/bin/env,
            // TALDEVIK_SESSION=<id>, the catalogue's environment entries, SESSION_PROGRAM, "run",
            // "/opt/app", and then the args. A null program or game is left out.
            val command = listOf("/usr/bin/env", "TALDEVIK_SESSION=$id") + fex + listOf(SESSION_PROGRAM, mode) +
                listOfNotNull(program, intent.getStringExtra("game")) + args
            // Each line is flushed as it arrives, and the writer is closed before ended() is
            // posted, so failure() reads the complete log. code is the guest's exit status as
            // GuestCommand returns it.
            val code = log.bufferedWriter().use { out ->
                GuestCommand.run(this, command, true, "session", pads.binds(), started = ::watch) { line ->
                    out.write(line)
                    out.newLine()
                    out.flush()
                }
            }
            runOnUiThread { ended(code, log) }
        }
    }

    /**
     * The display this activity's window is on. Its rate, id and state drive the refresh rate,
     * onStop's visibility check and the compositor's frame rate.
     */
    @Suppress("DEPRECATION")
    private val screen: Display get() = windowManager.defaultDisplay

    /** A SteamVR whose GPU device was lost offers its restart, once a session. */
    private fun watchSteamVr(id: String) {
        SteamVrHealth.begin(this, id)
        // Recovery is offered only while this activity is at least started.
        val recovery = SteamVrRecovery(this) { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        steamVrRecovery = recovery
        thread(name = "steamvr-health", isDaemon = true) {
            // Polls once a second and stops once the session ends or a lost device is seen; only a
            // session that is still running gets the offer.
            while (!ended && !SteamVrHealth.deviceLost()) Thread.sleep(1000)
            if (!ended) runOnUiThread { recovery.detected() }
        }
    }

    /** Keeps [guest] as the session's process, and ends it once a stop is asked for from elsewhere (a switch to another start). */
    private fun watch(guest: Process) {
        process = guest
        // The achievement helper is prepared on its own thread only after the guest has actually
        // started.
        gogGame?.let { thread(name = "gog-comet") { GogComet.prepare(this, it) } }
        thread(name = "session-stop") {
            // Polls every 100 ms until the guest exits or a stop is asked for, for example by
            // AgentProvider's "stop" call.
            while (guest.isAlive && !SessionState.stopRequested) Thread.sleep(100)
            // Only a stop ends it: destroy() closes its output, which the session thread may still be reading.
            if (SessionState.stopRequested) guest.destroy()
        }
    }

    /** Ends the running session: the guest is stopped and the screen closes once it has exited. */
    fun stop() {
        // The flag is set first so that ended() treats the exit as asked for and shows no failure.
        // If the guest has not started yet, process is null, and the session-stop thread destroys
        // it once watch() runs.
        SessionState.stopRequested = true
        process?.destroy()
    }

    override fun onStart() {
        super.onStart()
        // Coming back to the front always clears suspended, whatever onStop decided.
        SessionState.suspended = false
        hud?.setBackgrounded(false)
    }

    override fun onStop() {
        // suspended is true only while the session has not ended and the policy judges it hidden.
        // activityStarted is false because in onStop this activity is no longer started.
        val onDefault = screen.displayId == Display.DEFAULT_DISPLAY
        SessionState.suspended = !ended && SessionVisibilityPolicy.isHidden(
            activityStarted = false,
            defaultDisplayOn = getSystemService(PowerManager::class.java)?.isInteractive == true,
            activityOnDefaultDisplay = onDefault,
            activityDisplayOn = screen.state == Display.STATE_ON,
            xrActivityVisible = SessionService.xrActivityVisible,
        )
        hud?.setBackgrounded(true)
        super.onStop()
    }

    override fun onDestroy() {
        // Destroying the activity without an exit asks the guest to stop. When the guest then
        // exits, ended() calls closeParts() a second time.
        if (!ended) stop()
        closeParts()
        super.onDestroy()
    }

    private fun ended(code: Int, log: File) {
        // The session thread posts ended() exactly once, and this flag makes any later call do
        // nothing.
        if (ended) return
        ended = true
        SessionEvents.record("end", mapOf("exit" to code, "stopped" to SessionState.stopRequested))
        // Captured before the reset below clears stopRequested, which would otherwise hide a stop
        // that was asked for.
        val stopped = SessionState.stopRequested
        closeParts()
        if (gogGame != null) sessionId?.let { thread(name = "gog-comet-end") { GogComet.end(it) } }
        if (SessionState.sessionId == sessionId) {
            SessionState.running = false
            SessionState.gameId = null
            SessionState.stopRequested = false
            SessionState.suspended = false
        }
        // applicationContext is used because this activity is finishing; the toast shows only for
        // an exit nobody asked for.
        if (!stopped) failure(log)?.let { Toast.makeText(applicationContext, it, Toast.LENGTH_LONG).show() }
        finish()
    }

    /** What the session log says went wrong, or null. */
    private fun failure(log: File): String? {
        // A missing or unreadable log gives no lines and so no message.
        val lines = runCatching { log.readLines() }.getOrDefault(emptyList())
        // A client setup failure is checked first and wins over launch failures. If it carries a
        // download error, that error is put into the message.
        SteamClientSetupFailure.find(lines.asSequence())?.let {
            return it.curlError?.let { e -> getString(R.string.session_steam_download_failed, e) } ?: getString(R.string.session_steam_setup_failed)
        }
        return when (SessionLaunchFailure.find(lines.asSequence())) {
            SessionLaunchFailure.STEAM_ILLEGAL_INSTRUCTION -> getString(R.string.session_steam_illegal_instruction)
            SessionLaunchFailure.VULKAN_DEVICE_MISSING -> getString(R.string.session_vulkan_missing)
            null -> null
        }
    }

    /**
     * Called from both onDestroy and ended(). The game listener is removed before the HUDs and
     * helpers stop.
     */
    private fun closeParts() {
        gestures?.cancel()
        WaylandCompositor.clearGameListener(driverTrial)
        hud?.stop()
        memoryHud?.stop()
        MemoryLog.stop()
        GameThreadHints.stop()
        steamVrRecovery?.close()
        encoder.stop()
        pads.stop()
        headTracker?.stop()
        glassesScreen?.dismiss()
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = Unit

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // The glasses screen's rate is used when there is one, otherwise this display's rate.
            val hz = glassesScreen?.hz ?: screen.refreshRate
            // Runs on every size or format change. When startOrAttach returns false, only the
            // compositor's output is resized to the new width and height.
            val started = CompositorHost.startOrAttach(
                this@SessionActivity, holder.surface, LinuxRuntime.sessionRoot(this@SessionActivity).path, null, null,
                applicationInfo.nativeLibraryDir, width, height, hz, 0,
            )
            if (!started) WaylandCompositor.nativeResizeOutput(width, height)
            cardboard.push(0f, 0f, displayHz = hz)
            // A session started for SteamVR goes on into the XR view once the compositor runs.
            if (intent.getBooleanExtra(EXTRA_STEAM_VR, false) && !xrStarted) {
                xrStarted = true
                startActivity(Intent(this@SessionActivity, QuestXrActivity::class.java))
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Only this surface is detached from the compositor; the guest is not stopped here.
            CompositorHost.detach(holder.surface)
        }
    }

    companion object {
        private const val TAG = "SessionActivity"
        const val EXTRA_MODE = "mode"
        const val EXTRA_PROGRAM = "program"
        const val EXTRA_ARGS = "args"
        const val EXTRA_STEAM_VR = "steamVr"
        /** The installed store game ("store:id") the session is played for. */
        const val EXTRA_STORE_GAME = "storeGame"
        /** The guest's session program: it brings up the session and runs Steam or the program it is given. */
        const val SESSION_PROGRAM = "/usr/local/bin/taldevik-session"
        /**
         * The session log's name inside the folder that SessionPaths.begin returns; failure()
         * reads it after the guest exits.
         */
        const val LOG = "session.log"
        private val MATCH = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        /** Brings the running session back to the front. */
        fun resume(context: Context) {
            // The service is told first, and then the existing task is brought forward by starting
            // this activity.
            SessionService.resume(context)
            context.startActivity(Intent(context, SessionActivity::class.java))
        }
    }
}
