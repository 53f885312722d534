package com.taldevik.launcher.hud

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Lifecycle and data plumbing for the Fusion HUD. Owns the
 * [FusionHudView], the frame feed, and the Choreographer poll loop.
 * Call [stop] when the activity stops: the Choreographer callback is
 * removed and the compositor listener cleared.
 */
class FusionHudHost(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val feed = GameFrameFeed(File(LinuxRuntime.rootDir(this.context), "run/taldevik-hud/frames"))

    private val readings = MangoReadings(File(this.context.filesDir, "session"), LinuxRuntime.rootDir(this.context))

    private var view: FusionHudView? = null
    private var parent: ViewGroup? = null
    private var running = false
    private var polling = false
    private var hidden = false
    private var backgrounded = false

    /** Requested panel position, clamped to the parent by [keepOnScreen]. */
    private var wantX = Float.NaN
    private var wantY = Float.NaN

    @Volatile
    private var lastWindow: String? = null

    /** Sticky labels so a game/Steam transition keeps showing the game engine. */
    private var engine = ""
    private var gpuName = ""
    private var proton = ""
    private var protonPid = 0

    var onConfigChanged: (() -> Unit)? = null
    var onPresentingWindowChanged: (() -> Unit)? = null

    /** Whether a touch at the given window-local point is passed through to the game. */
    var passesTouchAt: ((Float, Float) -> Boolean)? = null

    private val listener = object : WaylandCompositor.GameListener {
        override fun onGameFrame() {
            feed.onCompositorFrame(System.nanoTime())
        }

        override fun onGameSurface(window: String?, gpuName: String?) {
            if (!gpuName.isNullOrBlank()) {
                handler.post { this@FusionHudHost.gpuName = cleanGpuName(gpuName) }
            }
            if (window != null && window != lastWindow) {
                lastWindow = window
                handler.post { onPresentingWindowChanged?.invoke() }
            }
        }
    }

    // Re-arms only while running and polling, so a hidden HUD leaves no
    // wake-ups behind.
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running || !polling) return
            if (feed.poll(System.nanoTime())) view?.onFrames()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private val enabled: Boolean
        get() = SessionPrefs.hudEnabled(context) && !File(Environment.getExternalStorageDirectory(), "Download/taldevik-no-hud").exists()

    /** Add the panel to the game container at z index [index]; idempotent. */
    fun attach(root: FrameLayout, index: Int) {
        if (view != null) return
        val hud = FusionHudView(root.context)
        hud.setFrameStats(feed.stats)
        hud.setMangoReadings(readings)
        hud.setGpuModel(cleanGpuName(GpuInfo.detect().displayName(context)))
        hud.setOnRefresh { refreshLabels(hud) }
        hud.setOnMovedListener { x, y ->
            wantX = x
            wantY = y
            keepOnScreen(hud)
            // Store the *clamped* position so a position saved near an
            // edge can never restore off-screen.
            wantX = hud.x
            wantY = hud.y
            SessionPrefs.setFusionHudPosition(context, hud.x, hud.y)
        }
        hud.setOnSizeCycledListener { size ->
            FusionHudConfig.set(context, "", size)
            onConfigChanged?.invoke()
        }
        hud.setOnLockChangedListener { locked ->
            FusionHudConfig.set(context, "hudLocked", if (locked) "1" else "0")
            onConfigChanged?.invoke()
        }
        // A newly sized/laid-out panel keeps its saved position on screen
        // — but never fights a live drag (the drag handler clamps itself).
        hud.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!hud.isDragging) keepOnScreen(hud)
        }
        // Touches the host reports as pass-through go down to the game.
        hud.setPassesTouchAt { x, y -> passesTouchAt?.invoke(x, y) == true }
        hud.visibility = View.GONE
        val margin = (16 * root.resources.displayMetrics.density).roundToInt()
        root.addView(hud, index, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = margin
            topMargin = margin
        })
        SessionPrefs.fusionHudPosition(context)?.let { (x, y) ->
            wantX = x
            wantY = y
            hud.post { keepOnScreen(hud) }
        }
        view = hud
        parent = root
        applyConfig()
    }

    /** Push the stored HUD config into the view. */
    fun applyConfig() {
        view?.applyConfig(FusionHudConfig.encode(FusionHudConfig.load(context)))
    }

    /**
     * Pick up HUD *enablement* changes (config menu / settings): start or
     * stop the whole engine instead of merely shown/hidden.
     */
    fun refresh() {
        applyConfig()
        if (!enabled) stop() else if (!running) start()
    }

    /** Begin presenting: register the compositor listener and show the panel. No-op when disabled. */
    fun start() {
        if (running || !enabled || view == null) return
        running = true
        WaylandCompositor.setGameListener(listener)
        applyShown()
    }

    /**
     * Stop polling and clear the compositor listener. Safe to call more
     * than once; call [start] to resume.
     */
    fun stop() {
        running = false
        showing = false
        polling = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        WaylandCompositor.clearGameListener(listener)
        feed.close()
        view?.visibility = View.GONE
    }

    /** Temporary suppression; the engine stays running. */
    fun setHidden(hide: Boolean) {
        hidden = hide
        applyShown()
    }

    /** Suspend the poll while the activity is backgrounded. */
    fun setBackgrounded(stopped: Boolean) {
        backgrounded = stopped
        applyShown()
    }

    private fun applyShown() {
        if (!running) return
        val show = !hidden && !backgrounded
        view?.visibility = if (show) View.VISIBLE else View.GONE
        showing = show
        if (show != polling) {
            polling = show
            if (show) {
                Choreographer.getInstance().postFrameCallback(frameCallback)
            } else {
                Choreographer.getInstance().removeFrameCallback(frameCallback)
            }
        }
    }

    /**
     * One-shot diagnostics dump to Download/TaldeVik: the metrics report
     * plus a live snapshot of what the Fusion HUD shows. Blocking
     * (~0.5 s); call off the main thread.
     */
    fun exportDiagnostics(): File? = runCatching {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir = File(downloads, "TaldeVik").apply { mkdirs() }
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        val file = File(dir, "HUD-diagnostics-$stamp.txt")

        val sampler = HudMetrics(context).apply { setMangoReadings(MangoReadings(File(context.filesDir, "session"), LinuxRuntime.rootDir(context))) }
        sampler.snapshot() // prime the deltas before the real sample
        Thread.sleep(500)
        val m = sampler.snapshot()
        sampler.setMangoReadings(null)
        val oldBehaviour = sampler.buildDiagnosticsReport(context)
        val report = buildString {
            append(oldBehaviour)
            append("\n== As the HUD shows them (MangoHud's sources) ==\n")
            append("CPU ${m.cpuPercent}% ${m.cpuTempC}°C, GPU ${m.gpuPercent}% ${m.gpuClockMhz}${m.gpuTempC}°C")
            append(", RAM ${m.ramUsedText()}/${m.ramTotalText()}, VRAM ${m.vramText()}")
            append(", battery ${m.battery.percent}% ${m.battery.watts}W charging=${m.battery.charging}\n")
            append("CPU temperature zones: ${LinuxRuntime.cpuTempZones().joinToString { it.name }}\n")
            append("Frames: ${if (feed.engine.isNotEmpty() || feed.pid > 0) "gamescope (pid ${feed.pid}, ${feed.engine})" else "compositor"}, fps ${feed.stats.fps}\n")
        }
        file.writeText(report)
        file
    }.getOrNull()

    private fun refreshLabels(hud: FusionHudView) {
        // Keep the game engine label through a transition to Steam or an
        // overlay window.
        if (feed.engine.isNotBlank() && !feed.steamFocused) engine = feed.engine
        hud.setEngineLabel(engine)

        if (gpuName.isNotBlank()) hud.setGpuModel(gpuName)

        hud.setResolution(
            if (feed.outputWidth > 0 && feed.outputHeight > 0) {
                buildString {
                    append(feed.outputWidth).append('x').append(feed.outputHeight)
                    if (feed.refreshMilliHz > 0) append(" @ ").append((feed.refreshMilliHz + 499) / 1000).append("")
                }
            } else {
                ""
            },
        )

        val pid = feed.pid
        if (pid > 0 && pid != protonPid) {
            protonPid = pid
            proton = protonName(pid) ?: proton
        }
        hud.setWineVersion(proton)
        hud.setPresentedFps(presentedFps())
    }

    private fun presentedFps(): Float {
        if (FrameGen.mode(context).engine == "off") return 0f
        val stats = runCatching { WaylandCompositor.nativeFrameGenStats() }.getOrNull() ?: return 0f
        return if (stats.size > 3 && stats[3] > 1f) stats[3] else 0f
    }

    /** Pull the panel fully back on screen after a re-layout / rotation / resize. */
    private fun keepOnScreen(v: View) {
        val p = v.parent as? View ?: return
        if (p.width <= 0 || p.height <= 0 || v.width <= 0 || v.height <= 0) return
        // No requested position yet: anchor the current one.
        if (wantX.isNaN()) {
            wantX = v.x
            wantY = v.y
        }
        val maxX = (p.width - v.width).toFloat().coerceAtLeast(0f)
        val maxY = (p.height - v.height).toFloat().coerceAtLeast(0f)
        val cx = wantX.coerceIn(0f, maxX)
        val cy = wantY.coerceIn(0f, maxY)
        if (v.x != cx) v.x = cx
        if (v.y != cy) v.y = cy
    }

    companion object {
        /** Whether the HUD is currently shown. */
        @Volatile
        @JvmStatic
        var showing = false
            private set

        /** Tidy a driver-reported GPU name for display. */
        internal fun cleanGpuName(name: String): String = name.replace("", "")
            .replace(Regex(""), " ")
            .trim()

        /** Proton build of [pid], read from its `STEAM_COMPAT_TOOL_PATHS` environment entry. */
        internal fun protonName(pid: Int): String? = runCatching {
            File("/proc/$pid/environ").readBytes().toString(Charsets.UTF_8).split('\u0000')
                .firstOrNull { it.startsWith("STEAM_COMPAT_TOOL_PATHS=") }
                ?.substringAfter('=')
                ?.split(*charArrayOf())
                ?.firstOrNull { it.isNotBlank() }
                ?.trimEnd(*charArrayOf())
                ?.substringAfterLast('/')
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
