// Stand-in for MediaPipe Tasks result containers (not served by any registry here): called
// members only.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

/** A landmark in image coordinates normalized to 0..1. */
class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val z: Float,
    private val visibility: Float? = null,
) {
    fun x() = x
    fun y() = y
    fun z() = z
    fun visibility(): Optional<Float> = Optional.ofNullable(visibility)
}

/** A landmark in metric world coordinates. */
class Landmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z
}

/** One classification, such as a hand's handedness. */
class Category(private val score: Float, private val categoryName: String) {
    fun score() = score
    fun categoryName() = categoryName
}
