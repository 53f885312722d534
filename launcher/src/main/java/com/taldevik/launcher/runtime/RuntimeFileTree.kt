/*
 * Deletes guest trees from the host side, depth first, adding the owner's write bit to each real
 * folder before emptying it, since proot can leave folders whose entries could not be removed
 * otherwise. A symbolic link is deleted itself and never entered.
 */
package com.taldevik.launcher.runtime

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/** Trees of the guest's files as the host sees them: proot leaves folders without the owner's write bit. */
object RuntimeFileTree {
    /**
     * Deletes [file] and everything below it without following links, making read-only folders
     * writable first and going on past what cannot go; [failed] hears of each path left behind.
     * True when [file] is gone (or was never there).
     */
    fun deleteWhatCan(file: File, failed: ((File) -> Unit)?): Boolean {
        val path = file.toPath()
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true
        if (!Files.isSymbolicLink(path) && file.isDirectory) {
            file.setWritable(true, true)
            file.listFiles()?.forEach { deleteWhatCan(it, failed) }
        }
        file.delete()
        // Checked without following links, so a dangling link that was left behind still counts as
        // present.
        val gone = !Files.exists(path, LinkOption.NOFOLLOW_LINKS)
        if (!gone) failed?.invoke(file)
        return gone
    }
}
