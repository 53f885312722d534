/*
 * Reads one Settings.Global value by querying its content-provider row, falling back to
 * Settings.Global.getString when the query yields no cursor; the flag helpers count only a trimmed
 * value of "1" as on.
 */
package com.taldevik.launcher.core

import android.content.Context
import android.net.Uri
import android.provider.Settings

/** Reads from Settings.Global. */
object GlobalSettings {
    fun read(context: Context, name: String): String? {
        val uri = Uri.withAppendedPath(Settings.Global.CONTENT_URI, name)
        val cursor = context.contentResolver.query(uri, arrayOf("value"), null, null, null)
            ?: return Settings.Global.getString(context.contentResolver, name)
        return cursor.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * Example: " 1 " trims to "1" and reads as on, while "0", a missing row or an exception from
     * the read all give false.
     */
    fun isOn(context: Context, name: String): Boolean =
        runCatching { read(context, name)?.trim() == "1" }.getOrDefault(false)

    fun developerOptionsOn(context: Context): Boolean = isOn(context, "development_settings_enabled")

    fun wirelessDebuggingOn(context: Context): Boolean = isOn(context, "adb_wifi_enabled")
}
