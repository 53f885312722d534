package com.taldevik.launcher.core

import com.taldevik.launcher.stores.formatBytes
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption

/** Small file helpers shared by the runtime, session and store code. */
object FileUtils {

    /** Copies [input] to [output] to the end of the stream; returns the byte count. Neither is closed. */
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output, 64 * 1024)

    /**
     * Deletes [file] and, for a directory, everything below it. A symlink is removed itself and
     * never followed, so nothing outside the tree is touched. Returns whether the path is gone.
     */
    fun delete(file: File): Boolean {
        val path = file.toPath()
        if (!Files.isSymbolicLink(path) && file.isDirectory) clear(file)
        file.delete()
        return !Files.exists(path, LinkOption.NOFOLLOW_LINKS)
    }

    /** Empties the directory [dir] and keeps the directory itself; symlinks inside are unlinked, not followed. */
    fun clear(dir: File) {
        if (Files.isSymbolicLink(dir.toPath())) return
        for (child in dir.listFiles() ?: return) delete(child)
    }

    /** The whole file as UTF-8 text, or null when it is missing or cannot be read. */
    fun readString(file: File): String? = runCatching { file.readText() }.getOrNull()

    /** A size in bytes as text, such as "512 KB" or "1.5 GB". */
    fun sizeToString(bytes: Long): String = formatBytes(bytes)
}
