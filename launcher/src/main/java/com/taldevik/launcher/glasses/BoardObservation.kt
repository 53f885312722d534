/*
 * Holds one board capture: objects, left and right OpenCV matrices, plus head pose.
 */
package com.taldevik.launcher.glasses

import org.opencv.core.Mat

data class BoardObservation(
    val objects: Mat,
    val left: Mat,
    val right: Mat,
    val head: SpatialPose,
)
