/*
 * Tracks points through a stream of left and right image pairs with pyramidal Lucas-Kanade optical
 * flow, keeping two independent slots. Each frame, begin advances every seeded slot from the
 * stored images to the new ones, points and seed read or replace slots, and end stores the new
 * images as the reference for the next begin. A slot is dropped when JoyConFlowGate.fresh rejects
 * it, when an image size changes, or when OpenCV throws. A single point that fails its check
 * becomes NaN instead of being removed, so each index still matches its seed.
 */
package com.taldevik.launcher.glasses

import android.util.Log

import org.opencv.core.CvException
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.video.Video

internal class StereoJoyConFlow : AutoCloseable {
    data class Points(val left: List<Point>, val right: List<Point>, val seedNs: Long)

    private var previousTime = 0L
    private val previousLeft = Mat()
    private val previousRight = Mat()
    /**
     * Two slots indexed by side, so a side other than 0 or 1 throws in points and seed.
     */
    private val tracks = arrayOfNulls<Points>(2)

    fun reset() {
        previousTime = 0L
        tracks.fill(null)
        previousLeft.release()
        previousRight.release()
    }

    fun begin(left: Mat, right: Mat, time: Long) {
        for (side in tracks.indices) {
            // Unseeded slots stay null and are skipped.
            val previous = tracks[side] ?: continue
            tracks[side] =
                if (
                    JoyConFlowGate.fresh(previous.seedNs, previousTime, time) &&
                        previousLeft.size() == left.size() &&
                        previousRight.size() == right.size()
                ) {
                    // Flow runs only when both stored images match the new sizes, since the stored
                    // images are the flow's previous frames.
                    try {
                        Points(
                            left = follow(previousLeft, left, previous.left),
                            right = follow(previousRight, right, previous.right),
                            seedNs = previous.seedNs,
                        )
                    } catch (discard: CvException) {
                        Log.w("StereoJoyConFlow", "Discarding failed optical flow", discard)
                        null
                    }
                } else {
                    null
                }
        }
    }

    fun points(side: Int): Points? = tracks[side]

    fun seed(side: Int, left: Point, right: Point, time: Long) {
        // Copies the points so that later changes to the caller's mutable OpenCV Points cannot
        // move the track; seedNs stays at this time through every follow, so freshness is measured
        // from the seed.
        tracks[side] = Points(listOf(Point(left.x, left.y)), listOf(Point(right.x, right.y)), time)
    }

    /**
     * Copies the images, so the caller may release or reuse its Mats after this call.
     */
    fun end(left: Mat, right: Mat, time: Long) {
        left.copyTo(previousLeft)
        right.copyTo(previousRight)
        previousTime = time
    }

    override fun close() = reset()

    private fun follow(previous: Mat, current: Mat, points: List<Point>): List<Point> {
        // Points already lost as NaN are kept out of OpenCV and stay missing in the result.
        val validSources = points.indices.filter { points[it].x.isFinite() && points[it].y.isFinite() }
        val result = MutableList(points.size) { missing() }
        if (validSources.isEmpty()) return result

        val input = MatOfPoint2f(*Array(validSources.size) { points[validSources[it]] })
        val forward = MatOfPoint2f()
        val reverse = MatOfPoint2f()
        val forwardStatus = MatOfByte()
        val reverseStatus = MatOfByte()
        val forwardError = MatOfFloat()
        val reverseError = MatOfFloat()
        try {
            Video.calcOpticalFlowPyrLK(previous, current, input, forward, forwardStatus, forwardError)
            // Tracks the forward results back into the previous image, so each point can be
            // checked against its source.
            Video.calcOpticalFlowPyrLK(current, previous, forward, reverse, reverseStatus, reverseError)

            val forwardRows = forward.toArray()
            val reverseRows = reverse.toArray()
            val forwardTracked = forwardStatus.toArray()
            val reverseTracked = reverseStatus.toArray()
            val errors = forwardError.toArray()
            // validIndex indexes the OpenCV rows and sourceIndex indexes the result; for points
            // [A, NaN, B], validSources is [0, 2], so rows 0 and 1 fill result slots 0 and 2.
            validSources.forEachIndexed { validIndex, sourceIndex ->
                val tracked = forwardRows[validIndex]
                val scaledBack = reverseRows[validIndex]
                val source = points[sourceIndex]
                if (
                    JoyConFlowGate.point(
                        x = tracked.x,
                        y = tracked.y,
                        reverseX = scaledBack.x,
                        reverseY = scaledBack.y,
                        sourceX = source.x,
                        sourceY = source.y,
                        error = errors[validIndex],
                        forwardTracked = forwardTracked[validIndex].toInt() != 0,
                        reverseTracked = reverseTracked[validIndex].toInt() != 0,
                        width = current.cols(),
                        height = current.rows(),
                    )
                ) {
                    result[sourceIndex] = tracked
                }
            }
            return result
        } finally {
            // Releases the native buffers even when flow throws.
            listOf(input, forward, reverse, forwardStatus, reverseStatus, forwardError, reverseError)
                .forEach { it.release() }
        }
    }

    private fun missing(): Point = Point(Double.NaN, Double.NaN)
}
