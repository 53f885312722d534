/*
 * Decides once per process what FD_DEV_FEATURES value to use and caches it. forThisDevice reads
 * the saved mode and the GPU info; for model 740 it also reads the Vulkan driver version, then
 * maps these through features(). applyToProcess exports the result, and restartRequired reports
 * when the saved mode no longer matches the one in use.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import android.system.Os
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs

/**
 * Sets Turnip's `tp_ubwc_flag_hint` via `FD_DEV_FEATURES` in our own
 * process environment. Only applies to Adreno 740; does nothing for every
 * other GPU.
 */
object TpUbwcHint {
    /**
     * A null value is valid and means the driver default; resolved tells that apart from "not yet
     * computed".
     */
    @Volatile
    private var cached: String? = null

    @Volatile
    private var resolved: Boolean = false

    @Volatile
    var activeMode: String? = null
        private set

    private const val TAG = "TpUbwcHint"

    const val ENV = "FD_DEV_FEATURES"

    /** Pure version-gate logic. */
    internal fun features(
        model: Int,
        systemDriverVersion: String?,
        samsung: Boolean = false,
        mode: String = "auto",
    ): String? {
        if (model != 740) return null
        // "on" and "off" override the version check; in auto mode the oneUi8Gen2 flag forces 1.
        if (mode == "on") return "enable_tp_ubwc_flag_hint=1"
        if (mode == "off") return "enable_tp_ubwc_flag_hint=0"
        if (samsung) return "enable_tp_ubwc_flag_hint=1"

        // Example: "512.650.0" has minor 650, below 700, so the result is 0. "512.676.76" hits the
        // 676/76 exception, so the result is 1. "512.744" has no patch (taken as 0) and minor 744,
        // so the result is 1. A missing or non-numeric minor gives null.
        val parts = systemDriverVersion?.split('.') ?: return null
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: return null
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val broken = minor < 700 && !(minor == 676 && patch >= 76)
        return "enable_tp_ubwc_flag_hint=" + if (broken) "0" else "1"
    }

    /** The feature-control string this device should run with, or null for none. */
    @Synchronized
    fun forThisDevice(context: Context): String? {
        // Later changes to the mode are ignored until the process restarts; restartRequired
        // detects that case.
        if (resolved) return cached
        val mode = SessionPrefs.tpUbwcMode(context)
        val gpuInfo = GpuInfo.detect()
        val model = gpuInfo.model
        val systemDriverVersion =
            if (model == 740) VulkanInfo.query()["driver_version"] as String? else null
        cached =
            features(model, systemDriverVersion, gpuInfo.oneUi8Gen2, mode)
        activeMode = mode
        resolved = true
        val oneUi = if (gpuInfo.oneUi8Gen2) " (One UI)" else ""
        Log.i(TAG, "Adreno $model$oneUi, system driver ${systemDriverVersion ?: "n/a"}, mode $mode: ${cached ?: "driver default"}")
        return cached
    }

    fun restartRequired(context: Context): Boolean {
        // This is false before the first resolve, since nothing has been applied yet.
        return resolved && activeMode != SessionPrefs.tpUbwcMode(context)
    }

    /**
     * Exports [forThisDevice]'s result into this process's `FD_DEV_FEATURES`
     * env var, overwriting any existing value.
     */
    fun applyToProcess(context: Context) {
        val value = forThisDevice(context) ?: return
        // An existing value is overwritten; a setenv failure is only logged.
        runCatching { Os.setenv(ENV, value, true) }.onFailure { e ->
            Log.w(TAG, "setenv $ENV failed: ${e.javaClass.simpleName}")
        }
    }
}
