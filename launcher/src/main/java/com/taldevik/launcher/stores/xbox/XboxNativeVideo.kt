package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.util.ArrayDeque
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Shows xCloud's decoded video on our own window through the Wayland compositor.
 *
 * libwebrtc's own GL renderer draws each frame into the surface of an ImageReader, and the
 * hardware buffers that come out of it are streamed to the compositor, optionally paced to a
 * target rate or passed through frame generation.
 */
class XboxNativeVideo(
    private val context: Context,
    eglBase: EglBase,
    private val log: (String) -> Unit,
) : VideoSink {

    private val egl = EglRenderer("xcloud-native").apply {
        init(eglBase.eglBaseContext, EglBase.CONFIG_RGBA, GlRectDrawer())
    }
    private val readerThread = HandlerThread("xcloud-frames").also { it.start() }
    private val readerHandler = Handler(readerThread.looper)
    private val lock = Any()
    private var reader: ImageReader? = null
    private var readerW = 0
    private var readerH = 0
    // The last images handed to the compositor, kept open until newer ones replace them.
    private val held = ArrayDeque<Image>()
    private var surface: Surface? = null
    private var attached = false
    @Volatile private var fpsTarget = 0
    private var nextDueNs = 0L
    // Frame generation mode, one of the FG_ constants.
    @Volatile private var frameGen = FG_OFF
    @Volatile private var refreshHz = 60f
    /** Frames handed to the compositor. */
    @Volatile var frames = 0L
        private set

    fun setSurface(target: Surface?, width: Int, height: Int, displayRefreshHz: Float) {
        synchronized(lock) {
            refreshHz = displayRefreshHz
            if (target == null) {
                // letGo runs while surface still holds the old target, since detach needs it.
                if (attached) letGo()
                attached = false
                surface = null
                return
            }
            surface = target
            val dir = File(context.cacheDir, "xcloud-wayland").apply { mkdirs() }
            val started = CompositorHost.startOrAttach(
                context, target, dir.path, null, null,
                context.applicationInfo.nativeLibraryDir, width, height, displayRefreshHz, 0,
            )
            // A false result means a compositor was already running and only its output size is
            // updated.
            if (started) {
                // Scale to fit, centered.
                WaylandCompositor.nativeSetScaleMode(1, 0)
                log("compositor started on ${width}x$height at ${displayRefreshHz.toInt()} Hz")
            } else {
                WaylandCompositor.nativeResizeOutput(width, height)
            }
            WaylandCompositor.nativeStreamMode(true)
            attached = true
            applyFrameGen()
        }
    }

    private fun letGo() {
        // Frame generation is disarmed before detaching so the compositor does not keep generating
        // frames for a surface that is going away.
        WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
        CompositorHost.detach(surface)
        // A vsync tick wakes the compositor so it notices the detach before the wait below.
        WaylandCompositor.nativeVsync(System.nanoTime())
        // Waits up to 1000 ms for the compositor to release the screen; a timeout is only logged.
        if (!WaylandCompositor.nativeWaitSurface(1_000)) {
            log("compositor did not let go of the screen within 1 s")
        }
    }

    /**
     * 0 follows the screen's refresh rate. With frame generation off, a target below 60 paces
     * the frames handed to the compositor to that rate.
     */
    fun setFpsTarget(fps: Int) {
        fpsTarget = fps
        synchronized(lock) { if (attached) applyFrameGen() }
    }

    fun setFrameGeneration(mode: String) {
        frameGen = mode
        synchronized(lock) { if (attached) applyFrameGen() }
    }

    override fun onFrame(frame: VideoFrame) {
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        synchronized(lock) {
            // The reader is rebuilt only when the rotated size changes, so steady streams reuse
            // one reader.
            if (w != readerW || h != readerH) startReader(w, h)
        }
        egl.onFrame(frame)
    }

    private fun startReader(w: Int, h: Int) {
        // The EGL surface must go before the old reader closes, or the renderer would draw into a
        // dead surface.
        if (reader != null) egl.releaseEglSurface {}
        held.forEach { runCatching { it.close() } }
        held.clear()
        reader?.close()
        readerW = w
        readerH = h
        val r = ImageReader.newInstance(
            w, h, PixelFormat.RGBA_8888, 4,
            HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
        )
        // Delivered on our own handler thread.
        r.setOnImageAvailableListener({ onImage(it) }, readerHandler)
        reader = r
        egl.createEglSurface(r.surface)
        log("native video ${w}x$h")
    }

    private fun onImage(r: ImageReader) {
        // Taking only the newest image drops any backlog; acquisition can throw once the reader is
        // closed.
        val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        synchronized(lock) {
            // Images from a reader replaced by a size change arrive late on the handler thread and
            // are dropped here.
            if (r != reader) {
                image.close()
                return
            }
            val buffer = image.hardwareBuffer
            // With frame generation off and a target below 60, frames are paced to the target
            // and those arriving too early are dropped.
            val ns = System.nanoTime()
            val fps = fpsTarget
            var skip = false
            if (frameGen == FG_OFF && fps in 1..59) {
                val interval = 1_000_000_000L / fps
                // After a pause, restart the schedule from now instead of catching up.
                if (nextDueNs == 0L || ns - nextDueNs > interval) nextDueNs = ns
                // A frame counts as on time up to 4 ms early; with fps 30 the interval is
                // 33,333,333 ns, so a frame at 30 ms after the last shown one still passes.
                skip = ns + TOLERANCE_NS < nextDueNs
                // The next slot is counted from the previous due time, not from now, so small
                // jitter does not drift the average rate.
                if (!skip) nextDueNs += interval
            }
            if (attached && buffer != null && !skip) {
                WaylandCompositor.nativeStreamFrame(buffer)
                frames++
            }
            // The compositor keeps its own reference; closing ours here does not free the buffer
            // while the image stays open in held.
            buffer?.close()
            held.addLast(image)
            // At most two images stay open, and the reader was made with room for four, so the
            // renderer always has free buffers to draw into.
            while (held.size > 2) held.removeFirst().close()
        }
    }

    private fun applyFrameGen() {
        // A zero target uses the screen refresh rate as the frame generation target.
        val target = if (fpsTarget > 0) fpsTarget.toFloat() else refreshHz
        val mode = when {
            frameGen == FG_DDFG -> FrameGen.Mode("ddfg", 2)
            // The LSFG modes pass their multiplier, while DDFG is fixed at 2×.
            isLsfg(frameGen) -> FrameGen.Mode("lsfg", multiplier(frameGen))
            else -> FrameGen.Mode.OFF
        }
        val armed = FrameGen.apply(context, mode, target)
        log("native frame generation: $frameGen, target ${if (fpsTarget > 0) fpsTarget else "screen"} fps${armed?.let { " ($it)" } ?: ""}")
    }

    /** Frame generation stats from the compositor, or null when not attached. */
    fun stats(): FloatArray? = synchronized(lock) {
        if (attached) WaylandCompositor.nativeFrameGenStats() else null
    }

    /** Frame generation fault kind from the compositor; -1 when not attached. */
    fun frameGenProblem(): Int = synchronized(lock) {
        if (attached) WaylandCompositor.nativeFrameGenProblem() else -1
    }

    fun release() {
        // The renderer is stopped first so no more frames draw into the reader being closed.
        egl.release()
        synchronized(lock) {
            if (attached) {
                WaylandCompositor.nativeStreamMode(false)
                letGo()
            }
            attached = false
            surface = null
            held.forEach { runCatching { it.close() } }
            held.clear()
            reader?.close()
            reader = null
        }
        // quitSafely lets already queued image callbacks run; they see a null reader and close
        // their image.
        readerThread.quitSafely()
    }

    companion object {
        /** How early a frame may arrive and still be shown when pacing. */
        private const val TOLERANCE_NS = 4_000_000L

        /** Frame generation modes. */
        const val FG_OFF = "off"
        const val FG_DDFG = "ddfg"
        const val FG_LSFG = "lsfg"
        const val FG_LSFG3 = "lsfg3"
        const val FG_LSFG4 = "lsfg4"

        /** Whether the mode is one of the LSFG modes. */
        fun isLsfg(mode: String): Boolean =
            mode == FG_LSFG || mode == FG_LSFG3 || mode == FG_LSFG4

        fun multiplier(mode: String): Int = when (mode) {
            FG_LSFG3 -> 3
            FG_LSFG4 -> 4
            // Off maps to 0; any unknown mode falls back to 2.
            FG_OFF -> 0
            else -> 2
        }

        /** Modes on offer; the LSFG ones only when [lsfg] is true. */
        fun modes(lsfg: Boolean): List<String> =
            if (lsfg) listOf(FG_OFF, FG_DDFG, FG_LSFG, FG_LSFG3, FG_LSFG4) else listOf(FG_OFF, FG_DDFG)

        fun modeName(mode: String): String = when (mode) {
            FG_DDFG -> "DDFG 2×"
            FG_LSFG -> "LSFG 2×"
            FG_LSFG3 -> "LSFG 3×"
            FG_LSFG4 -> "LSFG 4×"
            else -> "Off"
        }

        /** Whether Lossless reports itself ready. */
        fun lsfgReady(context: Context): Boolean = Lossless.state(context).ready
    }
}
