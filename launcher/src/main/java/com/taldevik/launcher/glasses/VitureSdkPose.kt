package com.taldevik.launcher.glasses

import kotlin.math.sqrt

/** Pure pose conversions for the official SDK. */
internal object VitureSdkPose {
    /** Carina and the Pro 2 family report poses in OpenGL axes. */
    fun usesOpenGlAxes(carina: Boolean, family: VitureProtocol.Family?): Boolean =
        carina || family == VitureProtocol.Family.PRO2

    /**
     * Converts an SDK quaternion (w, x, y, z) to the launcher's axes as a
     * normalized (x, y, z, w); returns null unless it is finite and roughly
     * unit length.
     */
    fun toGlasses(wxyz: FloatArray, openGlAxes: Boolean): FloatArray? {
        // Anything other than four finite components is rejected before normalizing.
        if (wxyz.size != 4 || wxyz.any { it.isNaN() || it.isInfinite() }) return null
        val norm = sqrt(wxyz.sumOf { it.toDouble() * it.toDouble() }.toFloat())
        // Near-zero or far-off norms are rejected, so dividing by norm never amplifies noise; for
        // example, norm 2.0 returns null.
        if (!norm.isFinite() || norm !in 0.5f..1.5f) return null
        return if (openGlAxes) {
            // Remap from OpenGL axes to the launcher's axes.
            floatArrayOf(-wxyz[3], -wxyz[1], wxyz[2], wxyz[0])
        } else {
            floatArrayOf(wxyz[1], wxyz[2], wxyz[3], wxyz[0])
        }.map { it / norm }.toFloatArray()
    }
}
