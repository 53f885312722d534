package com.taldevik.launcher.core

import android.content.Context
import android.os.Build

/**
 * Android 12 and later kill the child ("phantom") processes of an app beyond a small limit,
 * which takes down Steam and the games under proot. Developer options (or `adb`) can turn that
 * monitoring off through the `settings_enable_monitor_phantom_procs` flag.
 */
object PhantomProcessLimit {
    const val MONITOR_FLAG = "settings_enable_monitor_phantom_procs"

    /** The state that decides the limit: the Android release and the stored monitor flag (null = default). */
    data class Limit(val sdk: Int, val monitor: String?)

    fun read(context: Context): Limit =
        Limit(Build.VERSION.SDK_INT, runCatching { GlobalSettings.read(context, MONITOR_FLAG) }.getOrNull())

    /** Whether the limit is in force: from Android 12 on, unless the monitor flag is turned off. */
    fun blocksSteam(limit: Limit): Boolean =
        limit.sdk >= 31 && limit.monitor?.trim()?.lowercase() != "false"
}
