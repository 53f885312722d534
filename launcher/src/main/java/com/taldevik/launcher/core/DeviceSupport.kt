package com.taldevik.launcher.core

import android.content.Context
import android.os.Build
import java.io.File

/** What the device's hardware is, as far as the launcher's runtime support goes. */
object DeviceSupport {

    /** GPU names from the kernel drivers: Adreno (kgsl) first, then Mali. */
    private val GPU_NODES = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpu_model",
        "/sys/class/misc/mali0/device/gpuinfo",
    )

    /**
     * A readable name of the device's GPU, e.g. "Adreno750v2" or "Mali-G715"; the SoC or
     * hardware name when no driver node tells.
     */
    fun gpuName(context: Context): String {
        for (node in GPU_NODES) {
            val text = runCatching { File(node).readText().trim() }.getOrNull()
            // Mali's gpuinfo continues with core counts and revisions after the name.
            if (!text.isNullOrEmpty()) return text.substringBefore(' ')
        }
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null
        return soc?.takeIf { it.isNotEmpty() && it != Build.UNKNOWN } ?: Build.HARDWARE
    }
}
