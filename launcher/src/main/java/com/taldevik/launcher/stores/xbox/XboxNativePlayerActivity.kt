/*
 * Runs the native stream screen: a SurfaceView with Compose layers above it for the status, the
 * stats overlay, the player menu and notices. connect runs the whole startup on a worker thread
 * and hands the result back to the UI thread, where an attempt counter discards results of
 * superseded attempts. Key and motion events feed XboxNativePad and then tell the stream its input
 * changed. Settings changes go through applyLive, and changes that need a new session go through
 * restartStream. A one-second tick redraws the overlay.
 */
package com.taldevik.launcher.stores.xbox

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.ui.GlideAlertDialog
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.focusGlide
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.TaldeVikLowLatencyDecoderFactory

/**
 * Xbox Cloud Gaming in the native player. The cloud session comes from the app's main process
 * ([XboxCloudSession.fromMainProcess], through [XboxCloudTokenService]); it is started on the
 * chosen region with the chosen settings ([XboxCloudSignalling]) and, once the console is ready,
 * connected as a stream ([XboxCloudStream]) that decodes with [TaldeVikLowLatencyDecoderFactory],
 * shows through [XboxNativeVideo] and takes the gamepad ([XboxNativePad]). Guide sends the game's
 * Xbox menu; Guide twice (or Back) opens this player's menu ([XboxNativePlayerMenuContent]). A
 * problem shows as a notice, which can hand the title to the web player.
 */
class XboxNativePlayerActivity : ComponentActivity() {
    /** What a notice says; with [webPlayer] its confirm button opens the title in the web player. */
    private class Notice(val title: String, val text: String, val webPlayer: Boolean) : Exception(text)

    /**
     * Compose state, so the menu and overlay redraw when it changes; onCreate loads it from
     * storage.
     */
    var settings by mutableStateOf(XboxCloudSettings())
        private set

    /** The settings the running stream was started with. */
    var startedWith = XboxCloudSettings()
        private set
    private var page by mutableStateOf("")
    /**
     * Read-only view of the menu page; setMenuPage writes it.
     */
    val menuPage: String get() = page
    /**
     * These live on the activity, so they outlast each opening of the menu.
     */
    var lastMainEntry = 0
    val lastRow = HashMap<String, Int>()
    var regionNames by mutableStateOf(emptyList<String>())
        private set
    private var menuOpen by mutableStateOf(false)
    private var status by mutableStateOf<String?>(null)
    private var notice by mutableStateOf<Notice?>(null)
    private var overlay by mutableStateOf("")
    private val pad = XboxNativePad()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the UI thread only after a successful connect. It is null while connecting and after
     * stop.
     */
    @Volatile private var stream: XboxCloudStream? = null
    /**
     * egl and video are created by the first connect that needs them and reused by later ones;
     * onDestroy releases them.
     */
    private var egl: EglBase? = null
    private var video: XboxNativeVideo? = null
    private var decoders: TaldeVikLowLatencyDecoderFactory? = null
    private var screen: SurfaceHolder? = null
    /**
     * Uptime of the last Guide press, used to spot a second press.
     */
    private var lastGuide = 0L
    /**
     * Decoded frames counted by the decoder callback since the last overlay tick.
     */
    private var shownFrames = 0L
    /**
     * Bumped by each connect; a worker whose number no longer matches was superseded.
     */
    private var attempt = 0

    /** Zero-copy decoding is used while frame generation is off. */
    val zeroCopy: Boolean get() = settings.zeroCopy && settings.frameGen == XboxNativeVideo.FG_OFF

    var frameGen: String
        get() = settings.frameGen
        set(value) = applyLive(settings, settings.copy(frameGen = value))

    /**
     * The title id from the launch intent, or an empty string when it is absent.
     */
    private val id get() = intent.getStringExtra(XboxCloudPlayerActivity.EXTRA_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = XboxCloudSettings.load(this)
        // Back opens the menu first, then leaves a sub-page, then closes the menu. The callback is
        // always enabled, so Back alone never finishes the activity here.
        onBackPressedDispatcher.addCallback(this) {
            when {
                !menuOpen -> menuOpen = true
                page != "" -> page = ""
                else -> closeMenu()
            }
        }
        setContent {
            TaldeVikTheme {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    // The SurfaceView is made once; its holder callback passes each new output
                    // surface to the video.
                    AndroidView({ SurfaceView(it).apply { holder.addCallback(surface) } }, Modifier.fillMaxSize())
                    status?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center)) }
                    if (overlay.isNotEmpty()) {
                        Text(
                            overlay, color = Color.White,
                            modifier = Modifier.align(if (settings.statsCorner == "left") Alignment.TopStart else Alignment.TopEnd).padding(8.dp),
                        )
                    }
                    // The menu draws above the video, and the notice draws last, above the menu.
                    if (menuOpen) XboxNativePlayerMenuContent(this@XboxNativePlayerActivity, XboxNativeVideo.lsfgReady(this@XboxNativePlayerActivity), regionNames)()
                    notice?.let { XboxNativePlayerActivityShowNoticeContent(this@XboxNativePlayerActivity, it.webPlayer, it.title, it.text).Content() }
                }
            }
        }
        // Connecting starts at once, whether or not the surface exists. The surface reaches the
        // video either in surfaceChanged or after connect succeeds, whichever happens second.
        connect()
        // The tick reposts itself every second until onDestroy removes it; each run also zeroes
        // shownFrames, so the overlay shows frames per tick.
        main.post(object : Runnable {
            override fun run() {
                overlay = overlayText()
                main.postDelayed(this, 1_000)
            }
        })
    }

    override fun onDestroy() {
        // Removing the tick first keeps it from reading the video after the releases below.
        main.removeCallbacksAndMessages(null)
        stop()
        video?.release()
        decoders?.release()
        egl?.release()
        super.onDestroy()
    }

    private val surface = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = Unit

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // The holder is remembered, so a later connect can attach it or pass it to the
            // decoder.
            screen = holder
            // In zero-copy the decoder gets the surface at connect time, so the video is not given
            // it here.
            if (!zeroCopy) video?.setSurface(holder.surface, width, height, display.refreshRate)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            screen = null
            // On destroy the video loses its surface; the next surfaceChanged gives it one again.
            video?.setSurface(null, 0, 0, display.refreshRate)
        }
    }

    /** Mints (or takes) the session, starts it on the chosen region and connects the stream, off the main thread. */
    private fun connect() {
        val app = applicationContext
        // Takes one copy of the settings, so a change made mid-connect does not mix into this
        // attempt.
        val with = settings
        startedWith = with
        status = "Connecting…"
        // mine ties this worker's result to this call. A later connect or restartStream bumps
        // attempt and marks this result as late.
        val mine = ++attempt
        Thread({
            val result = runCatching {
                val account = StoreAccounts.signedInAs(app, Store.XBOX)
                    ?: throw Notice("Sign in to Xbox", "Sign in to Xbox in the stores to stream in the native player.", true)
                val minted = XboxCloudSession.fromMainProcess(app, account) ?: error("No cloud session was handed over. Try again.")
                // Region names reach the menu as soon as the session is known, even if later steps
                // fail.
                runOnUiThread { regionNames = minted.regionList.map { it.name } }
                val session = minted.forStream(with.region, with.osName)
                val titleId = XboxCloudSession.titles(session)[id]
                    ?: throw Notice("Not in the cloud", "This game does not stream in the native player.", true)
                val signalling = XboxCloudSignalling(session, titleId, with)
                val started = signalling.start()
                // A start answer outside 2xx throws IllegalStateException, whose message failure
                // then shows.
                check(started.status in 200..299) { "Xbox Cloud Gaming answered ${started.status}." }
                awaitConsole(signalling)
                // Written from the worker thread; later attempts reuse the same EGL base and
                // video.
                val egl = this.egl ?: EglBase.create().also { this.egl = it }
                val video = this.video ?: XboxNativeVideo(app, egl, ::log).also { this.video = it }
                val decoders = TaldeVikLowLatencyDecoderFactory(
                    egl.eglBaseContext, with.fastDecoder, screen?.surface?.takeIf { zeroCopy },
                ) { shownFrames++ }
                this.decoders = decoders
                // The trailing callback runs when the console ends the session and raises the
                // "Stream ended" notice on the UI thread.
                XboxCloudStream(app, signalling, decoders, video, pad, ::log, ::rumble) {
                    runOnUiThread { show(Notice("Stream ended", "The cloud console ended the session.", false)) }
                }.also { it.connect() }
            }
            runOnUiThread {
                // A late result, because a newer attempt started or the activity was destroyed, is
                // closed on its own thread; a late failure is dropped without a notice.
                if (mine != attempt || isDestroyed) {
                    result.onSuccess { late -> Thread({ late.close() }, "xcloud-stop").start() }
                    return@runOnUiThread
                }
                result.onSuccess { connected ->
                    stream = connected
                    status = null
                    // Applies the current settings rather than with, since fps target or frame
                    // generation may have changed while connecting.
                    video?.setFpsTarget(settings.fpsTarget)
                    video?.setFrameGeneration(settings.frameGen)
                    // Attaches the surface here only if it already exists; otherwise
                    // surfaceChanged attaches it later.
                    screen?.let { holder ->
                        if (!zeroCopy) video?.setSurface(holder.surface, holder.surfaceFrame.width(), holder.surfaceFrame.height(), display.refreshRate)
                    }
                }.onFailure { e ->
                    status = null
                    // A Notice thrown in the worker shows as it is; any other error becomes a
                    // generic notice with the short failure text.
                    show(e as? Notice ?: Notice("Can't stream", "The stream didn't start: ${XboxLoginActivity.failure(e)}", false))
                }
            }
        }, "xcloud-connect").start()
    }

    /** Waits until the console is ready for the stream; throws when it failed or took over a minute. */
    private fun awaitConsole(signalling: XboxCloudSignalling) {
        // Polls once a second, up to 60 times. A non-200 answer or an unknown state just waits for
        // the next round.
        repeat(60) {
            val state = signalling.op("state").takeIf { it.status == 200 }?.let { JSONObject(it.body).optString("state") }
            when (state) {
                "ReadyToConnect", "Provisioned" -> return
                "Failed" -> error("The cloud console could not start this game.")
            }
            SystemClock.sleep(1_000)
        }
        error("The cloud console did not get ready in time.")
    }

    private fun stop() {
        // Clears stream first, so input handlers stop calling it, then closes the old stream off
        // the UI thread.
        val running = stream ?: return
        stream = null
        Thread({ running.close() }, "xcloud-stop").start()
    }

    private fun show(next: Notice) {
        // Closes the menu first, so the notice is the only thing over the video.
        closeMenu()
        notice = next
    }

    /** The notice's confirm: it closes, and with [webPlayer] the title opens in the web player instead. */
    internal fun noticeDone(webPlayer: Boolean) {
        notice = null
        if (!webPlayer) return
        // The web player gets this intent's extras, and with them the same title id; this player
        // then finishes.
        startActivity(android.content.Intent(this, XboxCloudPlayerActivity::class.java).putExtras(intent))
        finish()
    }

    fun setMenuPage(value: String) {
        page = value
    }

    fun closeMenu() {
        menuOpen = false
        // Also returns to the main page, so the next opening starts there.
        page = ""
    }

    /** Presses the Guide button in the game, which opens its Xbox menu. */
    fun pressNexus() {
        // Press, then release 150 ms later, each followed by inputChanged, so the stream sends
        // both edges.
        pad.press(XboxNativePad.NEXUS, true)
        stream?.inputChanged()
        main.postDelayed({
            pad.press(XboxNativePad.NEXUS, false)
            stream?.inputChanged()
        }, 150)
    }

    /** Takes the settings [next] (changed from [prev]) and applies what a running stream can change. */
    fun applyLive(prev: XboxCloudSettings, next: XboxCloudSettings) {
        settings = next
        // Every change is saved, but only the fps target and frame generation reach the running
        // stream; other settings wait for restartStream.
        XboxCloudSettings.save(this, next)
        if (prev.fpsTarget != next.fpsTarget) video?.setFpsTarget(next.fpsTarget)
        if (prev.frameGen != next.frameGen) video?.setFrameGeneration(next.frameGen)
    }

    /** Ends this cloud session and starts another with the settings now chosen. */
    fun restartStream() {
        closeMenu()
        notice = null
        // stop runs before connect, and connect bumps attempt, so an earlier connect still in
        // flight is closed when it returns.
        stop()
        connect()
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // The Guide key is consumed on both down and up, but only key-down acts.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_MODE) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN) guide()
            return true
        }
        // While the menu or a notice is open, keys go on to Compose for navigation. Otherwise a
        // pad key is consumed and the stream told; other keys fall through.
        if (!menuOpen && notice == null && pad.key(event.keyCode, event.action == android.view.KeyEvent.ACTION_DOWN)) {
            stream?.inputChanged()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // While the menu is open, motion goes to Compose.
        if (!menuOpen && pad.motion(event)) {
            stream?.inputChanged()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /** Guide closes the menu; otherwise it goes to the game, and a second press within half a second opens the menu. */
    private fun guide() {
        // A press at 1000 ms sends Guide to the game; a second press at 1300 ms (300 < 500) opens
        // the menu. lastGuide updates on every press, including one that closes the menu.
        val now = SystemClock.uptimeMillis()
        when {
            menuOpen -> closeMenu()
            now - lastGuide < 500 -> menuOpen = true
            else -> pressNexus()
        }
        lastGuide = now
    }

    private fun rumble(left: Float, right: Float, durationMs: Int) {
        if (settings.rumble == 0 || durationMs <= 0) return
        // Left 0.8, right 0.4 and rumble 50 give 0.8 × 50 / 100 × 255 = 102.
        val strength = (maxOf(left, right).coerceIn(0f, 1f) * settings.rumble / 100f * 255).toInt()
        if (strength <= 0) return
        // createOneShot takes amplitudes 1 to 255, hence the clamp.
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), strength.coerceIn(1, 255)))
    }

    /** The performance overlay at its level: frame rate, then the video size, decode time and frame generation. */
    private fun overlayText(): String {
        val level = settings.statsLevel
        val video = video
        if (level == 0 || video == null) return ""
        // Adds the video's frame count to the decoder's shownFrames, which is zeroed here on every
        // tick.
        val fps = (video.frames + shownFrames).also { shownFrames = 0 }
        val parts = buildList {
            add("$fps fps")
            decoders?.let { d ->
                if (level >= 2) add(d.videoSize())
                if (level >= 3) add("decode %.1f ms".format(d.takeDecodeMs()))
            }
            // Level 4 joins the frame generation stats with slashes, each shown without decimals.
            if (level >= 4) video.stats()?.let { add("frame generation " + it.joinToString("/") { v -> "%.0f".format(v) }) }
        }
        // The vertical layout puts each part on its own line; otherwise parts are joined with " ·
        // ".
        return parts.joinToString(if (settings.statsLayout == "vertical") "\n" else " · ")
    }

    private fun log(line: String) {
        Log.i(TAG, line)
    }

    companion object {
        private const val TAG = "XboxNative"

        /** The frame generation modes the menu offers, in order. */
        val FG_MODES: List<String> = XboxNativeVideo.modes(true)
    }
}

/** The notice's confirm ("Done"): focus leaves the dialog and the player takes the answer. */
private fun noticeConfirmButton(activity: XboxNativePlayerActivity, focus: FocusRequester, webPlayer: Boolean) {
    // Focus is freed first, and a failure to free it is ignored, so the answer always reaches the
    // player.
    runCatching { focus.freeFocus() }
    activity.noticeDone(webPlayer)
}

/** The notice's other button leaves the stream. */
private fun noticeDismissButton(activity: XboxNativePlayerActivity) {
    // Leaves the stream by finishing the activity, which stops it through onDestroy.
    activity.finish()
}

@Composable
private fun noticeTitle(text: String) {
    Text(text)
}

@Composable
private fun noticeText(text: String) {
    Text(text)
}

/**
 * Holds the values the notice dialog shows; webPlayer is passed through to the confirm action
 * unchanged.
 */
private class XboxNativePlayerActivityShowNoticeContent(
    private val activity: XboxNativePlayerActivity,
    private val webPlayer: Boolean,
    private val title: String,
    private val text: String,
) {
    @Composable
    fun Content() {
        TaldeVikTheme {
            val openFocus = remember { FocusRequester() }
            // runCatching keeps the dialog from crashing if focus is requested before the button's
            // focusRequester is attached; the confirm button then simply starts unfocused.
            LaunchedEffect(Unit) { runCatching { openFocus.requestFocus() } }
            // Clicking outside does not dismiss; only back or an explicit button press closes the
            // notice, and back finishes the activity.
            GlideAlertDialog(
                onDismissRequest = remember(activity) { { activity.finish() } },
                confirmButton = { noticeButton("完成", openFocus) { noticeConfirmButton(activity, openFocus, webPlayer) } },
                dismissButton = { noticeButton("离开试玩", null) { noticeDismissButton(activity) } },
                title = { noticeTitle(title) },
                text = { noticeText(text) },
                properties = DialogProperties(dismissOnClickOutside = false),
            )
        }
    }

    @Composable
    private fun noticeButton(label: String, focusRequester: FocusRequester?, onClick: () -> Unit) {
        // Only the confirm button receives the requester, so initial focus lands on it rather than
        // on the leave button.
        val buttonModifier = if (focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        TextButton(
            onClick = onClick,
            modifier = buttonModifier
                .onKeyEvent(
                    remember(onClick) {
                        // The gamepad A button also triggers the click
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.ButtonA) {
                                // Consuming ButtonA key-down here means the click runs once per
                                // press, and returning true keeps the event from reaching other
                                // handlers.
                                onClick()
                                // Returning true stops ButtonA key-down from reaching other
                                // handlers.
                                true
                            } else {
                                // Other keys and key-up pass on, so focus navigation and
                                // TextButton's own handling still work.
                                false
                            }
                        }
                    },
                )
                .focusGlide(shape = CircleShape),
        ) {
            // The label is shown exactly as given, the same text for the gamepad and for touch.
            Text(label)
        }
    }

}
