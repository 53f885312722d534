package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/**
 * One camera frame as the rendering loop consumes it.
 *
 * @property hands Hand positions relative to the eyes in the level frame
 *   (x right, y up, z back, m), indexed 0 left / 1 right; null where the hand
 *   wasn't placed.
 * @property faceYaw Heading in radians from the nose against the ears, or null
 *   when no facing can be trusted.
 * @property distance Camera-to-body depth in meters.
 * @property shoulderSpan Shoulder separation in image width, 0 unless both
 *   shoulders are visible.
 * @property seen True when both eyes and both shoulders are visible.
 */
class BodyFrame(
    val hands: Array<Vec3?>,
    val faceYaw: Float?,
    val distance: Float,
    val shoulderSpan: Float,
    val seen: Boolean,
    /** True where the hand was placed from a held depth instead of a fix. */
    val estimated: BooleanArray = BooleanArray(2),
    /** Distance to the nearest frame edge across visible elbows+wrists (1 = far inside). */
    val edgeRoom: Float = 1f,
    /**
     * Each fixed hand's 21 palm-centered level-frame joints (63 floats, x,y,z
     * stride 3). Parallels [hands].
     */
    val joints: Array<FloatArray?> = arrayOfNulls(2),
)
