/*
 * Tails a log across polls, keeping the byte offset, an unfinished trailing line, the file key and
 * the first 64 bytes. A complete line that matches the device-loss pattern sets a latch. Once set,
 * every later poll() returns true without reading. A read error counts as false for that poll.
 */
package com.taldevik.launcher.gpu

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Watches the vrcompositor log for a Vulkan device loss.
 */
class SteamVrDeviceLossLog(private val file: File) {
    private var partial = ""
    /**
     * Starting at the current end skips content written before construction, unless the file later
     * looks replaced or truncated.
     */
    private var position = file.length()
    private var identity: Any? = identity()
    /**
     * Up to 64 leading bytes; an empty array, as on a read failure, turns the prefix comparison
     * off.
     */
    private var prefix = runCatching {
        RandomAccessFile(file, "r").use { raw ->
            ByteArray(minOf(64L, raw.length()).toInt()).also(raw::readFully)
        }
    }.getOrDefault(ByteArray(0))
    private var handled = false

    private fun identity(): Any? = runCatching {
        Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).fileKey()
    }.getOrNull()

    /** True once a device loss has been seen; stays true afterwards. */
    fun poll(): Boolean {
        if (handled) return true
        if (!file.isFile) return false
        return runCatching {
            val currentIdentity = identity()
            val found = RandomAccessFile(file, "r").use { raw ->
                val currentPrefix = ByteArray(minOf(64L, raw.length()).toInt()).also(raw::readFully)
                // A replaced or truncated log is read again from the start.
                if (currentIdentity != identity || raw.length() < position ||
                    (prefix.isNotEmpty() && !currentPrefix.take(prefix.size).toByteArray().contentEquals(prefix))
                ) {
                    position = 0L
                    partial = ""
                }
                identity = currentIdentity
                prefix = currentPrefix
                // Bound every read to the newest MAX_READ bytes.
                if (raw.length() - position > MAX_READ) {
                    // Example: with 300 KiB unread from offset 0, reading restarts at 172 KiB, and
                    // the stale partial line is dropped.
                    position = raw.length() - MAX_READ
                    partial = ""
                }
                raw.seek(position)
                val bytes = ByteArray(minOf(MAX_READ, raw.length() - position).toInt()).also(raw::readFully)
                position = raw.filePointer
                val chunk = partial + String(bytes, Charsets.UTF_8)
                val newline = chunk.lastIndexOf('\n')
                // Text after the last newline waits for the next poll, capped at 2048 chars; with
                // no newline at all, the poll returns false.
                partial = chunk.substring(newline + 1).takeLast(2 * 1024)
                newline >= 0 && isDeviceLoss(chunk.substring(0, newline + 1))
            }
            handled = found
            found
        }.getOrDefault(false)
    }

    companion object {
        private const val MAX_READ = 128 * 1024L
        /**
         * Matches the error name or "vkerror = -4" as whole words, in any case; the Regex is
         * rebuilt on each call.
         */
        internal fun isDeviceLoss(text: String): Boolean = Regex(
            """\bVK_ERROR_DEVICE_LOST\b|\bvkerror\s*=\s*-4\b""", RegexOption.IGNORE_CASE
        ).containsMatchIn(text)
    }
}
