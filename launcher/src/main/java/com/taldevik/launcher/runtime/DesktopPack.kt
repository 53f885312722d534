package com.taldevik.launcher.runtime

import com.taldevik.launcher.core.ArchivePaths
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.Hashes
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.zip.GZIPInputStream

/**
 * The desktop pack: an overlay installed into a runtime root and tracked by
 * a gzipped file listing, so it can be sized, finished and removed again.
 */
object DesktopPack {
    private const val STATUS = "var/lib/dpkg/status"
    /** Copy of the dpkg status saved before the overlay; merged back in
     *  [finishInstall]. */
    private const val STATUS_BEFORE = "var/lib/dpkg/status.taldevik"
    /** Kept after a completed install as the merge BASE for [remove]. */
    private const val PACK_STATUS = "usr/share/taldevik/desktop/dpkg-status"
    private const val ORIGINALS = "usr/share/taldevik/desktop/originals"
    private const val MANIFEST = "usr/share/taldevik/desktop/files.tsv.gz"
    const val META = "usr/share/taldevik/desktop"
    /** Pack identity as JSON (tag, url, sha256, size). */
    const val INFO = "usr/share/taldevik/desktop-pack.json"

    data class Info(val tag: String, val url: String, val sha256: String, val size: Long)

    /** The pack identity from [INFO], or null when it is missing or
     *  unreadable. */
    fun info(root: File): Info? = runCatching {
        JSONObject(FileUtils.readString(File(root, INFO)) ?: return null).run {
            Info(getString("tag"), getString("url"), getString("sha256"), getLong("size"))
        }
    }.getOrNull()

    data class Entry(
        val kind: Char, val type: Char, val size: Long, val value: String, val path: String,
    ) {
        companion object {
            /** Five TAB-separated fields; splitting to exactly 5 means a path
             *  may itself contain TABs. */
            fun parse(line: String): Entry? {
                val cols = line.split('\t', limit = 5)
                if (cols.size != 5 || cols[0].length != 1 || cols[1].length != 1) return null
                return Entry(cols[0][0], cols[1][0], cols[2].toLongOrNull() ?: return null,
                    cols[3], cols[4])
            }
        }
    }

    fun installed(root: File): Boolean = File(root, MANIFEST).isFile

    fun entries(root: File): List<Entry> =
        GZIPInputStream(File(root, MANIFEST).inputStream()).bufferedReader().useLines { lines ->
            lines.mapNotNull(Entry.Companion::parse).toList()
        }

    /** Total size of the new ('N') regular files in the listing; zero when
     *  not installed. */
    fun installedSize(root: File): Long =
        if (installed(root)) entries(root).filter { it.kind == 'N' && it.type == 'F' }
            .sumOf { it.size } else 0L

    /**
     * Called BEFORE the overlay: saves the current dpkg status once as
     * [STATUS_BEFORE].
     */
    fun prepareInstall(root: File) {
        val status = File(root, STATUS)
        val before = File(root, STATUS_BEFORE)
        if (!before.exists() && status.isFile) {
            Files.copy(status.toPath(), before.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
        }
    }

    /**
     * Called AFTER the overlay: removes the `R` rows (deepest first), keeps
     * the pack's dpkg status as [PACK_STATUS] and merges the status saved by
     * [prepareInstall] into it, then drops the saved copy.
     */
    fun finishInstall(root: File) {
        for (e in entries(root).filter { it.kind == 'R' }.sortedByDescending { it.path.length }) {
            val dst = inside(root, e.path) ?: continue
            if (e.type == 'D') dst.delete()
            else Files.deleteIfExists(dst.toPath())
        }

        val status = File(root, STATUS)
        val pack = File(root, PACK_STATUS)
        if (status.isFile && !pack.exists()) {
            Files.copy(status.toPath(), pack.toPath())
        }
        val before = File(root, STATUS_BEFORE)
        val originals = File(File(root, ORIGINALS), STATUS)
        if (before.isFile && originals.isFile && status.isFile) writeStatus(
            status,
            mergeStatus(originals.readText(), pack.readText(), before.readText()),
        )
        Files.deleteIfExists(before.toPath())
    }

    /**
     * Three-way merge of dpkg status files, stanza by stanza (keyed by
     * Package and Architecture): stanzas that [mine] changed or dropped
     * relative to [base] are applied to [target] wherever [target] still
     * holds the [base] version.
     */
    internal fun mergeStatus(base: String, target: String, mine: String): String {
        val baseStanzas = stanzas(base)
        val merged = LinkedHashMap(stanzas(target))
        val mineStanzas = stanzas(mine)
        for ((key, value) in mineStanzas) {
            if (baseStanzas[key] != value && merged[key] == baseStanzas[key]) merged[key] = value
        }
        for (key in baseStanzas.keys) {
            if (!mineStanzas.containsKey(key) && merged[key] == baseStanzas[key]) merged.remove(key)
        }
        return merged.values.joinToString("") { it + "\n\n" }
    }

    private fun stanzas(text: String): Map<String, String> {
        fun field(lines: List<String>, name: String): String =
            lines.firstOrNull { it.startsWith("$name:") }?.substringAfter(':')?.trim() ?: ""

        val map = LinkedHashMap<String, String>()
        for (stanza in Regex("\n\n").split(text).map { it.trim('\n') }.filter { !it.isBlank() }) {
            val lines = stanza.lines()
            map[field(lines, "Package") + ":" + field(lines, "Architecture")] = stanza
        }
        return map
    }

    // Written to a sibling file that keeps the original's attributes, then
    // moved over the status atomically.
    private fun writeStatus(status: File, merged: String) {
        val tmp = LinuxRuntimeInstaller.partFile(status).toPath()
        Files.deleteIfExists(tmp)
        Files.copy(status.toPath(), tmp, StandardCopyOption.COPY_ATTRIBUTES)
        Files.write(tmp, merged.toByteArray(), StandardOpenOption.TRUNCATE_EXISTING)
        Files.move(tmp, status.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Reverses the install: restores `C` and `R` rows from [ORIGINALS],
     * deletes the `N` files that still have the listed content and then the
     * directories left empty, merges the dpkg status and drops [META].
     */
    fun remove(root: File, progress: (Int) -> Unit = {}): Result {
        val rows = entries(root)
        val originals = File(root, ORIGINALS)
        val live = File(root, STATUS)
        val currentStatus = if (live.isFile) live.readText() else null
        var kept = 0
        var restored = 0
        for (e in rows.filter { it.kind == 'C' || it.kind == 'R' }) {
            val dst = inside(root, e.path) ?: continue
            if (e.type == 'D') { dst.mkdirs(); continue }
            if (e.kind == 'C' && !e.path.startsWith("var/lib/dpkg/") &&
                !dst.matchesOrMissing(e)) { kept++; continue }  // user-touched system path
            val orig = inside(originals, e.path) ?: continue
            val origPath = orig.toPath()
            if (!Files.exists(origPath, LinkOption.NOFOLLOW_LINKS)) continue
            dst.parentFile?.mkdirs()
            // Stage the original next to the target, then move it into place.
            val part = LinuxRuntimeInstaller.partFile(dst).toPath()
            Files.deleteIfExists(part)
            if (Files.isSymbolicLink(origPath)) {
                Files.createSymbolicLink(part, Files.readSymbolicLink(origPath))
            } else {
                Files.copy(origPath, part, StandardCopyOption.COPY_ATTRIBUTES)
            }
            // A directory in the way is removed before the move replaces it.
            if (Files.isDirectory(dst.toPath(), LinkOption.NOFOLLOW_LINKS)) FileUtils.delete(dst)
            Files.move(part, dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
            restored++
        }
        var removed = 0
        val dirs = mutableListOf<File>()
        val files = rows.filter { it.kind == 'N' }
        for ((i, e) in files.withIndex()) {
            val dst = inside(root, e.path)
            if (dst == null) kept++
            else when (e.type) {
                'D' -> dirs.add(dst)
                else -> if (dst.matches(e)) {
                    Files.deleteIfExists(dst.toPath()); removed++
                } else if (Files.exists(dst.toPath(), LinkOption.NOFOLLOW_LINKS)) kept++
            }
            if (i % 2000 == 0) progress(i * 100 / files.size.coerceAtLeast(1))
        }
        // Deepest first, and only dirs our removal then left EMPTY: a surviving
        // child keeps its parent.
        dirs.sortedByDescending { it.path.length }.forEach {
            if (Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                it.list()?.isEmpty() == true) it.delete()
        }
        val pack = File(root, PACK_STATUS)
        if (currentStatus != null && pack.isFile && live.isFile) writeStatus(live,
            mergeStatus(pack.readText(), live.readText(), currentStatus))
        // Metadata goes last, so an interrupted removal can be run again.
        FileUtils.delete(File(root, META))
        return Result(removed, restored, kept)
    }

    data class Result(val removed: Int, val restored: Int, val kept: Int)

    private fun File.matchesOrMissing(e: Entry) =
        !Files.exists(toPath(), LinkOption.NOFOLLOW_LINKS) || matches(e)

    /** True when the path still has the listed content: a regular file of
     *  the listed size and SHA-256, or a symlink to the listed target. */
    private fun File.matches(e: Entry): Boolean {
        val p = toPath()
        return when (e.type) {
            'F' -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) &&
                length() == e.size && Hashes.sha256(this).equals(e.value, true)
            'L' -> Files.isSymbolicLink(p) && Files.readSymbolicLink(p).toString() == e.value
            else -> false
        }
    }

    internal fun inside(root: File, path: String): File? {
        if (path.isEmpty() || path.startsWith("/")) return null
        val clean = Paths.get(path).normalize()
        if (clean.toString().isEmpty() || clean.startsWith("..")) return null
        val parent = clean.parent?.toString()
        // Reuse the archive-safety policy for the parent directory instead of
        // resolving the listed path directly.
        val contained = if (parent == null) root else ArchivePaths.inside(root, parent) ?: return null
        return File(contained, clean.fileName.toString())
    }
}
