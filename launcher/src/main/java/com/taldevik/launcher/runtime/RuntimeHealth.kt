package com.taldevik.launcher.runtime

import android.content.Context
import java.io.File

/**
 * Health checks on the files of the Linux runtime.
 */
object RuntimeHealth {
    /** Names of the library symlinks in the runtime root that do not resolve to an existing file. */
    fun brokenLibraryLinks(context: Context): List<String> =
        brokenLibraryLinks(LinuxRuntime.rootDir(context))

    /** Same as above for an explicit root; names below the multiarch folder get its prefix. */
    fun brokenLibraryLinks(root: File): List<String> {
        // Results keep the folder order first, then names sorted within each folder, so the list
        // is stable between runs.
        val broken = mutableListOf<String>()
        for (dirName in listOf("usr/lib", "usr/lib/aarch64-linux-gnu")) {
            val dir = File(root, dirName)
            // An unreadable or missing folder lists as null and adds nothing.
            broken += (dir.list() ?: emptyArray())
                .sorted()
                .filter { name ->
                    val link = File(dir, name).toPath()
                    // Only symlinks are reported; a plain file that is missing or broken is not a
                    // link and never appears here.
                    java.nio.file.Files.isSymbolicLink(link) && !resolves(root, link)
                }.map { name ->
                    if (dirName == "usr/lib") name else "aarch64-linux-gnu/$name"
                }
        }
        return broken
    }

    /**
     * Follows [link] for at most [MAX_HOPS] hops, reading absolute targets as relative to [root],
     * and tells whether it ends at an existing non-link file.
     */
    private fun resolves(root: File, link: java.nio.file.Path): Boolean {
        var current = link
        var hops = 0
        return try {
            // The hop count is checked after the link test, so a loop or chain longer than
            // MAX_HOPS stops with current still a link and the result is false.
            while (java.nio.file.Files.isSymbolicLink(current) && hops++ < MAX_HOPS) {
                val target = java.nio.file.Files.readSymbolicLink(current)
                current = if (target.isAbsolute) {
                    // An absolute target like /usr/lib/libc.so is rebased onto the runtime root
                    // instead of the device root.
                    File(root, target.toString()).toPath()
                } else {
                    current.parent.resolve(target)
                }
            }
            !java.nio.file.Files.isSymbolicLink(current) &&
                java.nio.file.Files.exists(current)
        } catch (_: Exception) {
            // Any read failure, such as a vanished link or a denied folder, counts as not
            // resolving.
            false
        }
    }

    private const val MAX_HOPS = 16
}
