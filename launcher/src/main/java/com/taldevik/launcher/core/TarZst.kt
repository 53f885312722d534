package com.taldevik.launcher.core

import android.util.Log
import io.airlift.compress.zstd.ZstdInputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/** Extracts `.tar.zst` archives (zstd-compressed tar). */
object TarZst {
    private const val TAG = "TarZst"
    private const val OWNER_EXECUTE = 0x40 // 0100 octal

    /**
     * Unpacks the tar.zst read from [input] into [dest], keeping directories, symlinks, hard
     * links and the owner-execute bit. Entries that would land outside [dest] fail the whole
     * extract. Returns false on any error; [dest] may then hold a partial tree.
     */
    fun extract(input: InputStream, dest: File): Boolean = try {
        dest.mkdirs()
        TarArchiveInputStream(ZstdInputStream(input.buffered())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                // "./", the archive root itself, is already there.
                if (entry.isDirectory && entry.name.split('/').all { it.isEmpty() || it == "." }) continue
                val target = ArchivePaths.inside(dest, entry.name)
                    ?: throw IllegalStateException("entry outside the archive root: ${entry.name}")
                val path = target.toPath()
                when {
                    entry.isDirectory -> target.mkdirs()
                    entry.isSymbolicLink -> {
                        target.parentFile?.mkdirs()
                        Files.deleteIfExists(path)
                        Files.createSymbolicLink(path, Paths.get(entry.linkName))
                    }
                    entry.isLink -> {
                        val source = ArchivePaths.inside(dest, entry.linkName)
                            ?: throw IllegalStateException("link outside the archive root: ${entry.linkName}")
                        target.parentFile?.mkdirs()
                        Files.deleteIfExists(path)
                        Files.copy(source.toPath(), path)
                    }
                    // Devices and fifos have no place in a payload.
                    entry.isCharacterDevice || entry.isBlockDevice || entry.isFIFO -> Unit
                    entry.isFile -> {
                        target.parentFile?.mkdirs()
                        // A symlink left at this path by an earlier entry is replaced, not written through.
                        if (Files.isSymbolicLink(path)) Files.delete(path)
                        target.outputStream().use { FileUtils.copy(tar, it) }
                        if (entry.mode and OWNER_EXECUTE != 0) target.setExecutable(true, false)
                    }
                    else -> Unit
                }
            }
        }
        true
    } catch (e: Exception) {
        Log.w(TAG, "extract into $dest failed", e)
        false
    }
}
