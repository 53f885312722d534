package com.taldevik.launcher.gpu

import android.app.ActivityManager
import android.content.Context
import java.io.File

/** The device's GPU as its kernel driver names it ("Adreno740v2" on Adreno's kgsl), with its [model] number; 0 when unknown. */
class GpuInfo(private val name: String?, val model: Int) {

    /** "Adreno 740", or the OpenGL ES version the device reports when the GPU cannot be read. */
    fun displayName(context: Context): String = name?.let { Regex("^([A-Za-z]+)\\s*(\\d+).*").replace(it, "$1 $2") }
        ?: "OpenGL ES " + (context.getSystemService(ActivityManager::class.java)?.deviceConfigurationInfo?.glEsVersion ?: "?")

    companion object {
        private val MODEL = File("/sys/class/kgsl/kgsl-3d0/gpu_model")

        fun detect(): GpuInfo {
            val name = runCatching { MODEL.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            return GpuInfo(name, name?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() } ?: 0)
        }
    }
}
