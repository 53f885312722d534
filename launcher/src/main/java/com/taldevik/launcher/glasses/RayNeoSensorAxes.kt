/*
 * Applies a fixed per-board remap, then a rotation by the mounting tilt, to every vector the
 * orientation filter reads. The tilt's cosine and sine are computed once, at construction.
 */
package com.taldevik.launcher.glasses

import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps a vector from the IMU's own axes into the glasses frame used for calibration: x right,
 * y up, z back, so a pair lying upside down on its top bar reads gravity's reaction along −y.
 *
 * The standard board's axes already are that frame. The GT Max board is turned a quarter about z
 * (its x points down, its y right). The result is then turned by [rotationXDeg] about x, the tilt
 * of the board in the temple.
 */
class RayNeoSensorAxes(rotationXDeg: Float, private val maxAxes: Boolean) {
    private val cosX = cos(Math.toRadians(rotationXDeg.toDouble())).toFloat()
    private val sinX = sin(Math.toRadians(rotationXDeg.toDouble())).toFloat()

    fun map(v: Vec3): Vec3 {
        // The GT Max remap turns board (x, y, z) into (y, −x, z), so (1, 0, 0) becomes (0, −1, 0).
        val board = if (maxAxes) Vec3(v.y, -v.x, v.z) else v
        return Vec3(
            board.x,
            board.y * cosX - board.z * sinX,
            board.y * sinX + board.z * cosX,
        )
    }
}
