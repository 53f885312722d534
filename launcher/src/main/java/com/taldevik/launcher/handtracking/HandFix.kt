package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/**
 * One tracked hand in one frame: the [palm] position, the image-plane [x]/[y] and
 * [extent], the flat 63-float joint block in [points], and the per-landmark [world]
 * points.
 */
class HandFix(
    val palm: Vec3,
    val x: Float,
    val y: Float,
    val extent: Float,
    val points: FloatArray,
    /** The hand's landmarks as world points; empty by default. */
    val world: List<WorldPoint> = emptyList(),
)
