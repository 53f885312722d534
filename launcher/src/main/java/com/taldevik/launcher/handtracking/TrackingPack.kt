package com.taldevik.launcher.handtracking

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.AddonPack
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * Hand tracking's MediaPipe models and the native libraries MediaPipe loads.
 *
 * Holding and installing the bundle is [AddonPack]'s. This object keeps only what is
 * tracking's own: the file names, and the loading of the native libraries.
 */
object TrackingPack {
	const val HAND = "hand_landmarker.task"
	const val HAND_LITE = "hand_landmarker_lite.task"

	const val POSE = "pose_landmarker_lite.task"
	private const val OPENCV = "libopencv_java4.so"
	private const val MEDIAPIPE = "libmediapipe_tasks_jni.so"

	private const val TAG = "TrackingPack"

	private val pack = AddonPack.TRACKING

	val state: StateFlow<AddonPack.State> get() = pack.state
	val size: Long get() = pack.size

	fun installed(context: Context) = pack.installed(context)
	fun refresh(context: Context) = pack.refresh(context)

	/** Has the pack make sure the bundle is present, handing it to [HandTracking.load]. */
	fun ensure(context: Context) = pack.ensure(context) { HandTracking.load(it) }

	fun file(context: Context, name: String) = pack.file(context, name)

	/**
	 * The file is mapped read-only, and the mapping stays valid after the stream is closed, so the
	 * buffer outlives the use block.
	 */
	fun model(context: Context, name: String): ByteBuffer =
		FileInputStream(file(context, name)).use { input ->
			input.channel.map(FileChannel.MapMode.READ_ONLY, 0, input.channel.size())
		}

	private val lock = Any()

	/** Set once the native libraries have loaded in this process. */
	@Volatile private var nativeLoaded = false

	/**
	 * Loads the two native libraries MediaPipe needs, OpenCV first and MediaPipe second, once
	 * per process. Returns false when the bundle is not installed or loading fails.
	 */
	fun loadNative(context: Context): Boolean {
		// The unlocked check lets later callers skip the lock, and the check repeated inside the
		// lock stops two threads from both loading.
		if (nativeLoaded) return true
		synchronized(lock) {
			if (nativeLoaded) return true
			if (!installed(context)) return false
			return runCatching {
				// OpenCV must load before MediaPipe because the MediaPipe library links against
				// it.
				System.load(file(context, OPENCV).absolutePath)
				System.load(file(context, MEDIAPIPE).absolutePath)
				// The flag is set only after both loads succeed, so a failure leaves it false and
				// a later call tries again.
				nativeLoaded = true
				true
			}.onFailure { Log.e(TAG, "native libraries failed to load", it) }.getOrDefault(false)
		}
	}

	/**
	 * Waits for the bundle through the pack, then loads its native libraries. Returns false
	 * when either step fails and tracking must not proceed.
	 */
	fun awaitNative(context: Context, running: () -> Boolean, onState: (AddonPack.State) -> Unit): Boolean =
		pack.await(context, running, onState) && loadNative(context)
}
