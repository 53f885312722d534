package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Camera-frame conversions: the image axes a camera has after quarter turns,
 * an up-vector expressed in those axes, and where the phone lies.
 */
object CameraGeometry {
    /**
     * The unit image axis pair for a sensor [orientation] in degrees, turned
     * [turns] quarter turns, in camera coordinates.
     */
    fun axes(front: Boolean, orientation: Int, turns: Int): Pair<Vec3, Vec3> {
        val r = Math.toRadians(orientation.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        // The front camera mirrors the image, so the x components of both axes flip.
        var xAxis = if (front) Vec3(-c, -s, 0f) else Vec3(c, -s, 0f)
        var yAxis = if (front) Vec3(s, -c, 0f) else Vec3(-s, -c, 0f)
        // floorMod wraps negative turns: -1 becomes 3. Each turn sets xAxis to -yAxis and yAxis to
        // old xAxis.
        repeat(Math.floorMod(turns, 4)) {
            val nextXAxis = yAxis * -1f
            yAxis = xAxis
            xAxis = nextXAxis
        }
        return xAxis to yAxis
    }

    /** [up] expressed in the turned image axes and their cross product. */
    fun upInCamera(front: Boolean, orientation: Int, turns: Int, up: Vec3): Vec3 {
        val (cx, cy) = axes(front, orientation, turns)
        // The third axis completes the turned image pair; its sign follows from the cross order.
        val z = cx.cross(cy)
        val u = up.normalized()
        return Vec3(u.dot(cx), u.dot(cy), u.dot(z))
    }

    /**
     * Which quarter turn stands the camera up: the one whose second image axis
     * has the lowest dot with [up]. Ties go to fewer turns.
     */
    fun uprightTurns(front: Boolean, orientation: Int, up: Vec3): Int =
        (0..3).minBy { up.normalized().dot(axes(front, orientation, it).second) }

    /**
     * Pitch in degrees past which the phone points up or down; an up z past
     * [FLAT] counts as lying face up or face down.
     */
    private const val STEEP = 45.0
    private const val FLAT = 0.9f

    /** Where the phone lies, from its up-vector. */
    fun placement(front: Boolean, up: Vec3): Placement {
        val u = up.normalized()
        // An up that doesn't come out near unit length gives UNKNOWN rather than a guessed
        // placement.
        if (u.length() < 0.5f) return Placement.UNKNOWN
        if (u.z > FLAT) return Placement.FACE_UP
        if (u.z < -FLAT) return Placement.FACE_DOWN
        // Pitch sign flips between front and back cameras; the clamp keeps asin in domain against
        // rounding. Front with u.z = 0.8 gives about 53°, so POINTS_UP.
        val pitch = Math.toDegrees(asin((if (front) u.z else -u.z).toDouble().coerceIn(-1.0, 1.0)))
        return when {
            pitch > STEEP -> Placement.POINTS_UP
            pitch < -STEEP -> Placement.POINTS_DOWN
            else -> Placement.STANDING
        }
    }

    private fun Vec3.dot(o: Vec3) = x * o.x + y * o.y + z * o.z
}
