/*
 * Parses one saved calibration view from JSON into 3D object points, matching left and right 2D
 * image points, and a seven-value head pose. Each point list passes through parsePoints, then
 * parse checks that the lists line up before it builds the head pose.
 */
package com.taldevik.launcher.glasses

import org.json.JSONArray
import org.json.JSONObject

// Reads a list of finite points with exactly `dim` coordinates each.
private fun parsePoints(obj: JSONObject, key: String, dim: Int): List<DoubleArray> {
    val array = obj.getJSONArray(key)

    // Every list must hold 12 to 24 points, whatever its key; 11 or 25 entries throw
    // IllegalArgumentException.
    require(array.length() in 12..24) { "Invalid saved board corner count" }
    val result = ArrayList<DoubleArray>(array.length())
    for (i in 0 until array.length()) {
        val point = array.getJSONArray(i)
        require(point.length() == dim)
        val values = DoubleArray(dim)
        for (j in 0 until dim) {
            val value = point.getDouble(j)
            require(!value.isInfinite() && !value.isNaN())
            values[j] = value
        }
        result += values
    }
    return result
}

data class CalibrationObservationData(
    val objects: List<DoubleArray>,
    val left: List<DoubleArray>,
    val right: List<DoubleArray>,
    val head: SpatialPose
) {
    companion object {
        fun parse(view: JSONObject): CalibrationObservationData {
            val objects = parsePoints(view, "objects", 3)
            val left = parsePoints(view, "left", 2)
            val right = parsePoints(view, "right", 2)

            // Points pair up by index across the three lists, so 12 object points with 13 left
            // points are rejected.
            require(objects.size == left.size && objects.size == right.size)
            val headArray = view.getJSONArray("head")
            require(headArray.length() == 7)
            val headValues = FloatArray(7) { index ->
                headArray.getDouble(index).toFloat()
            }
            // A null from fromSdk throws IllegalStateException, unlike the
            // IllegalArgumentException from the require checks.
            val head = checkNotNull(SpatialPose.fromSdk(headValues)) {
                "Invalid saved head pose"
            }

            return CalibrationObservationData(objects, left, right, head)
        }
    }
}
