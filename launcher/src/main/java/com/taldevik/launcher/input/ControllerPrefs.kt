/*
 * Opens the private "controller" SharedPreferences file and can wipe it.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences

/** Controller settings and calibrations (hand tracking, Joy-Con corrections), in the "controller" file. */
object ControllerPrefs {
    private const val FILE = "controller"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Drops every controller setting and calibration. */
    fun resetAll(context: Context) {
        // commit() writes synchronously, so the settings are gone when this returns.
        prefs(context).edit().clear().commit()
    }
}
