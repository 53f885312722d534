/*
 * Finds up to two hands in a camera frame by cropping around wrists from an already-computed body
 * pose and running MediaPipe hand landmarkers on those crops. For each hand, find first lets
 * follow re-crop around last frame's accepted hand for that hand's own VIDEO landmarker; if that
 * gives nothing acceptable, start runs the shared IMAGE landmarker on a crop near the body wrist.
 * Accepted results are checked against the body wrists and then stored in tracks and starts, which
 * the next call reads. Crop bitmaps, the matrix and this state are reused across calls, so frames
 * go in one at a time with increasing stamps, and close ends all use.
 */
package com.taldevik.launcher.handtracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.Landmark as WorldLandmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker

/**
 * MediaPipe Hand Landmarker for finding hands at the ends of the body's arms.
 * Two VIDEO-mode instances follow one known hand each; an IMAGE-mode instance
 * starts near body-derived wrist candidates. A fix is kept only if it agrees
 * with the body wrist.
 */
class HandModel private constructor(
    private val landmarkers: List<HandLandmarker>,
    private val starter: HandLandmarker,
) {
    /**
     * Centre and size, in frame pixels, of the last accepted hand; follow sizes and centres its
     * next crop from it.
     */
    private class Track(val x: Float, val y: Float, val size: Float)

    /**
     * One crop per hand, so each VIDEO landmarker only ever sees its own hand's stream.
     */
    private val crops = List(2) { Bitmap.createBitmap(CROP, CROP, Bitmap.Config.ARGB_8888) }
    private val startCrop = Bitmap.createBitmap(START_CROP, START_CROP, Bitmap.Config.ARGB_8888)
    private val tracks = arrayOfNulls<Track>(2)
    /**
     * Start attempts per hand since its last accepted result; the parity chooses the wide or
     * shifted crop, and a success resets it to 0.
     */
    private val starts = IntArray(2)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()

    /**
     * One full frame plus this frame's body [marks] already known. Returns one
     * fix per hand, or null where none was found, in [Intrinsics] pixels.
     */
    fun find(frame: Bitmap, marks: List<Landmark>, k: Intrinsics, stampMs: Long): Array<HandFix?> {
        // Slot 0 goes with body marks 15/17/19 and slot 1 with 16/18/20.
        val fixes = arrayOfNulls<HandFix>(2)
        // The loop reads marks up to index 20, so a shorter list returns two nulls and leaves
        // tracks as they were.
        if (marks.size <= 20) {
            return fixes
        }
        // Pixel distance between marks 11 and 12, the scale for crop sizes and distance limits;
        // e.g. a normalized x gap of 0.2 on a 640 px wide frame gives 128.
        val shoulders = Math.hypot(
            ((marks[11].x - marks[12].x) * k.width).toDouble(),
            ((marks[11].y - marks[12].y) * k.height).toDouble(),
        ).toFloat()
        for (hand in 0 until 2) {
            val wrist = marks[WRISTS[hand]]
            val wx = wrist.x * k.width
            val wy = wrist.y * k.height
            // follow runs only when the previous call accepted a hand in this slot.
            val followed = tracks[hand]?.let { follow(frame, it, hand, k, stampMs) }
            val hit = if (followed != null && belongs(followed, marks, hand, shoulders, k)) {
                followed
            } else {
                // Only this fallback detector decides the hand is gone, and
                // then tracking stops until it reappears.
                start(frame, marks, hand, wx, wy, shoulders, k)
                    ?.takeIf { belongs(it, marks, hand, shoulders, k) }
            }
            // Clearing the track sends the next frame straight to start.
            if (hit == null) {
                tracks[hand] = null
            } else {
                fixes[hand] = hit
                starts[hand] = 0
                // The stored size is floored at MIN_HAND shoulder widths; with shoulders 128 that
                // floor is 32, so a tiny extent still gives the next crop a usable side.
                tracks[hand] = Track(
                    hit.x,
                    hit.y,
                    maxOf(hit.extent, MIN_HAND * shoulders),
                )
            }
        }
        // When both fixes land on the same hand, keep only the one nearer
        // its own body wrist.
        val left = fixes[0]
        val right = fixes[1]
        if (left != null && right != null) {
            val apart = Math.hypot(
                (left.x - right.x).toDouble(),
                (left.y - right.y).toDouble(),
            ).toFloat()
            // Two results count as one hand when their centres are closer than half the larger
            // extent; extents 60 and 80 overlap under 40 px apart.
            if (apart < maxOf(left.extent, right.extent) * SAME_HAND) {
                // On a tie slot 1 is dropped.
                val dropRight = gap(left, marks, 0, k) <= gap(right, marks, 1, k)
                fixes[if (dropRight) 1 else 0] = null
                tracks[if (dropRight) 1 else 0] = null
            }
        }
        return fixes
    }

    fun close() {
        // runCatching lets every landmarker close even if one throws; the bitmaps are recycled
        // afterwards, so find must not run after this.
        landmarkers.forEach { runCatching { it.close() } }
        runCatching { starter.close() }
        crops.forEach { it.recycle() }
        startCrop.recycle()
    }

    private fun follow(
        frame: Bitmap,
        prev: Track,
        hand: Int,
        k: Intrinsics,
        stampMs: Long,
    ): HandFix? {
        // Crop side is 2.8 track sizes, at least 48 px; a track size of 50 gives a 140 px square
        // centred on the previous hand.
        val size = maxOf(prev.size * CROP_HANDS, MIN_CROP)
        val x0 = prev.x - size / 2
        val y0 = prev.y - size / 2
        draw(frame, crops[hand], x0, y0, size)
        val result = landmarkers[hand]
            .detectForVideo(BitmapImageBuilder(crops[hand]).build(), stampMs)
        // An empty result list returns null, which makes find try start.
        val image = result.landmarks().firstOrNull() ?: return null
        val world = result.worldLandmarks().firstOrNull() ?: return null
        return fixOf(image, world, x0, y0, size, k)
    }

    private fun start(
        frame: Bitmap,
        marks: List<Landmark>,
        hand: Int,
        wx: Float,
        wy: Float,
        shoulders: Float,
        k: Intrinsics,
    ): HandFix? {
        val wrist = marks[WRISTS[hand]]
        // Gives up when the wrist is barely visible, the shoulders span under one pixel, or the
        // wrist lies more than 5% outside the frame.
        if (wrist.visibility < MIN_VISIBILITY || shoulders < 1f ||
            wrist.x < -EDGE || wrist.x > 1f + EDGE || wrist.y < -EDGE || wrist.y > 1f + EDGE
        ) {
            return null
        }
        // Every second start uses a wide crop centred on the body wrist;
        // alternate starts probe a crop shifted toward the fingers.
        val wide = starts[hand]++ % 2 == 0
        // The midpoint of the pinky and index marks sets the direction from the wrist toward the
        // fingers.
        val mx = (marks[PINKIES[hand]].x + marks[INDEXES[hand]].x) / 2f * k.width
        val my = (marks[PINKIES[hand]].y + marks[INDEXES[hand]].y) / 2f * k.height
        val dx = mx - wx
        val dy = my - wy
        val span = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val offset = if (wide) 0f else TOWARD_FINGERS * shoulders
        // With no usable direction the crop stays on the wrist; otherwise, with shoulders 100, a
        // shifted crop moves 35 px along the unit vector.
        val px = if (span > 1e-3f) wx + dx / span * offset else wx
        val py = if (span > 1e-3f) wy + dy / span * offset else wy
        // With shoulders 100 a wide crop is 400 px and a shifted one 250 px, never below 48.
        val size = maxOf((if (wide) WIDE_SHOULDERS else START_SHOULDERS) * shoulders, MIN_CROP)
        val x0 = px - size / 2
        val y0 = py - size / 2
        draw(frame, startCrop, x0, y0, size)
        val result = starter.detect(BitmapImageBuilder(startCrop).build())
        // Pick the detected hand nearest this wrist.
        var best: HandFix? = null
        var bestGap = Float.MAX_VALUE
        // The starter may return two hands; the one whose first landmark lies nearest the body
        // wrist wins, and entries lacking world landmarks are skipped.
        result.landmarks().forEachIndexed { i, image ->
            val world = result.worldLandmarks().getOrNull(i) ?: return@forEachIndexed
            val fix = fixOf(image, world, x0, y0, size, k) ?: return@forEachIndexed
            val gap = Math.hypot(
                (fix.points[0] - wx).toDouble(),
                (fix.points[1] - wy).toDouble(),
            ).toFloat()
            if (gap < bestGap) {
                bestGap = gap
                best = fix
            }
        }
        return best
    }

    private fun draw(frame: Bitmap, crop: Bitmap, x0: Float, y0: Float, size: Float) {
        // Black fill keeps parts of the crop outside the frame from showing pixels of an earlier
        // crop.
        crop.eraseColor(Color.BLACK)
        // Translate then scale maps frame point (x0, y0) to the crop origin and x0 + size to the
        // crop's right edge; a 140 px region scales by about 1.83 into 256 px.
        matrix.setTranslate(-x0, -y0)
        matrix.postScale(crop.width / size, crop.height / size)
        Canvas(crop).drawBitmap(frame, matrix, paint)
    }

    /**
     * One hand from a crop: 21 landmark pixels (original-frame coordinates)
     * plus the world landmarks, handed to [BodyPose.handFix].
     */
    private fun fixOf(
        image: List<NormalizedLandmark>,
        world: List<WorldLandmark>,
        x0: Float,
        y0: Float,
        size: Float,
        k: Intrinsics,
    ): HandFix? {
        // Fewer than 21 landmarks in either list returns null.
        if (image.size < 21 || world.size < 21) {
            return null
        }
        val points = FloatArray(42)
        // Points are interleaved x, y per landmark; multiplying by size and adding x0 or y0 undoes
        // draw's mapping, which relies on every crop being square.
        for (i in 0 until 42) {
            val lm = image[i / 2]
            points[i] = if (i % 2 == 0) lm.x() * size + x0 else lm.y() * size + y0
        }
        return BodyPose.handFix(points, world.map { WorldPoint(it.x(), it.y(), it.z()) }, k)
    }

    /**
     * Does this hand detection belong to the wrist chain we asked about?
     */
    private fun belongs(
        fix: HandFix,
        marks: List<Landmark>,
        hand: Int,
        shoulders: Float,
        k: Intrinsics,
    ): Boolean {
        val wrist = marks[WRISTS[hand]]
        // Measured from the result's centre; with extent 60 and shoulders 100 the limit is 300 px.
        val toWrist = Math.hypot(
            (fix.x - wrist.x * k.width).toDouble(),
            (fix.y - wrist.y * k.height).toDouble(),
        ).toFloat()
        // The allowed reach is floored at a whole shoulder width.
        if (toWrist > maxOf(fix.extent, shoulders) * MAX_WRIST_GAP) {
            return false
        }
        val other = marks[WRISTS[1 - hand]]
        // When the other wrist is unusable there is nothing to compare, so the hand is accepted.
        if (other.visibility < MIN_VISIBILITY || other.x !in 0f..1f || other.y !in 0f..1f) {
            return true
        }
        // If the other wrist is closer, it may be the wrong arm.
        val fromOther = Math.hypot(
            (fix.points[0] - other.x * k.width).toDouble(),
            (fix.points[1] - other.y * k.height).toDouble(),
        ).toFloat()
        val fromOwn = Math.hypot(
            (fix.points[0] - wrist.x * k.width).toDouble(),
            (fix.points[1] - wrist.y * k.height).toDouble(),
        ).toFloat()
        // Uses the first landmark rather than the centre; equal distances keep the hand.
        return fromOther >= fromOwn
    }

    /** Distance from a fix to a body wrist, in pixels. */
    private fun gap(fix: HandFix, marks: List<Landmark>, hand: Int, k: Intrinsics): Float =
        Math.hypot(
            (fix.x - marks[WRISTS[hand]].x * k.width).toDouble(),
            (fix.y - marks[WRISTS[hand]].y * k.height).toDouble(),
        ).toFloat()

    companion object {
        private const val MIN_VISIBILITY = 0.5f
        private const val EDGE = 0.05f
        private const val CROP_HANDS = 2.8f
        private const val START_SHOULDERS = 2.5f
        private const val WIDE_SHOULDERS = 4.0f
        private const val TOWARD_FINGERS = 0.35f
        private const val MIN_CROP = 48f
        private const val MIN_HAND = 0.25f
        private const val SAME_HAND = 0.5f
        // Farthest a fix may sit from its own body wrist, in hand extents or
        // shoulder widths, whichever is larger.
        private const val MAX_WRIST_GAP = 3.0f
        // Pixel sides of the follow and start crop bitmaps.
        private const val CROP = 256
        private const val START_CROP = 384
        // One threshold serves detection, presence and tracking confidence.
        private const val MIN_CONFIDENCE = 0.4f
        private val WRISTS = intArrayOf(15, 16)
        private val PINKIES = intArrayOf(17, 18)
        private val INDEXES = intArrayOf(19, 20)

        fun open(context: Context): HandModel {
            // check throws IllegalStateException when the native pack is not loaded.
            check(TrackingPack.loadNative(context)) { "hand tracking download is not installed" }
            // One single-hand VIDEO landmarker per slot, plus one IMAGE landmarker allowing two
            // hands for starts.
            val trackers = List(2) { openLandmarker(context, RunningMode.VIDEO, 1) }
            val starter = openLandmarker(context, RunningMode.IMAGE, numHands = 2)
            return HandModel(trackers, starter)
        }

        private fun openLandmarker(
            context: Context,
            mode: RunningMode,
            numHands: Int,
        ): HandLandmarker {
            // Each landmarker loads its own model buffer and runs on the CPU delegate.
            val model = TrackingPack.model(context, TrackingPack.HAND)
            return HandLandmarker.createFromOptions(
                context,
                HandLandmarker.HandLandmarkerOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder()
                            .setModelAssetBuffer(model)
                            .setDelegate(Delegate.CPU)
                            .build(),
                    )
                    .setRunningMode(mode)
                    .setNumHands(numHands)
                    .setMinHandDetectionConfidence(MIN_CONFIDENCE)
                    .setMinHandPresenceConfidence(MIN_CONFIDENCE)
                    .setMinTrackingConfidence(MIN_CONFIDENCE)
                    .build(),
            )
        }
    }
}
