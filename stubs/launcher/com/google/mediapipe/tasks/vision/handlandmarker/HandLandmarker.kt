// Stand-in for MediaPipe Tasks Vision's hand landmarker (not served by any registry here; its
// native inference library is not available either). It accepts the calls the launcher makes and
// finds no hands in any image: it never invents landmarks.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val worldLandmarks: List<List<Landmark>>,
    private val handedness: List<List<Category>>,
) {
    fun landmarks() = landmarks
    fun worldLandmarks() = worldLandmarks
    fun handedness() = handedness
}

class HandLandmarker private constructor(val options: HandLandmarkerOptions) : AutoCloseable {
    @Volatile private var closed = false

    /**
     * This runs in any running mode, while MediaPipe's detect() throws unless the landmarker was
     * built in image mode.
     */
    fun detect(image: MPImage): HandLandmarkerResult = nothing()

    /**
     * The timestamp is ignored here, while MediaPipe rejects video frames whose timestamps do not
     * increase.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): HandLandmarkerResult {
        check(options.runningMode == RunningMode.VIDEO) { "not in video mode" }
        return nothing()
    }

    private fun nothing(): HandLandmarkerResult {
        check(!closed) { "landmarker is closed" }
        return HandLandmarkerResult(emptyList(), emptyList(), emptyList())
    }

    override fun close() { closed = true }

    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numHands: Int,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var mode = RunningMode.IMAGE
            private var hands = 1
            fun setBaseOptions(value: BaseOptions) = apply { base = value }
            fun setRunningMode(value: RunningMode) = apply { mode = value }
            fun setNumHands(value: Int) = apply { hands = value }
            /**
             * The confidence thresholds are dropped here, while MediaPipe's builder keeps them in
             * the options.
             */
            fun setMinHandDetectionConfidence(value: Float) = this
            fun setMinHandPresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = HandLandmarkerOptions(base, mode, hands)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}
