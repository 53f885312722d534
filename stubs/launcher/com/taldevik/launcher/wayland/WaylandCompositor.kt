package com.taldevik.launcher.wayland

import android.hardware.HardwareBuffer
import java.nio.ByteBuffer

/**
 * Stand-in for the app's native Wayland compositor (a JNI renderer library that is not built
 * here). Nothing is composited: each call keeps the last value it was given, so the launcher's
 * code runs and a test can read back what it handed over.
 */
object WaylandCompositor {
    interface GameListener {
        fun onGameFrame()
        fun onGameSurface(window: String?, gpuName: String?)
    }

    @Volatile var spatialFile: String? = null; private set
    @Volatile var lastSpatialRecord: ByteArray? = null; private set
    @Volatile var cardboardEnabled = false; private set
    @Volatile var cardboardPose: FloatArray? = null; private set
    @Volatile var cardboardPoseValid = false; private set
    @Volatile var streaming = false; private set
    private val listeners = LinkedHashSet<GameListener>()

    /** Sets the file the spatial record is shared through; true when the compositor took it. */
    fun nativeSetSpatialFile(path: String): Boolean {
        spatialFile = path
        return true
    }

    /** Hands over one spatial record (position to limit). */
    fun nativePublishSpatial(buffer: ByteBuffer) {
        val copy = ByteArray(buffer.remaining())
        buffer.duplicate().get(copy)
        lastSpatialRecord = copy
    }

    fun nativeSetCardboard(
        enabled: Boolean, source: Int, ipdM: Float, distanceM: Float, widthM: Float,
        k1: Float, k2: Float, fovDeg: Float, lensInset: Float, chroma: Float, mono: Boolean,
        displayHz: Float,
    ) { cardboardEnabled = enabled }

    fun nativeSetCardboardPose(rotation: FloatArray, valid: Boolean) {
        cardboardPose = rotation.copyOf()
        cardboardPoseValid = valid
    }

    fun nativeSetCardboardSpatialPose(rotation: FloatArray, position: FloatArray, valid: Boolean) {
        cardboardPose = rotation.copyOf()
        cardboardPoseValid = valid
    }

    fun nativeLog(tag: String, message: String) = Unit

    fun setGameListener(listener: GameListener) { synchronized(listeners) { listeners.add(listener) } }
    fun clearGameListener(listener: GameListener) { synchronized(listeners) { listeners.remove(listener) } }

    /** No frame generation runs. */
    fun nativeFrameGenStats(): FloatArray? = null
    fun nativeFrameGenProblem(): Int = -1
    fun nativeSetFrameGenArmed(armed: Boolean, multiplier: Int, targetFps: Int) = Unit

    /** No game presents frames. */
    fun gameFrameCount(): Long = 0L

    fun nativeSetScaleMode(mode: Int, align: Int) = Unit
    fun nativeResizeOutput(width: Int, height: Int) = Unit
    fun nativeStreamMode(on: Boolean) { streaming = on }
    fun nativeStreamFrame(buffer: HardwareBuffer) = Unit
    fun nativeSetZeroCopy(on: Boolean) = Unit
    fun nativeVsync(frameTimeNanos: Long) = Unit

    /** Seat input handed to the compositor, oldest first ("key 30 true", "button 272 true", "move 10 20", …). */
    val input = java.util.concurrent.CopyOnWriteArrayList<String>()
    fun nativeKey(code: Int, down: Boolean) { input += "key $code $down" }
    fun nativePointerButton(code: Int, down: Boolean) { input += "button $code $down" }
    fun nativePointerMotion(x: Float, y: Float) { input += "move ${x.toInt()} ${y.toInt()}" }
    fun nativePointerMotionBy(dx: Float, dy: Float, relative: Boolean) { input += "moveBy ${dx.toInt()} ${dy.toInt()} $relative" }
    fun nativePointerAxis(direction: Int) { input += "wheel $direction" }

    /** There is no render thread to wait for, so the surface is always free at once. */
    fun nativeWaitSurface(timeoutMs: Long): Boolean = true
}
