/*
 * Finds the camera translation that puts a rigid set of metric points at their observed pixels,
 * with rotation taken as already aligned to the camera. Pixels are first turned into normalized
 * image coordinates. Then a weighted 3×3 least-squares system is solved a fixed number of times.
 * Each pass weights points by 1/depth² from the previous pass's translation. The system is solved
 * by Cramer's rule, and any failed pass makes the whole result null.
 */
package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/** Translation-only perspective-n-point for rigid sets of world points. */
object Pnp {
    /**
     * The first pass has no translation yet, so every weight is 1. The later passes refine the
     * weights with the depths just solved, so three passes give two reweightings.
     */
    private const val ITERATIONS = 3

    /**
     * The camera-space translation t that best places [n] world points (camera-aligned axes, m)
     * at their pixel positions: for each point i, (X+t) projects through [k] onto (px(i), py(i)).
     * Each point gives two equations linear in t; they are solved by least squares and then
     * reweighted by the solved depth, so the error minimized is in the image. Null with fewer than
     * two points or a degenerate or non-finite solve.
     */
    fun translation(
        n: Int,
        k: Intrinsics,
        px: (Int) -> Float,
        py: (Int) -> Float,
        worlds: (Int) -> WorldPoint,
    ): Vec3? {
        if (n < 2) return null
        // Normalized coordinates, so that a point on the ray (u, v, 1) projects to the pixel: px =
        // cx + fx gives u = 1.
        val u = DoubleArray(n) { ((px(it) - k.cx) / k.fx).toDouble() }
        val v = DoubleArray(n) { ((py(it) - k.cy) / k.fy).toDouble() }
        val w = Array(n) { worlds(it) }
        var t: DoubleArray? = null
        repeat(ITERATIONS) {
            val weights = DoubleArray(n) { i ->
                val depth = t?.let { w[i].z + it[2] } ?: 1.0
                // A point at or behind the camera (depth ≤ 1 mm) gets weight zero and drops out of
                // the next solve instead of dividing by a tiny depth.
                if (depth > 1e-3) 1.0 / (depth * depth) else 0.0
            }
            // A singular system on any pass makes the whole translation null, even if an earlier
            // pass succeeded.
            t = solve(n, u, v, w, weights) ?: return null
        }
        val solved = t ?: return null
        if (solved.any { !it.isFinite() }) return null
        return Vec3(solved[0].toFloat(), solved[1].toFloat(), solved[2].toFloat())
    }

    /**
     * Weighted normal equations of tx − u·tz = u·Z − X and ty − v·tz = v·Z − Y.
     */
    private fun solve(n: Int, u: DoubleArray, v: DoubleArray, w: Array<WorldPoint>, weight: DoubleArray): DoubleArray? {
        val a = Array(3) { DoubleArray(3) }
        val b = DoubleArray(3)
        for (i in 0 until n) {
            val s = weight[i]
            if (s == 0.0) continue
            // Row (1, 0, -u) with right side u·Z − X, and row (0, 1, -v) with v·Z − Y.
            val rx = u[i] * w[i].z - w[i].x
            val ry = v[i] * w[i].z - w[i].y
            // Accumulates AᵀWA for the rows (1, 0, −u) and (0, 1, −v). With weight 1/depth², each
            // residual is divided by the depth, which is the image-plane error.
            a[0][0] += s; a[0][2] -= s * u[i]
            a[1][1] += s; a[1][2] -= s * v[i]
            a[2][0] -= s * u[i]; a[2][1] -= s * v[i]; a[2][2] += s * (u[i] * u[i] + v[i] * v[i])
            // Accumulates AᵀWb: the third entry is −u·rx − v·ry, the dot of column three (−u, −v)
            // with the right sides.
            b[0] += s * rx; b[1] += s * ry; b[2] -= s * (u[i] * rx + v[i] * ry)
        }
        return solve3(a, b)
    }

    /** Cramer's rule; null when the system is singular. */
    private fun solve3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        fun det(m: Array<DoubleArray>) =
            m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
                m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
                m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])
        val d = det(a)
        // A near-zero determinant, for example when every weight was zero and the matrix is all
        // zeros, yields null rather than a huge translation.
        if (!d.isFinite() || kotlin.math.abs(d) < 1e-12) return null
        return DoubleArray(3) { col ->
            det(Array(3) { row -> DoubleArray(3) { c -> if (c == col) b[row] else a[row][c] } }) / d
        }
    }
}
