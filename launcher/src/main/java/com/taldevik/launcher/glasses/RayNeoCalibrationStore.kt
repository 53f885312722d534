/*
 * Stores calibrations as encoded JSON in SharedPreferences, keyed by USB ids and serial number.
 * When the serial is null or blank, the model name is used instead. Saving null removes the entry.
 */
package com.taldevik.launcher.glasses

import android.content.SharedPreferences

class RayNeoCalibrationStore(private val prefs: SharedPreferences) {
  fun key(vid: Int, pid: Int, serial: String?, modelName: String = ""): String =
    "rayneo-cal-v1:$vid:$pid:${serial?.takeIf { it.isNotBlank() } ?: "model:$modelName"}"
  fun load(key: String): RayNeoCalibration? = RayNeoCalibration.decode(prefs.getString(key, null))
  fun save(key: String, value: RayNeoCalibration?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value.encode()) }.apply() }
  // GT USB devices with board 0x40 keep their calibration under a separate key.
  companion object { fun profileKey(base: String, gtUsb: Boolean, boardId: Int): String =
    if (gtUsb && boardId == RayNeoSensorProfile.GT_STANDARD_BOARD) "$base:gt-standard-v1" else base
  }
}
