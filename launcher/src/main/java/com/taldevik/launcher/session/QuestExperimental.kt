/*
 * Recognises Quest headsets from Build fields, picks a default Turnip driver for the model, and
 * writes driver choices into the "session" shared preferences. applyAutoDrivers rewrites the
 * drivers only when the mode is "auto". initialize runs a one-time migration for each model
 * family, then builds a device and driver report that goes to logcat and to a file in app storage.
 * Both methods do nothing on unsupported devices.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

object QuestExperimental {
    private const val TAG = "QuestExperimental"

    const val DRIVER = "turnip25.1.0-quest1"
    const val DRIVER_A6XX = "turnip26.3.0-quest2"

    /**
     * && binds tighter than ||, so this is a "Quest 2" model, or an Oculus/Meta manufacturer with
     * device "hollywood". Model and manufacturer compare without case; device must match exactly.
     */
    internal fun quest2(model: String, device: String, manufacturer: String) =
        model.equals("Quest 2", true) || (manufacturer.equals("Oculus", true) ||
            manufacturer.equals("Meta", true)) && device == "hollywood"

    /**
     * Every device that quest2 accepts is also supported. Other Quest models match by name, or by
     * an Oculus/Meta manufacturer with device "eureka" or "panther".
     */
    internal fun supported(model: String, device: String, manufacturer: String) =
        quest2(model, device, manufacturer) ||
            model.equals("Quest 3", true) || model.equals("Quest 3S", true) ||
            (manufacturer.equals("Oculus", true) || manufacturer.equals("Meta", true)) &&
                (device == "eureka" || device == "panther")

    val isSupported get() = supported(Build.MODEL, Build.DEVICE, Build.MANUFACTURER)

    val isQuest2 get() = quest2(Build.MODEL, Build.DEVICE, Build.MANUFACTURER)

    /**
     * Unsupported devices get null, a Quest 2 gets the a6xx driver, and every other supported
     * model gets DRIVER.
     */
    fun defaultAndroidDriver(): String? = when {
        !isSupported -> null
        isQuest2 -> DRIVER_A6XX
        else -> DRIVER
    }

    /**
     * Returns false without writing when the mode is not "auto" or the device is unsupported. On
     * true, the Linux driver is cleared to empty.
     */
    fun applyAutoDrivers(context: Context): Boolean {
        if (SessionPrefs.gpuDriverMode(context) != "auto") return false
        val android = defaultAndroidDriver() ?: return false
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("androidDriver", android)
            .putString("linuxDriver", "")
            .apply()
        return true
    }

    fun initialize(context: Context) {
        if (!isSupported) return
        val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        // Quest 2 and other models use separate flags, so each family's defaults are written once.
        // After the flag is set, later calls leave the user's changes alone.
        val migrationKey = if (isQuest2) "quest2DefaultsV1" else "questDefaultsV1"
        if (!preferences.getBoolean(migrationKey, false)) {
            preferences.edit()
                .putString("gpuDriverMode", "manual")
                .putString("androidDriver", if (isQuest2) DRIVER_A6XX else DRIVER)
                .putString("linuxDriver", "")
                .putBoolean("hdr.steam", true)
                .putBoolean(migrationKey, true)
                .apply()
        }
        val report = buildString {
            appendLine("TaldeVik Quest Experimental 0.6.7")
            appendLine("package=${context.packageName}")
            appendLine("manufacturer=${Build.MANUFACTURER} model=${Build.MODEL}")
            appendLine("device=${Build.DEVICE} board=${Build.BOARD} hardware=${Build.HARDWARE}")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            appendLine("abis=${Build.SUPPORTED_ABIS.joinToString()}")
            // Reads GPU identity from the kgsl sysfs nodes. An unreadable node is reported as
            // "unavailable" instead of aborting the report.
            for (name in listOf("gpu_model", "gpu_chipid")) {
                val value = runCatching {
                    File("/sys/class/kgsl/kgsl-3d0/$name").readText().trim()
                }.getOrDefault("unavailable")
                appendLine("$name=$value")
            }
            appendLine("driverMode=${SessionPrefs.gpuDriverMode(context)}")
            appendLine("androidDriver=${SessionPrefs.androidDriver(context)}")
            appendLine("steamSurfaceControlWorkaround=${SessionPrefs.hdr(context, "steam")}")
            appendLine("GPUOBJ fallback installed in Android driver and ARM64 libblsession")
            appendLine("Experimental Quest 2/3/3S compatibility; 2D panel application")
        }
        Log.i(TAG, report)
        // Each call overwrites the file, and a write failure is only logged.
        runCatching {
            File(context.filesDir, "quest-startup.txt").writeText(report)
        }.onFailure { Log.w(TAG, "Could not write startup report", it) }
    }
}
