package com.taldevik.launcher.handtracking

/**
 * One lens, reduced to what projection needs: focal pixels plus a recipe for
 * turning those into [Intrinsics] for the size of the image that came out.
 */
class TrackingCamera(
    val id: String,
    val front: Boolean,

    /** The sensor orientation. */
    val orientation: Int,

    /** Focal length in active-array pixels. */
    val focalPixels: Float,
    val activeWidth: Int,
    val activeHeight: Int,

    /** Smallest zoom offered. */
    val minZoom: Float,

    val realtime: Boolean,

    /** The advertised frame-rate range, when the camera offers one. */
    val fps: Pair<Int, Int>? = null,
) {
    /** Full horizontal FOV. */
    val fovDegrees: Float get() =
        Math.toDegrees(2.0 * Math.atan(activeWidth / 2.0 / focalPixels)).toFloat()

    /**
     * The zoom that narrows the horizontal FOV to 100°, kept between
     * [minZoom] and 1.
     */
    fun zoom(): Float {
        // With no zoom below 1 there is nothing to widen.
        if (minZoom >= 1f) return 1f
        // The 50° is half of MAX_FOV. At 80° FOV: tan 40° / tan 50° ≈ 0.84 / 1.19 ≈ 0.70, used if
        // minZoom allows. At 120° the ratio is ≈1.45 and is clamped to 1.
        val ratio = Math.tan(Math.toRadians(fovDegrees / 2.0)) /
            Math.tan(Math.toRadians(50.0))
        return minOf(1f, maxOf(minZoom, ratio.toFloat()))
    }

    /**
     * The intrinsics a crop actually produces, on an output of [bufferWidth] ×
     * [bufferHeight] rotated by [turns], with [zoom] already applied.
     */
    fun intrinsics(bufferWidth: Int, bufferHeight: Int, zoom: Float,
                   turns: Int): Intrinsics {
        val scale = bufferWidth.toFloat() / bufferHeight
        // Active-array width covered by the buffer's aspect. For a 4000×3000 array and a 1280×720
        // buffer, 3000 × 1.78 ≈ 5333, so 4000 is used, then divided by zoom.
        val cropHeight = minOf(activeWidth.toFloat(), activeHeight * scale) / zoom
        // Example: zoom 1 gives fx = focalPixels × 1280 / 4000.
        val fx = focalPixels * bufferWidth.toFloat() / cropHeight
        // Odd quarter turns swap width and height.
        val quarter = (turns and 1) == 1
        val width = if (quarter) bufferHeight else bufferWidth
        val height = if (quarter) bufferWidth else bufferHeight
        // fy reuses fx, so pixels are taken as square; the principal point is the image centre.
        return Intrinsics(fx, fx, width / 2f, height / 2f, width, height)
    }

    companion object {
        const val MAX_FOV = 100.0
    }
}
