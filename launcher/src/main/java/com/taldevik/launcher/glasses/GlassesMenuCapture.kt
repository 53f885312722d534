/*
 * Mirrors this activity's visible windows into a SurfaceTexture-backed surface, redrawn from
 * Choreographer frame callbacks on the main thread. attach supplies the texture and surface, start
 * begins the callback loop and stop cancels it. Each captured frame, at most about every 33 ms,
 * sizes the buffer from the decor view, collects the decor and eligible child windows through
 * captureRoots, and draws them scaled into a hardware canvas. Consecutive capture exceptions
 * eventually stop the loop and are reported through onFailure, and onSize reports every buffer
 * size change.
 */
package com.taldevik.launcher.glasses

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Looper
import android.view.Choreographer
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * onSize runs on the main thread with the new buffer width and height; onFailure receives the
 * exception that reached the failure limit.
 */
internal class GlassesMenuCapture(
    private val activity: Activity,
    private val onSize: (Int, Int) -> Unit,
    private val onFailure: (Throwable) -> Unit = {},
) : Choreographer.FrameCallback {
    // Both stay null until attach, and capture returns without drawing while either is missing.
    private var texture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var running = false
    // Set while a callback is posted, so schedule never posts twice and stop removes a callback
    // only when one exists.
    private var framePending = false
    // Zero forces the first capture after attach to set the buffer size and call onSize.
    private var bufferWidth = 0
    private var bufferHeight = 0
    // Counts consecutive capture exceptions; a success, start or attach resets it.
    private var failures = 0
    // Sentinel meaning no frame has been captured yet, so the next callback captures immediately.
    private var lastFrameNs = Long.MIN_VALUE
    // Reused on every frame by getLocationOnScreen.
    private val basePosition = IntArray(2)
    private val windowPosition = IntArray(2)

    // Does not start the loop; it only resets the size and timing state for the new target.
    fun attach(texture: SurfaceTexture, surface: Surface) {
        checkMainThread()
        this.texture = texture
        this.surface = surface
        bufferWidth = 0
        bufferHeight = 0
        failures = 0
        lastFrameNs = Long.MIN_VALUE
    }

    fun start() {
        checkMainThread()
        // Calling start again while running, or once the activity is going away, does nothing.
        if (running || activity.isDestroyed || activity.isFinishing) return
        running = true
        failures = 0
        lastFrameNs = Long.MIN_VALUE
        schedule()
    }

    fun stop() {
        checkMainThread()
        running = false
        if (framePending) Choreographer.getInstance().removeFrameCallback(this)
        framePending = false
    }

    // Each callback is one-shot, so the loop continues only because this method schedules the next
    // one.
    override fun doFrame(frameTimeNanos: Long) {
        framePending = false
        if (!running) return
        if (activity.isDestroyed || activity.isFinishing) {
            stop()
            return
        }
        // Throttles capture to about 30 per second; with 16.7 ms vsync, roughly every second frame
        // is drawn.
        if (lastFrameNs == Long.MIN_VALUE || frameTimeNanos - lastFrameNs >= FRAME_INTERVAL_NS) {
            lastFrameNs = frameTimeNanos
            try {
                capture()
                failures = 0
            } catch (e: Exception) {
                // After three consecutive failures the loop stops before onFailure runs, so no
                // further frame is scheduled.
                failures++
                if (failures >= MAX_FAILURES) {
                    stop()
                    onFailure(e)
                }
            }
        }
        // Skipped when stop ran during this frame, which ends the loop.
        if (running) schedule()
    }

    private fun schedule() {
        if (framePending) return
        framePending = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun capture() {
        val target = surface ?: return
        val texture = texture ?: return
        val decorView = activity.window.decorView
        // A hidden or detached decor skips the frame without counting as a failure.
        if (!decorView.isAttachedToWindow || !decorView.isShown) return
        val size = captureSize(decorView.width, decorView.height) ?: return
        // An invalid surface throws here, and doFrame counts that as a failure.
        check(target.isValid)
        // The buffer is resized and onSize called only when the computed size changes.
        if (bufferWidth != size.first || bufferHeight != size.second) {
            texture.setDefaultBufferSize(size.first, size.second)
            onSize(size.first, size.second)
            bufferWidth = size.first
            bufferHeight = size.second
        }

        // Below API 29 there is no global window list, and captureRoots then returns only the
        // decor.
        val globalViews = if (Build.VERSION.SDK_INT >= 29) {
            WindowInspector.getGlobalWindowViews()
        } else {
            emptyList()
        }
        val roots = captureRoots(activity, globalViews)

        // Once the canvas is locked, the finally blocks always unlock and post it.
        val canvas = target.lockHardwareCanvas()
        val saved = canvas.save()
        try {
            // SRC replaces every pixel, including alpha, so no previous frame shows through.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
            // Uniform fit scale; for example, a decor of 1080x2400 on an 864x1920 canvas gives 0.8
            // with no offset, and any aspect mismatch is centred with black bars.
            val scale = min(
                canvas.width.toFloat() / decorView.width,
                canvas.height.toFloat() / decorView.height,
            )
            canvas.translate(
                (canvas.width - decorView.width * scale) / 2f,
                (canvas.height - decorView.height * scale) / 2f,
            )
            canvas.scale(scale, scale)
            // Clips in decor coordinates, so window content outside the decor bounds is not drawn.
            canvas.clipRect(0, 0, decorView.width, decorView.height)
            // Each root is offset by its screen position relative to the decor.
            decorView.getLocationOnScreen(basePosition)
            for (root in roots) {
                val params = root.layoutParams as? WindowManager.LayoutParams
                // For a dimming window other than the decor, the dim is painted over everything
                // drawn so far, before that window itself; dimAmount 0.6 gives alpha 153.
                if (root !== decorView &&
                    params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0
                ) {
                    val alpha = (params.dimAmount.coerceIn(0f, 1f) * 255).roundToInt()
                    canvas.drawColor(Color.argb(alpha, 0, 0, 0))
                }
                root.getLocationOnScreen(windowPosition)
                val rootSaved = canvas.save()
                try {
                    canvas.translate(
                        (windowPosition[0] - basePosition[0]).toFloat(),
                        (windowPosition[1] - basePosition[1]).toFloat(),
                    )
                    root.draw(canvas)
                } finally {
                    // Restoring per root keeps each translation from accumulating into the next
                    // root.
                    canvas.restoreToCount(rootSaved)
                }
            }
        } finally {
            // The nested finally posts the canvas even if restoring throws.
            try {
                canvas.restoreToCount(saved)
            } finally {
                target.unlockCanvasAndPost(canvas)
            }
        }
    }

    private fun checkMainThread() {
        // attach, start and stop throw IllegalStateException off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    companion object {
        private const val MAX_EDGE = 1920
        private const val MAX_FAILURES = 3
        /**
         * About 1/30 s in nanoseconds.
         */
        private const val FRAME_INTERVAL_NS = 33_333_334L

        /**
         * Scales the longer edge down to 1920 while keeping the aspect ratio: 3840x2160 gives
         * 1920x1080 and 1080x2400 gives 864x1920, smaller sizes stay unchanged, and non-positive
         * input gives null.
         */
        internal fun captureSize(width: Int, height: Int): Pair<Int, Int>? {
            if (width <= 0 || height <= 0) return null
            val scale = min(1.0, MAX_EDGE.toDouble() / maxOf(width, height))
            return (width * scale).roundToInt().coerceAtLeast(1) to
                (height * scale).roundToInt().coerceAtLeast(1)
        }

        /**
         * Walks at most 16 ContextWrapper base links looking for the activity, and stops early on
         * a non-wrapper, a null base or a base that is its own wrapper.
         */
        private fun ownsContext(context: Context, activity: Activity): Boolean {
            var current = context
            repeat(16) {
                if (current === activity) return true
                val wrapper = current as? ContextWrapper ?: return false
                val base = wrapper.baseContext ?: return false
                if (base === current) return false
                current = base
            }
            return false
        }

        // The decor view first, then non-secure application windows of this activity on the same display.
        internal fun captureRoots(activity: Activity, candidates: List<View>): List<View> {
            val decor = activity.window.decorView
            val ownFlags = activity.window.attributes.flags
            // A secure or hidden activity yields no roots, so capture draws only the black fill.
            if (ownFlags and WindowManager.LayoutParams.FLAG_SECURE != 0 ||
                !decor.isAttachedToWindow || !decor.isShown
            ) {
                return emptyList()
            }
            if (Build.VERSION.SDK_INT < 29) return listOf(decor)
            // Without a display, no other window can be matched, so only the decor is returned.
            val displayId = decor.display?.displayId ?: return listOf(decor)
            val ownToken = decor.applicationWindowToken
            return buildList {
                add(decor)
                candidates.asSequence()
                    .filter { it !== decor && it.isAttachedToWindow && it.isShown }
                    .filter { it.display?.displayId == displayId }
                    .mapNotNull { view ->
                        val params = view.layoutParams as? WindowManager.LayoutParams
                            ?: return@mapNotNull null
                        // Only non-secure application window types qualify; system windows fall
                        // outside the range.
                        if (params.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 ||
                            params.type !in WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW until
                            WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                        ) {
                            return@mapNotNull null
                        }
                        // A window also qualifies when it shares the activity's application window
                        // token, even if its context does not lead back to the activity.
                        val sameAppToken =
                            ownToken != null && view.applicationWindowToken == ownToken
                        if (!ownsContext(view.context, activity) && !sameAppToken) {
                            return@mapNotNull null
                        }
                        view
                    }
                    .distinct()
                    .forEach(::add)
            }
        }
    }
}
