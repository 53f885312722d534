/*
 * Keeps GOG installation files inside a game folder. Relative paths from GOG metadata are resolved
 * under the folder with escape and symbolic-link checks. JSON metadata is written through a synced
 * temporary file and a replacing move. Installed files are checked against their listed size and a
 * digest or chunk ranges. validate screens a whole file list, and every path here passes through
 * inside, so the same path rules apply everywhere.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.stores.StoreGameSidecar
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object GogFiles {
    /**
     * The metadata directory is resolved through inside too, and mkdirs creates it before journal
     * or callers place files in it.
     */
    fun dir(folder: File): File = inside(folder, ".taldevik-gog").apply { mkdirs() }
    fun journal(folder: File): File = File(dir(folder), "operation.json")

    // Resolves a relative GOG path below root, rejecting escapes and symbolic links on the way.
    fun inside(root: File, raw: String): File {
        // Backslashes become slashes so Windows-style paths split on one separator; the check then
        // rejects blank, absolute, colon-bearing or NUL-bearing paths and any empty, "." or ".."
        // segment, so "a//b" fails.
        val path = raw.replace('\\', '/')
        require(path.isNotBlank() && !path.startsWith('/') && !path.contains(':') && !path.contains('\u0000') &&
            path.split('/').none { it.isEmpty() || it == "." || it == ".." }) { "Invalid GOG path: $raw" }
        var child = root.canonicalFile
        for (part in path.split('/')) {
            child = File(child, part)
            // Each intermediate segment is tested, because a linked directory midway would
            // redirect later segments.
            require(!Files.isSymbolicLink(child.toPath())) { "GOG path is a symbolic link: $raw" }
        }
        // The canonical comparison catches any escape the segment checks missed; the returned file
        // is the non-canonical child.
        require(child.canonicalFile.toPath().startsWith(root.canonicalFile.toPath())) { "GOG path leaves installation" }
        return child
    }

    fun read(file: File): JSONObject? {
        require(!Files.isSymbolicLink(file.toPath())) { "GOG metadata is a symbolic link" }
        // A missing file gives null, while text that is not valid JSON throws from the JSONObject
        // constructor.
        return file.takeIf(File::exists)?.let { JSONObject(it.readText()) }
    }

    // Writes to a synced temporary file first, then moves it over the target.
    fun write(file: File, value: JSONObject) {
        require(!Files.isSymbolicLink(file.toPath()))
        file.parentFile.mkdirs()
        // The temporary file sits beside the target so the move stays on one file system.
        val temp = File.createTempFile("", ".stage", file.parentFile)
        try {
            FileOutputStream(temp).use {
                it.write(value.toString().toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            replace(temp, file)
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // staged file.
            temp.delete()
        }
    }

    fun replace(from: File, to: File) {
        require(!Files.isSymbolicLink(to.toPath()))
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun hash(file: File, algorithm: String = ""): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use {
            // Blocks of 131072 bytes let large files be hashed without loading them whole.
            val buffer = ByteArray(1 shl 17)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "".format(it) }
    }

    fun matches(folder: File, entry: JSONObject): Boolean {
        val relative = entry.getString("path")
        val file = inside(folder, relative)
        // NOFOLLOW_LINKS makes a linked leaf a mismatch, and a wrong size fails before any
        // hashing.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() != entry.getLong("size")) {
            return false
        }
        val expected = entry.optString("")
        if (expected.matches(Regex(""))) {
            return hash(file).equals(expected, true)
        }
        // SHA-256 is used only when the earlier digest field fails its pattern.
        val sha = entry.optString("sha256")
        if (sha.isNotBlank()) {
            return hash(file, "SHA-256").equals(sha, true)
        }
        // Without a whole-file digest, each chunk is checked at its running offset.
        val chunks = entry.optJSONArray("chunks")?.objects().orEmpty()
            return if (chunks.isNotEmpty()) {
            var offset = 0L
            // Offsets accumulate by chunk size, so sizes 100 and 50 are checked at 0 and 100; all
            // stops at the first failing chunk.
            chunks.all { chunk -> GogEstimate.range(file, offset, chunk.getLong("size"), chunk.getString("")).also { offset += chunk.getLong("size") } }
        } else {
            // With no digest and no chunks, only an empty file matches.
            file.length() == 0L
        }
    }

    fun validate(files: JSONArray, folder: File) {
        val seen = HashSet<String>()
        val directories = HashMap<String, String>()
        for (entry in files.objects()) {
            val path = entry.getString("path").replace('\\', '/')
            // Called for its checks alone; it throws on an invalid or escaping path.
            inside(folder, path)
            require(!path.startsWith(".taldevik-", true) && path != StoreGameSidecar.FILE) {
                "GOG content overlaps launcher metadata"
            }
            require(seen.add(path.lowercase(Locale.ROOT))) { "GOG paths differ only by case: $path" }
            var prefix = ""
            var current = folder
            for (part in path.split('/')) {
                prefix = if (prefix.isEmpty()) part else "$prefix/$part"
                // The first spelling of each lowercased prefix is kept, so "game/x" after "Game/y"
                // finds "Game" stored under "game" and fails.
                require(directories.putIfAbsent(prefix.lowercase(Locale.ROOT), prefix) == null || directories[prefix.lowercase(Locale.ROOT)] == prefix) {
                    "GOG directory paths differ only by case: $path"
                }
                // A directory that does not exist yet lists null, which skips this on-disk case
                // check.
                current.list()?.any { it != part && it.equals(part, true) }?.let {
                    require(!it) { "An existing path differs only by case: $path" }
                }
                current = File(current, part)
            }
        }
    }
}
