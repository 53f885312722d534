package com.taldevik.launcher.core

import android.content.Context

/** Preferences of the app's own look, in the "app-ui" file (cleared by a settings reset). */
object AppUiPrefs {
    const val FILE = "app-ui"
    private const val SCALE = "scale"

    internal fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** UI scale factor; 1 is the default size. */
    fun scale(context: Context): Float = prefs(context).getFloat(SCALE, 1f)
}
