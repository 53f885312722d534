/*
 * Turns two views of one hand into a trigger amount and a grip flag. Each View rejects implausible
 * palms and measures distances in palm widths. The trigger comes from the gap between landmarks 4
 * and 8. The grip comes from how bent the chains at 9, 13 and 17 are, counted only where both
 * views agree.
 */
package com.taldevik.launcher.glasses

import kotlin.math.abs

/** Estimates trigger and grip gestures from a stereo pair of 21-point hand landmark sets. */
object StereoFingerGestures {
    data class Result(
        val trigger: Float = 0f,
        val triggerValid: Boolean = false,
        val grip: Boolean = false,
        val gripValid: Boolean = false,
    )

    fun estimate(
        left: List<SpatialVector>?,
        right: List<SpatialVector>?,
        gripping: Boolean,
    ): Result {
        /**
         * If either view fails the palm checks, the result is zero and invalid throughout.
         */
        val first = View.create(left) ?: return Result()
        val second = View.create(right) ?: return Result()
        val thumb = first.pinch(); val otherThumb = second.pinch()
        /**
         * The trigger is valid only when both views agree within 0.30, and then the smaller value
         * is used.
         */
        val triggerValid = thumb != null && otherThumb != null && abs(thumb - otherThumb) <= 0.30f
        val curls = listOf(9, 13, 17).map { base ->
            val a = first.curl(base); val b = second.curl(base)
            // A chain counts only when both views measure it and differ by at most 0.45. The
            // smaller score is kept.
            if (a == null || b == null || abs(a - b) > 0.45f) null else minOf(a, b)
        }
        val gripValid = curls.all { it != null }
        /**
         * Thresholds drop while already gripping. With scores 0.5, 0.45 and 0.2, an existing grip
         * holds because two chains reach 0.40. A new grip needs all three at 0.65 or more.
         */
        val bent = curls.count { it != null && it >= if (gripping) 0.40f else 0.65f }
        return Result(
            if (triggerValid) minOf(thumb!!, otherThumb!!) else 0f,
            triggerValid,
            gripValid && bent >= if (gripping) 2 else 3,
            gripValid,
        )
    }

    private class View(val points: List<SpatialVector>, val width: Float) {
        // Only image-plane coordinates are used; z is discarded.
        private fun point(index: Int) = points[index].takeIf(SpatialVector::finite)?.copy(z = 0f)
        fun pinch(): Float? {
            val tip = point(4) ?: return null; val indexTip = point(8) ?: return null; val wrist = point(0) ?: return null
            if (tip.minus(wrist).length() > width * 3.5f || indexTip.minus(wrist).length() > width * 3.5f) return null
            val distance = tip.minus(indexTip).length()
            // A gap of 0.2 palm widths gives 1, 0.375 gives 0.5, and 0.55 or more gives 0.
            return ((0.55f - distance / width) / 0.35f).coerceIn(0f, 1f)
        }

        fun curl(base: Int): Float? {
            val knuckle = point(0) ?: return null
            // Here return null leaves curl itself, because map is inline.
            val joints = (base..base + 3).map { point(it) ?: return null }
            val segments = joints.zipWithNext { a, b -> b.minus(a).length() }
            if (segments.any { it < width * 0.005f }) return null
            val length = segments.sum(); val span = joints[0].minus(knuckle).length()
            if (!(length <= width * 3f && length >= width * 0.15f) || span < width * 0.20f) return null
            // drawn compares how far the last joint is from landmark 0 with how far the first
            // joint is.
            val drawn = joints[3].minus(knuckle).length() / span
            // A straight chain has a chord equal to its path, giving 0.
            val folded = 1f - joints[3].minus(joints[0]).length() / length
            // For example, drawn 1.15 scores 1 and folded 0.175 scores 0.5, so the result is 0.5.
            return minOf(((1.70f - drawn) / 0.55f).coerceIn(0f, 1f), (folded / 0.35f).coerceIn(0f, 1f))
        }

        companion object {
            fun create(points: List<SpatialVector>?): View? {
                if (points == null || points.size != 21 || listOf(0, 5, 9, 13, 17).any { !points[it].finite() }) return null
                fun xy(i: Int) = SpatialVector(points[i].x, points[i].y, 0f)
                val across = xy(5).minus(xy(17)); val lengthAxis = xy(9).minus(xy(0))
                val palmWidth = across.length(); val palmLength = lengthAxis.length()
                if (!palmWidth.isFinite() || !palmLength.isFinite() || palmWidth < .001f || palmLength < .001f) return null
                val ratio = palmWidth / palmLength
                // The z of the cross product over both lengths is the sine of the angle between
                // the axes. Near-parallel axes below 0.15 are rejected.
                if (ratio !in .25f..3f || abs(across.cross(lengthAxis).z) / (palmLength * palmWidth) < .15f) return null
                return View(points, palmWidth)
            }
        }
    }
}
