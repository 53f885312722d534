/*
 * Unpacks a Decky Loader plugin ZIP into the runtime's plugin folder once the user confirms it.
 * The Uri sits in observable state until confirmPluginZip or cancelPluginZip clears it, and the
 * unpacking runs on its own thread.
 */
package com.taldevik.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.ArchivePaths
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/**
 * Decky Loader plugins installed from a ZIP file the launcher was asked to open. The ZIP waits in
 * [deckyPendingZip] until the user confirms; it is then unpacked into Decky's plugin folder in the Linux runtime.
 */
class Decky(private val context: Context) {
    var deckyPendingZip by mutableStateOf<Uri?>(null)

    fun confirmPluginZip() {
        val zip = deckyPendingZip ?: return
        // Cleared before unpacking starts, so the prompt closes at once and a second confirm finds
        // nothing to unpack.
        deckyPendingZip = null
        val plugins = pluginDir(context)
        // Any failure while reading or writing is caught by runCatching and dropped, so a bad ZIP
        // leaves only the files written before it failed.
        thread(name = "decky-plugin") {
            runCatching {
                // Entries for which ArchivePaths.inside gives null are skipped, and every other
                // entry is written under the plugin folder.
                context.contentResolver.openInputStream(zip)?.use { input ->
                    ZipInputStream(input).use { entries ->
                        generateSequence { entries.nextEntry }.forEach { entry ->
                            val target = ArchivePaths.inside(plugins, entry.name) ?: return@forEach
                            if (entry.isDirectory) target.mkdirs()
                            else {
                                // A ZIP may list a file before its folder, so the parents are
                                // created first.
                                target.parentFile?.mkdirs()
                                // ZipInputStream reads only the current entry's bytes, so copyTo
                                // stops at that entry's end.
                                target.outputStream().use { entries.copyTo(it) }
                            }
                        }
                    }
                }
            }
        }
    }

    fun cancelPluginZip() {
        deckyPendingZip = null
    }

    companion object {
        /** Where Decky Loader looks for plugins: ~/homebrew/plugins of the runtime's root user. */
        fun pluginDir(context: Context): File = File(LinuxRuntime.rootDir(context), "root/homebrew/plugins")
    }
}
