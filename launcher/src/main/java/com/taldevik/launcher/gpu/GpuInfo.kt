/*
 * Reads the GPU model from the kgsl sysfs node on each detect call and derives the Adreno family
 * and a display name from it. A missing or empty node gives a null name and model 0. That maps to
 * ADRENO_UNKNOWN, and the display name falls back to the reported OpenGL ES version.
 */
package com.taldevik.launcher.gpu

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File

/** The device's GPU as its kernel driver names it ("Adreno740v2" on Adreno's kgsl), with its [model] number; 0 when unknown. */
class GpuInfo(private val name: String?, val model: Int) {
    enum class Family { A6XX, A7XX, A7XX_LOW, A8XX, ADRENO_UNKNOWN }

    /** The Adreno generation, by model number: 710 to 722 are the low A7xx parts. */
    val family: Family get() = when (model) {
        in 600..699 -> Family.A6XX
        in 700..722 -> Family.A7XX_LOW
        in 723..799 -> Family.A7XX
        in 800..899 -> Family.A8XX
        else -> Family.ADRENO_UNKNOWN
    }

    /** A Samsung phone with the Snapdragon 8 Gen 2 (Adreno 740), which runs One UI's own driver. */
    val oneUi8Gen2: Boolean get() = model == 740 && Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /** "Adreno 740", or the OpenGL ES version the device reports when the GPU cannot be read. */
    fun displayName(context: Context): String = name?.let { Regex("^([A-Za-z]+)\\s*(\\d+).*").replace(it, "$1 $2") }
        ?: "OpenGL ES " + (context.getSystemService(ActivityManager::class.java)?.deviceConfigurationInfo?.glEsVersion ?: "?")

    companion object {
        private val MODEL = File("/sys/class/kgsl/kgsl-3d0/gpu_model")

        fun detect(): GpuInfo {
            // A read failure and blank content both give a null name.
            val name = runCatching { MODEL.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            // The first run of digits is the model, so "Adreno740v2" gives 740.
            return GpuInfo(name, name?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() } ?: 0)
        }
    }
}
