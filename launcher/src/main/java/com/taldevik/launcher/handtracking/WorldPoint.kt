package com.taldevik.launcher.handtracking

/**
 * A landmark in metric model space (m): MediaPipe's world landmarks, x right, y down, z away
 * from the camera, centred on the body's hips or the hand.
 */
class WorldPoint(val x: Float, val y: Float, val z: Float)
