/*
 * Finds download sources for a launcher AppImage, a runtime archive and a GLES package, and checks
 * downloaded files by hash, ETag or header. launcher() reads one unfollowed redirect and takes the
 * version from the target path. runtime() fetches a version file, then the matching checksum list,
 * and returns a Source that carries the SHA-256. The network helpers return null on any exception
 * or unexpected status instead of throwing. Every file check reads through digest(), which hashes
 * a byte range in 1 MiB chunks.
 */
package com.taldevik.launcher.stores.epic

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

object EpicClientSources {
    const val LAUNCHER_URL =
        "https://launcher-public-service-prod06.ol.epicgames.com/launcher/api/installer/download/" +
            "EpicGamesLauncher-x86_64.AppImage"
    const val LAUNCHER_FILE = "EpicGamesLauncher-x86_64.AppImage"

    const val RUNTIME_BASE = "https://repo.steampowered.com/steamrt4/images/"
    const val RUNTIME_FILE =
        "com.valvesoftware.SteamRuntime.Platform-amd64,i386-steamrt4-runtime.tar.gz"

    const val GLES_FILE = "libgles2_1.7.0-1+b2_amd64.deb"
    const val GLES_URL =
        "https://deb.debian.org/debian/pool/main/libg/libglvnd/$GLES_FILE"
    const val GLES_SHA256 =
        "e12c18aa77939d122ee1dea520ba0440b97dc19200b7396e03dff03a3ece74c1"

    /**
     * Accepted versions are 1 to 64 characters from letters, digits, '.', '_', '+' and '-'.
     */
    private val VERSION = Regex("[A-Za-z0-9._+-]{1,64}")
    /**
     * A checksum line is 64 hex digits, whitespace, an optional '*' binary marker, then the file
     * name.
     */
    private val SUM = Regex("^([0-9a-fA-F]{64})\\s+\\*?(.+)$")
    const val USER_AGENT = "TaldeVik"

    /**
     * sha256 stays null when no checksum is known, as with launcher().
     */
    class Source(
        val url: String,
        val version: String,
        val sha256: String? = null,
    )

    fun launcher(): Source? {
        val url = redirect(LAUNCHER_URL) ?: return null
        val version = launcherVersion(url) ?: return null
        return Source(url, version)
    }

    /**
     * Only https locations whose raw path holds /Builds/EGLv2/<segment>/Linux/ give a version; a
     * segment of 1.2%2B3 or 1.2+3 both decode to 1.2+3.
     */
    fun launcherVersion(location: String): String? {
        val uri = runCatching { URI(location) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        val match = Regex("/Builds/EGLv2/([^/]+)/Linux/")
            .find(uri.rawPath ?: return null) ?: return null
        val raw = match.groupValues[1]
        // Keep a literal '+' in the version instead of decoding it to a space.
        val version = runCatching {
            URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        }.getOrNull() ?: return null
        // "." and ".." pass the VERSION pattern, so they are rejected separately.
        return version.takeIf { VERSION.matches(it) && it !in setOf(".", "..") }
    }

    fun runtime(): Source? {
        // The version must also start with "4."; any failed fetch or check makes the whole result
        // null.
        val latest = text("${RUNTIME_BASE}latest-public-stable/VERSION.txt")
            ?.trim()
            ?.takeIf { VERSION.matches(it) && it.startsWith("4.") }
            ?: return null
        val sums = text("$RUNTIME_BASE$latest/SHA256SUMS") ?: return null
        val hash = sha256For(sums, RUNTIME_FILE) ?: return null
        return Source(
            url = "$RUNTIME_BASE$latest/${RUNTIME_FILE.replace(",", "%2C")}",
            version = latest,
            sha256 = hash,
        )
    }

    fun gles() = Source(GLES_URL, "1.7.0-1+b2", GLES_SHA256)

    /**
     * The first line whose trimmed name equals file wins, and its hash is lowercased to match
     * hex(); if no line matches, the result is null.
     */
    fun sha256For(sums: String, file: String): String? =
        sums.lineSequence()
            .mapNotNull { SUM.find(it.trim()) }
            .firstOrNull { it.groupValues[2].trim() == file }
            ?.groupValues
            ?.get(1)
            ?.lowercase()

    /**
     * Redirects are not followed, so the Location header can be read. Only a 3xx response with a
     * Location returns a value, and a relative Location is resolved against url.
     */
    private fun redirect(url: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 20_000
                    readTimeout = 20_000
                    setRequestProperty("User-Agent", USER_AGENT)
                }
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (code !in 300..399 || location == null) {
                null
            } else {
                URI(url).resolve(location).toString()
            }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Returns the body decoded as UTF-8 only for a 200 response.
     */
    private fun text(url: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 30_000
                    setRequestProperty("User-Agent", USER_AGENT)
                }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    // Returns null when the ETag cannot be checked (unknown format, weak tag or no fitting part size).
    fun etagMatches(
        file: File,
        etag: String,
    ): Boolean? {
        val value =
            Regex("^(?:W/)?\"?([0-9a-fA-F]{32})(?:-(\\d+))?\"?$")
                .matchEntire(etag.trim())
                ?: return null
        if (etag.trim().startsWith("W/")) return null
        val md5 = value.groupValues[1].lowercase()
        val parts = value.groupValues[2].toLongOrNull()
        // For example, a 12 MiB file tagged "-2" keeps the 8 and 10 MiB sizes, since 12 split by
        // either gives 2 parts. 5 MiB gives 3 parts and 15 MiB gives 1, so both are dropped.
        if (parts != null) {
            // Multipart ETag: try every common part size that yields the given part count.
            val matches =
                PART_MIB
                    .map { it shl 20 }
                    .filter { size -> (file.length() + size - 1L) / size == parts }
            if (matches.isEmpty()) return null
            return matches.any { multipart(file, it) == md5 }
        }
        // Without a part count, the tag is compared with the plain MD5 of the whole file.
        return digest(file, "MD5", 0, file.length()).hex() == md5
    }

    /**
     * Builds the MD5 of the concatenated raw MD5 digests of each partSize chunk; the last chunk
     * may be shorter.
     */
    private fun multipart(
        file: File,
        partSize: Long,
    ): String {
        val digest = MessageDigest.getInstance("MD5")
        var offset = 0L
        while (offset < file.length()) {
            digest.update(digest(file, "MD5", offset, minOf(file.length(), offset + partSize)))
            offset += partSize
        }
        return digest.digest().hex()
    }

    fun sha256(file: File): String = digest(file, "SHA-256", 0, file.length()).hex()

    /**
     * Hashes bytes from start up to end, exclusive. It stops early at end of file, so it hashes
     * only the bytes that exist.
     */
    private fun digest(
        file: File,
        algorithm: String,
        start: Long,
        end: Long,
    ): ByteArray {
        val digest = MessageDigest.getInstance(algorithm)
        RandomAccessFile(file, "r").use { stream ->
            stream.seek(start)
            val buffer = ByteArray(1024 * 1024)
            var remaining = end - start
            while (remaining > 0) {
                val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
                remaining -= read
            }
        }
        return digest.digest()
    }

    /**
     * Two lowercase hex digits per byte, matching the lowercased inputs it is compared with.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    // Checks for the ELF magic followed by the AppImage type 2 marker ("AI" 0x02).
    fun isAppImage(file: File): Boolean =
        runCatching {
            // A file shorter than 11 bytes makes readFully throw, which getOrDefault turns into
            // false.
            RandomAccessFile(file, "r").use { stream ->
                val header = ByteArray(11).also(stream::readFully)
                header[0] == 0x7F.toByte() &&
                    header[1] == 'E'.code.toByte() &&
                    header[2] == 'L'.code.toByte() &&
                    header[3] == 'F'.code.toByte() &&
                    header[8] == 'A'.code.toByte() &&
                    header[9] == 'I'.code.toByte() &&
                    header[10] == 2.toByte()
            }
        }.getOrDefault(false)

    /**
     * Candidate part sizes in MiB; etagMatches shifts them by 20 to get bytes.
     */
    private val PART_MIB = longArrayOf(5, 8, 10, 15, 16, 25, 32, 50, 64, 100, 128, 256, 512)
}
