/*
 * Converts a gyro bias and a level quaternion to versioned JSON and back. A missing, malformed or
 * implausible stored value comes back as null rather than as an exception.
 */
package com.taldevik.launcher.glasses

import org.json.JSONArray
import org.json.JSONObject

data class RayNeoCalibration(val gyroBiasDps: Vec3, val level: Quaternion) {
  fun encode(): String = JSONObject()
    .put("version", 1)
    .put("bias", JSONArray(listOf(gyroBiasDps.x, gyroBiasDps.y, gyroBiasDps.z)))
    .put("level", JSONArray(listOf(level.w, level.x, level.y, level.z)))
    .toString()
  companion object {
    // runCatching turns any JSON error or failed require into null, and a null input returns null
    // straight away.
    fun decode(json: String?): RayNeoCalibration? = runCatching {
      val root = JSONObject(json ?: return null)
      require(root.getInt("version") == 1)
      val bias = root.getJSONArray("bias")
      val rawLevel = root.getJSONArray("level")
      require(bias.length() == 3 && rawLevel.length() == 4)
      val gyro = Vec3(bias.getDouble(0).toFloat(), bias.getDouble(1).toFloat(), bias.getDouble(2).toFloat())
      val level = Quaternion(
        rawLevel.getDouble(0).toFloat(), rawLevel.getDouble(1).toFloat(),
        rawLevel.getDouble(2).toFloat(), rawLevel.getDouble(3).toFloat()
      )
      require((listOf(gyro.x, gyro.y, gyro.z, level.w, level.x, level.y, level.z)).all { it.isFinite() })
      // The bias may be at most 6 dps in size and w must be near 1, so only small level tilts are
      // accepted. The squared norm must then lie within 1% of one before the quaternion is
      // renormalized.
      require(gyro.length() <= 6f && level.w in 0.96f..1.001f)
      val norm = level.w * level.w + level.x * level.x + level.y * level.y + level.z * level.z
      require(norm in 0.99f..1.01f)
      RayNeoCalibration(gyro, level.normalized())
    }.getOrNull()
  }
}
