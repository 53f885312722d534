/*
 * Shows a translucent text panel of game and device readings and handles its gestures. The host
 * feeds it frame stats, labels and callbacks through setters, then calls onFrames per batch of
 * frames. onFrames rebuilds the text at most once a second from HudMetrics and the labels. Taps
 * cycle the text size, long presses toggle the lock, and drags move the view. Each change is
 * reported through the listeners so the host can persist it with FusionHudConfig.
 */
package com.taldevik.launcher.hud

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The Fusion HUD panel over the game: frame rate, CPU, GPU, memory and battery, then the game's engine, GPU,
 * output and Proton labels. A tap cycles its size, a long press locks it in place, a drag moves it.
 */
@SuppressLint("ViewConstructor", "SetTextI18n")
class FusionHudView(context: Context) : TextView(context) {
    private val metrics = HudMetrics(context)
    private var stats: GameFrameFeed.Stats? = null
    private var onRefresh: () -> Unit = {}
    private var onMoved: (Float, Float) -> Unit = { _, _ -> }
    private var onSizeCycled: (String) -> Unit = {}
    private var onLockChanged: (Boolean) -> Unit = {}
    private var passesTouchAt: (Float, Float) -> Boolean = { _, _ -> false }

    /**
     * Starts at "medium" until applyConfig or a tap changes it.
     */
    private var size = SIZES[1]
    private var locked = false
    private var engine = ""
    private var gpu = ""
    private var resolution = ""
    private var wine = ""
    private var presentedFps = 0f
    /**
     * Zero means never sampled, so the first onFrames always renders.
     */
    private var lastSample = 0L

    /** True while a drag moves the panel. */
    var isDragging = false
        private set
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        setTextColor(Color.WHITE)
        // 0x99 alpha, about 60% opaque black behind white text.
        setBackgroundColor(0x99000000.toInt())
        val pad = (6 * resources.displayMetrics.density).roundToInt()
        setPadding(pad, pad, pad, pad)
        applySize()
        setOnClickListener {
            // Wraps around: large → small.
            size = SIZES[(SIZES.indexOf(size) + 1) % SIZES.size]
            applySize()
            onSizeCycled(size)
        }
        setOnLongClickListener {
            locked = !locked
            onLockChanged(locked)
            // Returning true consumes the long press, so no click follows and the size does not
            // also cycle.
            true
        }
    }

    fun setFrameStats(stats: GameFrameFeed.Stats) { this.stats = stats }
    fun setMangoReadings(readings: MangoReadings) = metrics.setMangoReadings(readings)
    fun setOnRefresh(block: () -> Unit) { onRefresh = block }
    fun setOnMovedListener(block: (Float, Float) -> Unit) { onMoved = block }
    fun setOnSizeCycledListener(block: (String) -> Unit) { onSizeCycled = block }
    fun setOnLockChangedListener(block: (Boolean) -> Unit) { onLockChanged = block }
    fun setPassesTouchAt(block: (Float, Float) -> Boolean) { passesTouchAt = block }

    fun setEngineLabel(label: String) { engine = label }
    fun setGpuModel(model: String) { gpu = model }
    fun setResolution(text: String) { resolution = text }
    fun setWineVersion(version: String) { wine = version }
    fun setPresentedFps(fps: Float) { presentedFps = fps }

    /** Takes the encoded [FusionHudConfig]: its size and whether the panel is locked. */
    fun applyConfig(encoded: String) {
        // Same format FusionHudConfig writes, so the host can pass its stored entry straight in.
        val values = encoded.lineSequence().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        locked = values["hudLocked"] == "1"
        // The size is the first value in the map that names a size, whatever its key. A config
        // with no size value leaves the current size.
        values.values.firstOrNull { it in SIZES }?.let { size = it }
        applySize()
    }

    /** New frame stats are in: the panel reads its sources again, at most once a second. */
    fun onFrames() {
        val now = SystemClock.uptimeMillis()
        // Throttles to SAMPLE_MS. Skipped calls do not run onRefresh.
        if (lastSample != 0L && now - lastSample < SAMPLE_MS) return
        lastSample = now
        onRefresh()
        val m = metrics.snapshot()
        // Shows 0 until frame stats are set.
        val fps = stats?.fps?.roundToInt() ?: 0
        text = buildString {
            append("FPS ").append(fps)
            // Appends the presented rate after an arrow only when positive, e.g. "FPS 40 → 60".
            if (presentedFps > 0f) append(" → ").append(presentedFps.roundToInt())
            append("\nCPU ").append(m.cpuPercent ?: "?").append('%')
            m.cpuTempC?.let { append(' ').append(it).append("°C") }
            append(" · GPU ").append(m.gpuPercent ?: "?").append('%')
            m.gpuClockMhz?.let { append(' ').append(it).append(" MHz") }
            m.gpuTempC?.let { append(' ').append(it).append("°C") }
            append("\nRAM ").append(m.ramUsedText()).append(" / ").append(m.ramTotalText())
            m.vramBytes?.let { append(" · VRAM ").append(m.vramText()) }
            m.battery.percent?.let { append("\nBAT ").append(it).append('%') }
            // Not tied to the percent line: with no battery percent the wattage lands after the
            // RAM/VRAM line.
            if (!m.battery.charging && m.battery.watts > 0f) append(String.format(" %.1f W", m.battery.watts))
            // Blank labels are dropped, and the whole label line is omitted when all four are
            // blank.
            listOf(engine, gpu, resolution, wine).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
                ?.let { append('\n').append(it.joinToString(" · ")) }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the host says this point passes through, returning false on DOWN means the view
        // receives no more events of this gesture.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && passesTouchAt(event.x, event.y)) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates, so moving the view during the drag does not shift the
                // reference point.
                downX = event.rawX; downY = event.rawY; startX = x; startY = y
            }
            // Once dragging, moves continue without the slop test. While locked, moves fall
            // through to the normal click handling.
            MotionEvent.ACTION_MOVE -> if (!locked && (isDragging || abs(event.rawX - downX) > slop || abs(event.rawY - downY) > slop)) {
                // Stops the pending long press so a drag cannot toggle the lock.
                if (!isDragging) cancelLongPress()
                isDragging = true
                x = startX + event.rawX - downX
                y = startY + event.rawY - downY
                return true
            }
            // Returning true on UP skips super, so a drag never counts as a tap that cycles the
            // size.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDragging) {
                isDragging = false
                onMoved(x, y)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun applySize() {
        // TEXT_SP is indexed in parallel with SIZES: medium → 13 sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP[SIZES.indexOf(size)])
    }

    private companion object {
        val SIZES = listOf("small", "medium", "large")
        val TEXT_SP = listOf(10f, 13f, 16f)
        const val SAMPLE_MS = 1000L
    }
}
