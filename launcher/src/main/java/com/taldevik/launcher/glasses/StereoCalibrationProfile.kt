/*
 * Parses and validates a stereo camera calibration stored as JSON, and picks which profile to use.
 * select tries the saved text first. It accepts that text only when a glasses identity is known
 * and the text names that identity at the requested resolution. Otherwise it parses the bundled
 * base text, which must carry fixed base fields and a 640x480 size. parse returns null on any
 * failed check, so callers get either a fully checked profile or nothing.
 */
package com.taldevik.launcher.glasses

import org.json.JSONArray
import org.json.JSONObject

data class StereoCalibrationProfile(
    val identity: String,
    val width: Int,
    val height: Int,
    val fisheye: Boolean,
    val matrices: List<CalibrationMatrix>,
    val cameraToHead: SpatialPose,
    val error: Double,
    val verified: Boolean,
    val bundledBase: Boolean = false,
) {
    companion object {
        const val BASE_IDENTITY = "luma-ultra-base-v1"
        const val BASE_ASSET = "calibration/luma-ultra-640x480.json"

        /** Prefers a saved profile matching the glasses identity and resolution, else falls back to the bundled base. */
        fun select(
            saved: String?,
            base: () -> String?,
            identity: String?,
            width: Int,
            height: Int,
        ): StereoCalibrationProfile? {
            val verifiedSaved =
                if (identity == null || saved == null) null else parse(saved, identity, width, height, false)
            // base() is called only when the saved text is missing or rejected, and a null base
            // text ends the call with null. The base profile takes the caller's identity when one
            // is known, though its JSON must still name BASE_IDENTITY.
            return verifiedSaved ?: parse(base() ?: return null, identity ?: BASE_IDENTITY, width, height, true)
        }

        fun parse(
            text: String,
            identity: String,
            width: Int,
            height: Int,
            bundledBase: Boolean = false,
        ): StereoCalibrationProfile? = try {
            val o = JSONObject(text)
            // The version must be exactly 1, and the stored size must equal the requested one.
            require(o.getInt("version") == 1 && o.getInt("width") == width && o.getInt("height") == height)
            if (bundledBase) {
                require(
                    o.getString("identity") == BASE_IDENTITY &&
                        o.getString("deviceModel") == "VITURE Luma Ultra" &&
                        o.getString("cameraPair") == "left0-right0" &&
                        width == 640 &&
                        height == 480
                )
            } else require(o.getString("identity") == identity)
            val fisheye = o.getBoolean("fisheye")
            // The matrices keep this order, so later checks address k1, k2 and r as indices 0, 2
            // and 4, d1 and d2 as 1 and 3, and t as 5.
            val matrices = listOf("k1", "d1", "k2", "d2", "r", "t").map { key ->
                val a = o.getJSONObject(key)
                val rows = a.getInt("rows"); val cols = a.getInt("cols"); val data = a.getJSONArray("data")
                // Sizes are capped at 14 in each direction, and the data length must match rows
                // times cols exactly. Any NaN or infinite entry throws below.
                require(rows in 1..14 && cols in 1..14 && data.length() == rows * cols)
                CalibrationMatrix(rows, cols, DoubleArray(data.length()) {
                    data.getDouble(it).takeIf { v -> !v.isInfinite() && !v.isNaN() }
                        ?: throw IllegalArgumentException()
                })
            }
            listOf(0, 2, 4).forEach { require(matrices[it].rows == 3 && matrices[it].columns == 3) }
            require(matrices[5].rows == 3 && matrices[5].columns == 1)
            listOf(1, 3).forEach {
                require(
                    (matrices[it].rows == 1 || matrices[it].columns == 1) &&
                        it.let {
                            // Fisheye distortion takes four coefficients; the standard model 4, 5, 8, 12 or 14.
                            val allowed = if (fisheye) listOf(4) else listOf(4, 5, 8, 12, 14)
                            matrices[it].values.size in allowed
                        }
                )
            }
            // In a 3x3 matrix, entries 0 and 4 are the first two diagonal elements under either
            // storage order, and both must be positive.
            listOf(0, 2).forEach { require(matrices[it].values[0] > 0 && matrices[it].values[4] > 0) }
            val ext = o.getJSONArray("cameraToHead"); require(ext.length() == 7)
            // All seven values are narrowed to Float, and a null result from fromSdk rejects the
            // profile.
            val pose = SpatialPose.fromSdk(FloatArray(7) { ext.getDouble(it).toFloat() })
                ?: error("Invalid camera transform")
            val error = o.getDouble("error").takeIf { it.isFinite() && it in 0.0..2.0 }
                ?: throw IllegalArgumentException()
            // The bundled base is never marked verified, whatever its JSON says.
            StereoCalibrationProfile(identity, width, height, fisheye, matrices, pose, error, !bundledBase && o.getBoolean("verified"), bundledBase)
        } catch (_: Throwable) {
            null
        }
    }
}
