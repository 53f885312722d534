package com.taldevik.launcher.handtracking

/**
 * The camera's intrinsics mapped onto a concrete image: focal lengths, the
 * principal point, and the image size.
 */
class Intrinsics(val fx: Float, val fy: Float, val cx: Float, val cy: Float,
                 val width: Int, val height: Int)
