/*
 * Checks for and deletes driver folders under the guest root's opt/drivers. An empty id is never
 * reported as installed.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/** The Linux-side Vulkan drivers installed into the guest, one folder each under its opt/drivers. */
class LinuxVulkanDriverManager(context: Context) {
    private val dir = File(LinuxRuntime.rootDir(context), "opt/drivers")

    fun isInstalled(id: String): Boolean = id.isNotEmpty() && File(dir, id).isDirectory

    fun removeDriver(id: String) {
        File(dir, id).deleteRecursively()
    }
}
