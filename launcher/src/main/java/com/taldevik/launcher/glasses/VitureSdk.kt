package com.taldevik.launcher.glasses

import android.util.Log
import java.nio.ByteBuffer

/** JNI bridge to the bundled VITURE driver library. */
object VitureSdk {
    const val GET_DISPLAY = 1
    const val SET_DISPLAY = 2
    /**
     * Shares the value 2 with SET_DISPLAY.
     */
    const val CARINA = 2
    const val GET_BRIGHTNESS = 3
    const val SET_BRIGHTNESS = 4
    const val GET_VOLUME = 5
    const val SET_VOLUME = 6
    const val SET_FILM = 7

    /**
     * Loaded once on first access; any load or probe failure, including a missing library, leaves
     * the driver marked unavailable for the process lifetime.
     */
    val available: Boolean by lazy {
        try {
            System.loadLibrary("taldevik_viture")
            nativeAvailable()
        } catch (error: Throwable) {
            Log.w("VitureSdk", "VITURE driver unavailable", error)
            false
        }
    }

    /** Returns null when the driver is unavailable. */
    fun marketName(pid: Int): String? = if (available) nativeMarketName(pid) else null

    external fun nativeAvailable(): Boolean

    /**
     * The returned token identifies the session passed to every token-taking call until
     * nativeClose.
     */
    external fun nativeOpen(
        pid: Int,
        fd: Int,
        cacheDirectory: String,
        spatial: Boolean = false,
    ): Long

    external fun nativeClose(token: Long)

    external fun nativeMarketName(pid: Int): String?

    external fun nativeFirmware(token: Long): String?

    external fun nativeSerialHash(token: Long): ByteArray?

    external fun nativeCommand(token: Long, command: Int, value: Int): Int

    /**
     * The event array is filled in by the driver as an out-parameter.
     */
    external fun nativeNextState(token: Long, event: IntArray): Int

    external fun nativeType(token: Long): Int

    /** Enables or disables the driver's spatial tracking. */
    external fun nativeTracking(token: Long, enabled: Boolean): Int

    /**
     * The pose and state arrays are filled by the driver as out-parameters.
     */
    external fun nativeSpatialPose(token: Long, pose: FloatArray, state: IntArray): Long

    /**
     * Fills [pose] with the head rotation (w, x, y, z). Returns its timestamp in ns, 0 when no new
     * pose is ready, or -2/-3 on a USB error.
     */
    external fun nativePose(token: Long, pose: FloatArray): Long

    /** Hands one stereo frame pair, its metadata and the head pose to the driver. */
    external fun nativeStereo(
        token: Long,
        left: ByteBuffer,
        right: ByteBuffer,
        metadata: DoubleArray,
        head: FloatArray,
        waitForPose: Boolean,
    ): Long

    external fun nativeCameraSynchronized(token: Long, sourceSeconds: Double): Boolean

    /** Starts or stops the driver's RGB capture at the given rate. */
    external fun nativeCapture(token: Long, enabled: Boolean, ratePermille: Int)

    /** Takes one RGB camera snapshot through the driver. */
    external fun nativeRgbSnapshot(
        vid: Int,
        pid: Int,
        fd: Int,
        metadata: LongArray,
        logFd: Int,
    ): ByteArray?

    external fun nativeSpatialDiagnostics(token: Long): DoubleArray?
}
