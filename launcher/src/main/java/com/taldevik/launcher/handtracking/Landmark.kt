package com.taldevik.launcher.handtracking

/**
 * One joint: x/y in the camera frame and its visibility.
 */
class Landmark(val x: Float, val y: Float, val visibility: Float)
