/*
 * Stores each controller's four calibration values as one comma-separated string in controller
 * preferences, keyed by a prefix plus the descriptor. A null or empty descriptor skips both
 * loading and saving.
 */
package com.taldevik.launcher.input

import android.content.Context

/** Persists Joy-Con accelerometer corrections per controller descriptor. */
object JoyConCalibrations {
    private const val KEY = "joyConAccel."

    fun load(context: Context, descriptor: String?): FloatArray? {
        if (descriptor.isNullOrEmpty()) return null
        val saved = ControllerPrefs.prefs(context).getString(KEY + descriptor, null) ?: return null
        // Unparsable entries are dropped, so anything other than exactly four numbers yields null.
        return saved.split(',')
            .mapNotNull { it.toFloatOrNull() }
            .toFloatArray()
            .takeIf { it.size == 4 }
    }

    fun save(context: Context, descriptor: String?, values: FloatArray?) {
        if (descriptor.isNullOrEmpty() || values == null) return
        ControllerPrefs.prefs(context).edit()
            .putString(KEY + descriptor, values.joinToString(","))
            .apply()
    }
}
