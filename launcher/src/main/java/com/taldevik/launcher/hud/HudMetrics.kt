/*
 * Gathers one snapshot of CPU, GPU, memory, VRAM and battery for the HUD. CPU and GPU figures
 * always come from a MangoReadings: the one set by the host, or otherwise one built over the app's
 * own session directory. Memory, VRAM and battery use the set readings when present. Without them,
 * memory and battery fall back to ActivityManager and BatteryManager, and VRAM is null.
 */
package com.taldevik.launcher.hud

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.util.Locale

/**
 * Samples what the HUD shows. With [MangoReadings] set, its (MangoHud's) sources are read; without, Android's own:
 * the activity manager's memory figures and the battery manager.
 */
class HudMetrics(context: Context) {
    /**
     * Holds the application context, not the one passed in.
     */
    private val context = context.applicationContext
    private var mango: MangoReadings? = null
    /** Used for CPU and GPU readings while no [MangoReadings] is set. */
    private val own = MangoReadings(File(this.context.filesDir, "session"), LinuxRuntime.rootDir(this.context))

    class Snapshot(
        val cpuPercent: Int?,
        val cpuTempC: Int?,
        val gpuPercent: Int?,
        val gpuClockMhz: Int?,
        val gpuTempC: Int?,
        val ramUsedBytes: Long,
        val ramTotalBytes: Long,
        val vramBytes: Long?,
        val battery: MangoReadings.Battery,
    ) {
        fun ramUsedText() = gb(ramUsedBytes)
        fun ramTotalText() = gb(ramTotalBytes)
        fun vramText() = vramBytes?.let(::gb) ?: "?"
    }

    fun setMangoReadings(readings: MangoReadings?) {
        mango = readings
    }

    fun snapshot(): Snapshot {
        val r = mango ?: own
        val memory = mango?.memory()
        // used = totalMem − availMem. If the service were unavailable, the info stays zero and the
        // result is 0 / 0.
        val (used, total) = memory?.let { it.usedBytes to it.totalBytes } ?: ActivityManager.MemoryInfo().let { info ->
            context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
            (info.totalMem - info.availMem) to info.totalMem
        }
        // vramBytes is null without set readings, so the HUD omits VRAM then.
        return Snapshot(r.cpu()?.percent, r.cpuTempC(), r.gpuPercent(), r.gpuClockMhz(), r.gpuTempC(), used, total,
            mango?.vramBytes(), mango?.battery() ?: androidBattery())
    }

    private fun androidBattery(): MangoReadings.Battery {
        val bm = context.getSystemService(BatteryManager::class.java)
        // Values outside 0..100 (the property being unsupported) give no percent.
        val percent = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        val microAmps = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0
        val charging = bm?.isCharging == true
        // The current alone gives no power; at the nominal 3.85 V of a phone cell it is near enough for a HUD.
        return MangoReadings.Battery(percent, if (charging) 0f else Math.abs(microAmps) / 1_000_000f * 3.85f, charging)
    }

    /** The device, the GPU and one sample from Android's own sources. */
    fun buildDiagnosticsReport(context: Context): String {
        // Takes one snapshot and formats it as two sections. Missing readings print as "null".
        val m = snapshot()
        return buildString {
            append("== Device ==\n")
            append("${Build.MANUFACTURER} ${Build.MODEL} (${Build.HARDWARE}), Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
            append("GPU ${GpuInfo.detect().displayName(context)}, load source ${LinuxRuntime.gpuLoadSource() ?: "none"}, ")
            append("temperature source ${LinuxRuntime.gpuTempSource() ?: "none"}\n")
            append("== Android's sources ==\n")
            append("CPU ${m.cpuPercent}% ${m.cpuTempC}°C, GPU ${m.gpuPercent}% ${m.gpuClockMhz} MHz ${m.gpuTempC}°C")
            append(", RAM ${m.ramUsedText()}/${m.ramTotalText()}, battery ${m.battery.percent}% ${m.battery.watts}W\n")
        }
    }

    private companion object {
        /**
         * Decimal gigabytes with a dot separator in every locale: 8,000,000,000 bytes → "8.0 GB".
         */
        fun gb(bytes: Long) = String.format(Locale.US, "%.1f GB", bytes / 1e9)
    }
}
