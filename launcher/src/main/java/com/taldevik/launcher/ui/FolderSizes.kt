package com.taldevik.launcher.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections

/**
 * Off-thread folder size walker. A background thread fills the snapshot
 * cache, the UI reads it. Results are posted through [StoresState].
 */
object FolderSizes {
    /** Folder path -> recursively summed bytes. Readable by composables. */
    val known: SnapshotStateMap<String, Long> = mutableStateMapOf<String, Long>()
    /**
     * Guards against starting a second walk for the same path; synchronized because failed walks
     * remove entries from background threads.
     */
    private val asked = Collections.synchronizedSet(hashSetOf<String>())

    /** Kicks off a background size walk once per folder. No-op on repeat calls. */
    fun request(folder: File) {
        // add returns false when the path is already present, so only the first caller per path
        // starts a thread.
        if (!asked.add(folder.path)) return
        Thread({
            var size = 0L
            runCatching {
                Files.walkFileTree(folder.toPath(), object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Only regular files count; symlinks are not followed by walkFileTree, so
                        // linked targets are never summed.
                        if (attrs.isRegularFile) size += attrs.size()
                        return FileVisitResult.CONTINUE
                    }
                    // Unreadable entries are skipped so one denied file does not abort the whole
                    // walk.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                })
            }.onSuccess {
                // The snapshot map is written only through StoresState.post, never from this
                // walker thread.
                StoresState.post { known[folder.path] = size }
            }.onFailure {
                asked.remove(folder.path)  // allow a retry on next request
            }
        }, "folder-size").start()
    }
}
