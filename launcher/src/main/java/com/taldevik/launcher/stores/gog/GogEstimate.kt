/*
 * Estimates a GOG update before it runs and checks byte ranges of files. calculate compares the
 * target manifest with the record the folder came from and sums what must be fetched and staged.
 * range hashes one slice of a file against an expected md5.
 */
package com.taldevik.launcher.stores.gog

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.json.JSONArray

/** What a GOG transfer into an install folder will download and how much room it takes. */
object GogEstimate {
    /** [download] bytes to fetch; [required] bytes of free space the new files need beside the old ones. */
    class Estimate(val download: Long, val required: Long)

    /**
     * Files of [target] that the folder already holds as [before] had them (same size, same md5)
     * stay; every other file is fetched: its delta from [deltas] when the [native] engine applies
     * them, else its compressed chunks, and it is staged whole before it replaces the old one.
     */
    fun calculate(folder: File, before: GogInstallRecord, target: GogInstallRecord, deltas: JSONArray, native: Boolean): Estimate {
        /**
         * Paths match case-insensitively, so "Game.EXE" in one manifest meets "game.exe" in the
         * other.
         */
        val had = before.files.objects().associate { it.optString("path").lowercase() to it.optString("md5") }
        val patched = if (native) deltas.objects().associateBy { it.optString("path").lowercase() } else emptyMap()
        var download = 0L
        var staged = 0L
        for (entry in target.files.objects()) {
            if (entry.optBoolean("directory")) continue
            val path = entry.getString("path")
            val size = entry.optLong("size")
            // A path GogFiles.inside rejects counts as missing and is fetched.
            val file = runCatching { GogFiles.inside(folder, path) }.getOrNull()
            val md5 = entry.optString("md5")
            // Kept only when the file has the target size and the old record gave it the same md5;
            // the file itself is not hashed here.
            if (file != null && file.isFile && file.length() == size && md5.isNotEmpty() && had[path.lowercase()] == md5) continue
            val chunks = (patched[path.lowercase()] ?: entry).optJSONArray("chunks")?.objects().orEmpty()
            // Sums compressed chunk sizes, taken from the delta when there is one; with no chunks
            // or a zero sum, the full size counts. A 10 MB file whose chunks compress to 3 MB and
            // 1 MB adds 4 MB to download and 10 MB to required.
            download += chunks.sumOf { it.optLong("compressedSize") }.takeIf { it > 0 } ?: size
            staged += size
        }
        return Estimate(download, staged)
    }

    /** True when the [size] bytes of [file] from [offset] have the md5 [md5]. */
    fun range(file: File, offset: Long, size: Long, md5: String): Boolean {
        if (offset < 0 || offset + size > file.length()) return false
        val digest = MessageDigest.getInstance("MD5")
        RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            val buffer = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                // Reads at most 64 KiB at a time, so 100 KiB goes as 65536 then 36864 bytes. An
                // early end of file fails the check.
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) return false
                digest.update(buffer, 0, n)
                left -= n
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(md5, ignoreCase = true)
    }
}
