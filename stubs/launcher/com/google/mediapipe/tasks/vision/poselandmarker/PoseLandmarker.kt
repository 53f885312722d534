// Stand-in for MediaPipe Tasks Vision's pose landmarker (not served by any registry here; its
// native inference library is not available either). It accepts the calls the launcher makes and
// finds no body in any image: it never invents landmarks.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val worldLandmarks: List<List<Landmark>>,
) {
    fun landmarks() = landmarks
    fun worldLandmarks() = worldLandmarks
}

class PoseLandmarker private constructor(val options: PoseLandmarkerOptions) : AutoCloseable {
    @Volatile private var closed = false

    /**
     * The timestamp is ignored here, while MediaPipe rejects video frames whose timestamps do not
     * increase.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): PoseLandmarkerResult {
        check(!closed) { "landmarker is closed" }
        check(options.runningMode == RunningMode.VIDEO) { "not in video mode" }
        return PoseLandmarkerResult(emptyList(), emptyList())
    }

    override fun close() { closed = true }

    class PoseLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var mode = RunningMode.IMAGE
            fun setBaseOptions(value: BaseOptions) = apply { base = value }
            fun setRunningMode(value: RunningMode) = apply { mode = value }
            /**
             * The pose count and the thresholds below are dropped here, while MediaPipe's builder
             * keeps them in the options.
             */
            fun setNumPoses(value: Int) = this
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = PoseLandmarkerOptions(base, mode)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
    }
}
