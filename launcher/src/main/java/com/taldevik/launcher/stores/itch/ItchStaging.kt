package com.taldevik.launcher.stores.itch

import java.io.File
import java.nio.file.Files

/**
 * Merges a freshly unpacked itch upload onto the existing game install without wiping it. This is what
 * makes an update keep-in-place and keep configs (unlike a wipe-and-replace): files present in the new
 * build overwrite the old ones, files absent are left untouched.
 */
internal object ItchStaging {
    // The install record at the install root; a top-level merge skips it.
    const val RECORD = ".taldevik-store.json"

    // Where an in-place update stages the new build before it is merged onto the install.
    const val DIR = ".taldevik-update"

    /** Merges [from] into [to]: files from [from] overwrite those in [to], files in [to] but not in
     * [from] are left alone. Top-level only skips the [RECORD]. */
    fun merge(from: File, to: File, top: Boolean = true) {
        for (kid in from.listFiles() ?: emptyArray()) {
            // The existing install record is kept, so the incoming build cannot replace it.
            if (top && kid.name == RECORD) continue
            val dest = File(to, kid.name)
            // Recursion happens only when both sides are real directories. A symlink on either
            // side is handled as a single entry, so the merge never writes through a link into its
            // target.
            if (kid.isDirectory && !Files.isSymbolicLink(kid.toPath())
                && dest.isDirectory && !Files.isSymbolicLink(dest.toPath())
            ) {
                merge(kid, dest, false)  // both real dirs: descend, so files not in the new build survive
            } else {
                // The destination is cleared first because Files.move without REPLACE_EXISTING
                // fails if the target exists. The isSymbolicLink check also catches a dangling
                // link, for which exists() returns false.
                if (Files.isSymbolicLink(dest.toPath()) || dest.exists()) delete(dest)
                Files.move(kid.toPath(), dest.toPath())  // may be a symlink; move carries the link
            }
        }
    }

    /** Deletes a path, not following a symlink inside it (Files.isSymbolicLink, since File.isDirectory
     * follows links and would recurse into a link target). */
    fun delete(file: File) {
        // A failed child delete is ignored, so the parent's delete then fails silently and a
        // partial tree can remain.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory) {
            for (kid in file.listFiles() ?: emptyArray()) delete(kid)
        }
        file.delete() // unlinks a symlink itself, not its target
    }
}
