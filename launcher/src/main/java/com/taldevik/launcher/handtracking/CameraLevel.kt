package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/**
 * A per-frame rotation from camera space into a person-local frame: z =
 * horizontal back toward the camera, y = up, x = right (up × back).
 * Rotation only, built from the up-vector alone.
 */
class CameraLevel(up: Vec3) {
    /** Unit up re-expressed in camera coordinates. */
    val up: Vec3
    /** Horizontal back toward the camera, in camera coordinates: camera -z, flattened, unit. */
    val back: Vec3
    /** Right, in camera coordinates: up × back. */
    val right: Vec3

    /**
     * True when up is a real direction and leaves enough horizontal component
     * to define back.
     */
    val valid: Boolean

    init {
        this.up = up.normalized()
        val fwd = Vec3(0f, 0f, 1f)
        // Camera +z with its up component removed; its length is the sine of the angle between up
        // and z.
        val horN = fwd - this.up * fwd.dot(this.up)
        // Both guards together reject a degenerate up-vector.
        valid = this.up.length() > 0.5f && horN.length() > MIN_HORIZONTAL
        // Flipped so back points along camera -z.
        back = (horN * -1f).normalized() // camera -z, flattened, unit
        // Unit because up and back are orthogonal unit vectors.
        right = this.up.cross(back) // unit by construction
    }

    /** Camera-frame vector expressed in the person-local frame (x right, y up, z back). */
    fun level(v: Vec3): Vec3 =
        Vec3(v.dot(right), v.dot(up), v.dot(back))

    private fun Vec3.dot(o: Vec3) = x * o.x + y * o.y + z * o.z

    companion object {
        /**
         * Below this much horizontal (back) projection the heading axis is
         * numerically meaningless — the level frame would rotate garbage.
         */
        private const val MIN_HORIZONTAL = 0.25f
    }
}
