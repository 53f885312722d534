package com.taldevik.launcher.core

import java.io.File

/**
 * Where a path named by an archive (or a listing made from one) lands under a root. Absolute
 * paths, `..` steps and symlinks that lead out of the root are refused, so an entry can never
 * write outside the folder it is extracted into.
 */
object ArchivePaths {

    /** [relative] resolved below [root], or null when it would escape [root] or names [root] itself. */
    fun inside(root: File, relative: String): File? {
        if (relative.startsWith("/")) return null
        val parts = relative.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." }) return null
        val target = File(root, parts.joinToString("/"))
        // Canonical paths resolve symlinks already on disk, e.g. a folder linked to /system.
        val base = root.canonicalFile.path
        val resolved = target.canonicalFile.path
        return target.takeIf { resolved.startsWith(base + File.separator) }
    }
}
