package com.taldevik.launcher.gpu

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Turning sensor orientations into rotation matrices, and reducing them to what head
 * tracking wants: an offset from wherever the user was looking when they recentred.
 *
 * Everything here is row-major 3x3 ([FloatArray] of length 9) unless noted.
 */
object HeadPose {
    /** Beyond this |Z.z| the device counts as lying flat. */
    private const val FLAT_SIN = 0.866f

    /**
     * Shared instance: callers must not write into it, since recenter returns it as a tilt.
     */
    val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /** Fixed axis remap applied to the glasses' orientation. */
    private val GLASSES_AXES = floatArrayOf(0f, 0f, -1f, -1f, 0f, 0f, 0f, 1f, 0f)

    /** Quaternion [x,y,z,w] as a rotation matrix. Normalises first. */
    fun fromQuaternion(x: Float, y: Float, z: Float, w: Float): FloatArray {
        // A near-zero quaternion is left unscaled rather than divided by almost nothing.
        val n = sqrt(x * x + y * y + z * z + w * w).takeIf { it > 1e-6f } ?: 1f
        val xn = x / n; val yn = y / n; val zn = z / n; val wn = w / n

        val xx = xn * xn; val yy = yn * yn; val zz = zn * zn
        val xy = xn * yn; val xz = xn * zn; val yz = yn * zn
        val xw = xn * wn; val yw = yn * wn; val zw = zn * wn

        // Standard unit-quaternion rotation matrix, row-major.
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy - zw), 2f * (xz + yw),
            2f * (xy + zw), 1f - 2f * (xx + zz), 2f * (yz - xw),
            2f * (xz - yw), 2f * (yz + xw), 1f - 2f * (xx + yy)
        )
    }

    /**
     * Rotation-vector sensor values as a quaternion [x,y,z,w]; w is derived from the unit
     * length when the sensor leaves it out.
     */
    fun quaternionFromRotationVector(v: FloatArray): FloatArray = floatArrayOf(
        v[0], v[1], v[2],
        if (v.size >= 4) v[3]
        else sqrt((1f - v[0] * v[0] - v[1] * v[1] - v[2] * v[2]).coerceAtLeast(0f))
    )

    /** Re-express a device-frame rotation through the display's rotation, in quarter turns. */
    fun toScreen(deviceToWorld: FloatArray, rotation: Int): FloatArray {
        // Only the low two bits count, so rotation 5 acts like 1 and -1 like 3.
        val screenToDevice = when (rotation and 3) {
            1 -> floatArrayOf(0f, 1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f)  // 90  deg
            2 -> floatArrayOf(-1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f) // 180 deg
            3 -> floatArrayOf(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)  // 270 deg
            else -> return multiply(deviceToWorld, IDENTITY)
        }
        // Right-multiplying applies the screen-to-device turn first, then the device pose.
        return multiply(deviceToWorld, screenToDevice)
    }

    /** What "recentre" stores: a heading-only frame, plus the tilt to strip. */
    class Reference(
        /** Display orientation -> a heading-only frame. */
        val basis: FloatArray,
        /** Cancels the tilt present at recentre time. */
        val tilt: FloatArray
    )

    /**
     * Capture a reference for the current pose, choosing the heading axis by how level the
     * device is when the user recentres.
     */
    fun recenter(screenToWorld: FloatArray, centerView: Boolean = false): Reference {
        // Keep the whole current orientation as the reference, tilt included.
        if (centerView) return Reference(screenToWorld.copyOf(), IDENTITY)
        /**
         * 0.866 is sin 60 deg: the screen normal within 30 deg of vertical counts as flat.
         */
        val flat = abs(-screenToWorld[8]) > FLAT_SIN

        // the heading direction, taken from the screen's frame
        val dx = if (flat) screenToWorld[1] else -screenToWorld[2]
        val dy = if (flat) screenToWorld[4] else -screenToWorld[5]
        /**
         * A projection shorter than 1e-4 has no reliable direction, and dividing by it would blow
         * up.
         */
        val norm = sqrt(dx * dx + dy * dy).takeIf { it > 1e-4f }
        val sx: Float
        val sy: Float
        if (norm != null) {
            sx = dx / norm
            sy = dy / norm
        } else {
            // No usable heading: fall back to a fixed one.
            sx = 0f
            sy = 1f
        }

        /**
         * Columns are the unit heading, the world vertical and their cross product, so the basis
         * is a pure rotation about the vertical.
         */
        val basis = floatArrayOf(sy, 0f, -sx, -sx, 0f, -sy, 0f, 1f, 0f)
        /**
         * Only the flat case keeps the recentre tilt; for an upright device the tilt stays in the
         * output.
         */
        val tilt = if (flat) multiply(transpose(screenToWorld), basis) else IDENTITY
        return Reference(basis, tilt)
    }

    /** The head's orientation relative to [ref]. */
    fun relative(ref: Reference, screenToWorld: FloatArray): FloatArray {
        // transpose(A) * B re-expresses B's axes in A's frame; composing both turns a world
        // rotation into the rotation relative to the recentre pose
        val leveled = multiply(transpose(ref.basis), screenToWorld)
        // With the flat tilt applied, the pose at recentre maps to the identity.
        return multiply(leveled, ref.tilt)
    }

    /** Row-major 3x3 product a*b: `a[row*3+col]`. */
    fun multiply(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(9)
        for (i in 0 until 9) {
            val row = i / 3; val col = i % 3
            // Row i/3 of a dotted with column i%3 of b.
            r[i] = a[row * 3] * b[col] + a[row * 3 + 1] * b[col + 3] + a[row * 3 + 2] * b[col + 6]
        }
        return r
    }

    /** Glasses quaternion [x,y,z,w] -> rotation matrix, remapped through [GLASSES_AXES]. */
    fun fromGlasses(x: Float, y: Float, z: Float, w: Float): FloatArray {
        // The fixed remap is applied after the quaternion, on the right.
        return multiply(fromQuaternion(x, y, z, w), GLASSES_AXES)
    }

    /**
     * For a rotation matrix this is also its inverse.
     */
    fun transpose(m: FloatArray) =
        floatArrayOf(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8])

    fun apply(m: FloatArray, v: FloatArray) = floatArrayOf(
        m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
        m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
        m[6] * v[0] + m[7] * v[1] + m[8] * v[2]
    )
}
