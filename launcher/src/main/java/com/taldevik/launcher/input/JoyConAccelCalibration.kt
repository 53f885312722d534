/*
 * Estimates a Joy-Con accelerometer's bias and scale by fitting a sphere to averaged resting
 * readings. addResting sorts each reading into one of 27 direction buckets and keeps running sums
 * per bucket. Every 25th sample in a bucket triggers solve, which fits a sphere through the bucket
 * means, taking its centre as bias and gravity over its radius as scale. Once ready, correct
 * applies the result, and saved and restore carry the same four values across sessions.
 */
package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Vec3
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Learns a Joy-Con's accelerometer bias and scale from resting samples taken in many different
 * directions. The learned correction can be saved and restored later.
 */
class JoyConAccelCalibration {
    var ready = false
        private set
    var bias = Vec3(0f, 0f, 0f)
        private set
    var scale = 1f
        private set

    /**
     * Never cleared, so each later solve uses every bucket mean gathered so far.
     */
    private val sums = HashMap<Int, DoubleArray>() // x, y, z, sample count per direction bucket.

    fun restore(saved: FloatArray?) {
        // Malformed, non-finite or implausible input leaves the current bias, scale and ready
        // state unchanged.
        if (saved == null || saved.size != 4 || saved.any { it.isNaN() || it.isInfinite() }) return
        val restoredBias = Vec3(saved[0], saved[1], saved[2])
        if (!plausible(restoredBias, saved[3])) return
        bias = restoredBias
        scale = saved[3]
        ready = true
    }

    /**
     * The order x, y, z, scale matches what restore reads back.
     */
    fun saved(): FloatArray? = if (ready) floatArrayOf(bias.x, bias.y, bias.z, scale) else null

    /**
     * The bias is subtracted before scaling, so a resting reading ends up with a length near
     * GRAVITY.
     */
    fun correct(raw: Vec3): Vec3 = if (ready) (raw - bias) * scale else raw

    fun addResting(raw: Vec3): Boolean {
        val magnitude = raw.length()
        // A reading this close to zero cannot be normalized into a direction.
        if (magnitude < 0.001f) return false
        // Each bin is 0..2, so the bucket is a base-3 number from 0 to 26; for example, (0, 0,
        // 9.8) normalizes to (0, 0, 1), which gives bins 1, 1, 2 and bucket 14.
        val bucket = (bin(raw.x / magnitude) * 9) + (bin(raw.y / magnitude) * 3) + bin(raw.z / magnitude)
        val entry = sums.getOrPut(bucket) { DoubleArray(4) }
        entry[0] += raw.x
        entry[1] += raw.y
        entry[2] += raw.z
        entry[3]++
        if (entry[3] % SOLVE_EVERY == 0.0 && solve()) return true
        return false
    }

    // A least-squares sphere fit learns bias and scale from acceleration in many directions.
    private fun solve(): Boolean {
        val points = sums.values
            .filter { it[3] >= MIN_SAMPLES }
            .map { doubleArrayOf(it[0] / it[3], it[1] / it[3], it[2] / it[3]) }
        // The fit needs at least 5 buckets with 20 samples each, and means that are not all near
        // one plane, or the centre is poorly determined.
        if (points.size < MIN_BINS || smallestSpread(points) < MIN_SPREAD) return false

        val normal = Array(4) { DoubleArray(4) }
        val right = DoubleArray(4)
        for (point in points) {
            // The sphere equation is rewritten as p·p = 2c·p + (r² − |c|²), which is linear in c
            // and the last term, so each mean adds one row to the normal equations.
            val d = doubleArrayOf(2f * point[0], 2f * point[1], 2f * point[2], 1.0)
            val rhs = point[0] * point[0] + point[1] * point[1] + point[2] * point[2]
            for (r in 0..3) {
                right[r] += d[r] * rhs
                for (c in 0..3) normal[r][c] += d[r] * d[c]
            }
        }
        val unknowns = solve4(normal, right) ?: return false
        // The fourth unknown is r² − |c|², so adding |c|² back gives r².
        val radiusSquared = unknowns[3] + unknowns[0] * unknowns[0] + unknowns[1] * unknowns[1] +
            unknowns[2] * unknowns[2]
        if (radiusSquared <= 0.0) return false

        val learnedBias = Vec3(unknowns[0].toFloat(), unknowns[1].toFloat(), unknowns[2].toFloat())
        // For example, a radius of 9.5 gives a scale of 9.80665 / 9.5 ≈ 1.032.
        val learnedScale = (GRAVITY / sqrt(radiusSquared)).toFloat()
        if (!plausible(learnedBias, learnedScale)) return false
        bias = learnedBias
        scale = learnedScale
        ready = true
        return true
    }

    /**
     * Scaling by 1.5 before rounding puts the bin edges at ±1/3, so 0.3 falls in bin 1 and 0.4 in
     * bin 2.
     */
    private fun bin(v: Float): Int = v.times(1.5f).roundToInt().coerceIn(-1, 1) + 1

    companion object {
        private const val GRAVITY = 9.80665
        private const val MIN_BINS = 5
        private const val MIN_SAMPLES = 20.0
        private const val SOLVE_EVERY = 25.0
        private const val MIN_SPREAD = 2.0
        private const val MAX_BIAS = 1.5f
        private const val MAX_SCALE_ERROR = 0.10f

        private fun plausible(bias: Vec3, scale: Float): Boolean =
            bias.length() <= MAX_BIAS && abs(scale - 1f) <= MAX_SCALE_ERROR

        /** Least-spread eigenvalue tells whether samples cover enough distinct directions. */
        private fun smallestSpread(points: List<DoubleArray>): Double {
            val mean = DoubleArray(3) { axis -> points.sumOf { it[axis] } / points.size }
            val scatter = Array(3) { DoubleArray(3) }
            for (point in points) {
                for (row in 0..2) {
                    for (column in 0..2) {
                        scatter[row][column] += (point[row] - mean[row]) * (point[column] - mean[column])
                    }
                }
            }
            // Rounding can leave a slightly negative eigenvalue, so it is clamped before the
            // square root.
            return sqrt(smallestEigenvalue(scatter).coerceAtLeast(0.0))
        }

        private fun smallestEigenvalue(matrix: Array<DoubleArray>): Double {
            val a = Array(3) { matrix[it].copyOf() }
            repeat(50) {
                // Jacobi method: each pass zeroes the largest off-diagonal entry with a plane
                // rotation, so the diagonal converges to the eigenvalues.
                val rotation = listOf(0 to 1, 0 to 2, 1 to 2).maxBy { (row, column) -> abs(a[row][column]) }
                val row = rotation.first
                val column = rotation.second
                if (abs(a[row][column]) < 1e-12) return minOf(a[0][0], a[1][1], a[2][2])
                val tq = (a[column][column] - a[row][row]) / (2 * a[row][column])
                val tq2 = (if (tq >= 0) 1.0 else -1.0) / (abs(tq) + sqrt(tq * tq + 1))
                val rc = 1 / sqrt(tq2 * tq2 + 1)
                val s = tq2 * rc
                for (i in 0..2) {
                    val p = a[i][row]; val q = a[i][column]
                    a[i][row] = rc * p - s * q; a[i][column] = s * p + rc * q
                }
                for (i in 0..2) {
                    val p = a[row][i]; val q = a[column][i]
                    a[row][i] = rc * p - s * q; a[column][i] = s * p + rc * q
                }
            }
            return minOf(a[0][0], a[1][1], a[2][2])
        }

        private fun solve4(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
            val m = Array(4) { r -> DoubleArray(5) { c -> if (c < 4) a[r][c] else b[r] } }
            for (i in 0..3) {
                val p = (i..3).maxBy { abs(m[it][i]) }
                // A near-zero pivot means the system is singular.
                if (abs(m[p][i]) < 1e-9) return null
                m[i] = m[p].also { m[p] = m[i] }
                // Gauss-Jordan elimination clears column i from every other row, leaving a
                // diagonal system that is read off at the end.
                for (r in 0..3) {
                    if (r == i) continue
                    val f = m[r][i] / m[i][i]
                    for (c in i..4) m[r][c] -= f * m[i][c]
                }
            }
            return DoubleArray(4) { m[it][4] / m[it][it] }
        }
    }
}
