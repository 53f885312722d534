package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/** One itch.io install: downloads the chosen upload, extracts it into the game folder and
 *  reports progress straight to the queue. */
class ItchInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {

    /**
     * Set by cancel() from another thread and polled inside every read loop.
     */
    private val cancelled = AtomicBoolean(false)
    /** The sidecar found before this run; an update carries its args and env forward. */
    private var previous: StoreGameSidecar? = null
    /**
     * Fixed once per run; both the cleanup and the commit paths depend on it.
     */
    private var updating = false
    /** The folder the install extracts into: the live one on a first install, a staging
     *  directory on an update so a failed or cancelled pull leaves the working copy intact. */
    private var work: File = folder

    override fun run(handle: DownloadQueue.JobHandle): String? {
        val key = ItchAuth.key(app)
        if (key.isBlank()) error(app.getString(R.string.stores_sync_sign_in))

        val keyId = item.extra["downloadKeyId"] ?: ""
        // A paid game can only be fetched under a download key id.
        if (keyId.isBlank() && !item.isFree) error(app.getString(R.string.stores_itch_not_owned))
        val gameId = ItchGame.resolveId(item) ?: error(app.getString(R.string.stores_itch_no_game))
        previous = StoreGameSidecar.read(folder)
        // A folder that was installed, or was left mid-update, is updated through staging rather
        // than overwritten in place.
        updating = previous?.isInstalled() == true || previous?.state == "updating"
        // A previous run of this same game that stopped mid-install left partial files behind.
        val resuming = previous?.state == "installing" && previous?.id == item.id
        // Begins the install record for this folder before anything is fetched.
        StoreInstalls.begin(folder, Store.ITCH, item.id, item.title, item.imageUrl, item.imageUrl)

        handle.stage(DownloadStage.MANIFEST)
        val uploads = ItchApi.uploads(key, gameId, keyId)
        val wanted = item.extra["uploadId"].orEmpty()
        val upload = (if (wanted.isNotBlank()) ItchUploads.byId(uploads, wanted)
            else ItchUploads.windows(uploads))
            ?: error(app.getString(R.string.stores_itch_no_upload))
        val uploadId = upload.optString("id")
        val filename = ItchUploads.filename(upload)
        val bytes = ItchUploads.size(upload)

        // The archive downloads into a scratch directory; only the extraction lands in the
        // game folder.
        val scratch = StoreInstallRoot.scratchDir(
            app, Store.ITCH, item.id,
        ).apply { mkdirs() }
        val archive = File(scratch, filename.ifBlank { "download.bin" })

        val gameDir = try {
            handle.stage(DownloadStage.DOWNLOAD)
            val updatedAt = upload.optString("updated_at", upload.optString("updatedAt"))
            download(key, keyId, uploadId, updatedAt, archive, bytes, handle)
            if (cancelled.get()) return null

            handle.stage(DownloadStage.INSTALL)
            install(archive, filename, handle, resuming)
        } catch (error: Throwable) {
            // A cancelled run leaves cleanup to cancel(), which sweeps only when asked to delete
            // files, so partial bytes can survive for a resume.
            if (!cancelled.get()) dropCaches(scratch)
            throw error
        }
        // A null directory means either a cancel or that no exe was found; only the second is
        // reported as an error.
        if (gameDir == null) {
            // A cancelled pull is abandoned quietly; a pull that produced nothing said why.
            if (cancelled.get()) return null
            dropCaches(scratch)
            error(app.getString(R.string.stores_itch_no_exe))
        }

        // The archive and scratch directory are removed only after a successful extraction, so a
        // failure before this point can still resume the download.
        archive.delete()
        StoreInstalls.deleteTree(scratch)
        val sidecar = StoreGameSidecar(
            store = Store.ITCH,
            id = item.id,
            title = item.title,
            exe = gameDir,
            args = previous?.args ?: emptyList(),
            env = previous?.env ?: emptyMap(),
            installVersion = upload.optString("updated_at", upload.optString("updatedAt")),
            installedAt = System.currentTimeMillis(),
            cover = item.imageUrl,
            hero = item.imageUrl,
            extra = mapOf("gameId" to gameId, "downloadKeyId" to keyId, "uploadId" to uploadId),
        )
        // Completion progress is reported through the same handle as the download and extraction.
        StoreInstalls.complete(app, folder, sidecar) { done, total ->
            handle.stageProgress(done.toLong(), total.toLong())
        }
        // Run only after the install completes, so a failed pull leaves the update still pending.
        ItchUpdates.applied(app, item.key)
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) dropCaches(StoreInstallRoot.scratchDir(
            app, Store.ITCH, item.id,
        ))
    }

    /** Removes the bytes a run collected and, on an update, the staged extraction. The merge
     *  and this sweep share a lock. */
    private fun dropCaches(scratch: File) {
        // On a first install the live folder holds only this run's files, so the whole install is
        // discarded along with the scratch bytes.
        if (!updating) {
            StoreInstalls.discard(app, folder, listOf(scratch))
            return
        }
        // Takes the same lock as commit(), so a cancel sweep never deletes the staging directory
        // halfway through a merge.
        synchronized(commit) {
            StoreInstalls.deleteTree(scratch)
            ItchStaging.delete(File(folder, ".taldevik-update"))
        }
    }

    private val commit = Any()

    /**
     * Streams [uploadId] to [dest], resuming a previous attempt with an HTTP Range request
     * instead of starting over. A journal beside the file keeps the partial bytes from being
     * spliced onto a different upload or version.
     */
    private fun download(
        key: String, keyId: String, uploadId: String, version: String, dest: File,
        expected: Long, handle: DownloadQueue.JobHandle,
    ) {
        val journal = File(dest.path + ".from")
        val mark = "$uploadId $version $expected"
        when {
            // When a partial file exists but its journal names a different upload, version or size
            // (or cannot be read), the bytes are thrown away and the journal rewritten, so a
            // resume only ever continues the same file. A mark looks like "77 v2 1048576".
            dest.isFile && runCatching { journal.readText() }.getOrNull() != mark -> {
                dest.delete(); journal.writeText(mark)
            }
            // With no partial file the journal is rewritten, so the next attempt tags whatever
            // bytes it collects.
            !dest.isFile -> { dest.delete(); journal.writeText(mark) }
        }
        // A file already at the expected size counts as finished and skips the network entirely.
        // An unknown size (zero or less) always downloads.
        if (expected > 0 && dest.length() == expected) {
            handle.progress(expected, expected)
            return
        }
        // At most two attempts. The second exists only for the 416 case below, which retries from
        // zero.
        repeat(2) {
            // Re-read per attempt: a 416 deletes the file and the loop needs a fresh offset.
            val resume = dest.length()
            val connection = (URL(ItchApi.downloadUrl(uploadId, keyId))
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/124.0 Safari/537.36",
                )
                setRequestProperty("Authorization", "Bearer $key")
                setRequestProperty("Accept", "*/*")
                if (resume > 0) setRequestProperty("Range", "bytes=$resume-")
            }
            try {
                val code = connection.responseCode
                // A 416 means the saved offset is past the end of what the server holds. The first
                // time, the partial file is dropped and the loop starts over; a second 416 falls
                // through to the failure below.
                if (code == 416 && it == 0) { dest.delete(); return@repeat }
                if (code !in 200..299) error(app.getString(R.string.stores_itch_download_failed, code))
                // A 200 to a Range request means the server ignored it; appending to those bytes
                // would splice two copies of the file together, so it is overwritten instead.
                val ranged = code == 206 && resume > 0
                if (resume > 0) handle.log(
                    if (ranged) "itch.io: resuming at $resume bytes"
                    else "itch.io: server ignored the resume, starting over",
                )
                // Progress starts at the resume offset only when the server really honoured the
                // range; otherwise the file is rewritten from byte zero.
                var done = if (ranged) resume else 0L
                var total = expected
                connection.contentLengthLong.takeIf { it > 0 }?.let {
                    // On a 206 the content length covers only the remaining bytes, so the offset
                    // is added back. Resuming at 400 with 600 left gives a total of 1000.
                    total = if (ranged) it + resume else it
                }
                handle.progress(done, total)
                val buffer = ByteArray(128 * 1024)
                connection.inputStream.use { input ->
                    FileOutputStream(dest, ranged).use { output ->
                        while (true) {
                            // A cancel returns without the truncation check, leaving the partial
                            // bytes and journal in place for a later resume.
                            if (cancelled.get()) return
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            handle.progress(done, total)
                        }
                    }
                    // A quietly truncated stream must not pass for a finished download.
                    if (total > 0 && done < total) {
                        error(app.getString(R.string.stores_itch_download_failed, code))
                    }
                }
                return
            } finally {
                runCatching { connection.disconnect() }
            }
        }
    }

    /** Empties a partially extracted install directory, keeping the sidecar that names it. */
    private fun clearPartialInstall() {
        folder.listFiles()?.forEach {
            // The store sidecar is the only file kept while clearing the folder.
            if (it.name == StoreGameSidecar.FILE) return@forEach
            if (it.isDirectory) StoreInstalls.deleteTree(it)
            else it.delete()
        }
    }

    /** Extracts the archive into the work folder and names the exe. */
    private fun install(
        archive: File, filename: String, handle: DownloadQueue.JobHandle, resuming: Boolean,
    ): String? {
        // An update extracts into a hidden subfolder of the game folder and is merged into place
        // only once an exe has been found.
        work = if (updating) File(folder, ".taldevik-update") else folder
        // A staging directory left by a pull that died mid-extraction must not feed this one.
        if (updating) ItchStaging.delete(work)
        work.mkdirs()
        // Files a previous run left half-written are cleared first.
        if (resuming) clearPartialInstall()

        val exe = try {
            val kind = sniff(archive, filename)
            when (kind) {
                "rar" -> unrar(archive, handle)
                "zip" -> unzip(archive, handle)
                "tar" -> untar(archive, null, handle)
                "gz", "xz", "bz2" -> untar(archive, kind, handle)
                    ?: single(archive, kind, handle)
                "7z" -> sevenZip(archive, handle)
                "exe" -> copy(archive, File(work, filename.ifBlank { "game.exe" }))
                // Anything unrecognised is kept as a bare file under its own name.
                else -> copy(archive, File(work, filename.ifBlank { "game" }))
            }
            // The archive name minus its last extension is offered as an exe hint: "Game.zip"
            // gives "Game".
            val extracted = filename.substringBeforeLast('.').ifBlank { null }
            // An update picks from the staged tree it just extracted.
            StoreExe.pick(work, extracted, item.title)
        } catch (error: Throwable) {
            if (updating) ItchStaging.delete(work)
            throw error
        }
        // With no exe there is nothing to launch, so an update throws away its staging and the
        // working copy stays as it was.
        if (exe.isNullOrBlank()) {
            handle.log("itch.io: no exe found in ${folder.name}")
            if (updating) ItchStaging.delete(work)
            return null
        }
        // A cancelled first install stops here too, though its extraction got as far as an exe.
        if (!updating && cancelled.get()) return null
        // False here means a cancel won the lock. The staging directory is gone by then, and run()
        // returns null because the cancel flag is set.
        if (updating && !commit()) return null
        return exe
    }

    /** Merges the staged update into the working copy; false when the pull was cancelled
     *  first. The claim and the merge share the lock with the cancel sweep, so exactly one
     *  side wins. */
    private fun commit(): Boolean = synchronized(commit) {
        // Checked under the lock, so once the merge starts, a later cancel cannot remove the
        // staged files it is reading.
        if (cancelled.get()) {
            ItchStaging.delete(work)
            return@synchronized false
        }
        try {
            // The folder is marked as updating before any file is merged. If marking fails, the
            // staged tree is dropped and the working copy is left untouched.
            StoreInstalls.markUpdating(folder)
        } catch (error: Throwable) {
            ItchStaging.delete(work)
            throw error
        }
        ItchStaging.merge(work, folder)
        ItchStaging.delete(work)
        true
    }

    /** The format a download actually is: magic bytes win, the extension is the fallback.
     *  An `.exe` is never sniffed. */
    private fun sniff(file: File, filename: String): String {
        val extension = filename.substringAfterLast('.', "").lowercase()
        if (extension == "exe") return "exe"
        // When the file cannot be read, the format falls back to the extension alone.
        val head = runCatching {
            file.inputStream().use { stream -> ByteArray(300).also { stream.read(it) } }
        }.getOrNull() ?: return extension
        fun at(offset: Int, vararg bytes: Int) =
            bytes.indices.all { head.getOrNull(offset + it) == bytes[it].toByte() }
        return when {
            at(0, 0x50, 0x4B) -> "zip"
            at(0, 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) -> "7z"
            at(0, 0x52, 0x61, 0x72, 0x21) -> "rar"
            at(0, 0x1F, 0x8B) -> "gz"
            at(0, 0x42, 0x5A, 0x68) -> "bz2"
            at(0, 0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00) -> "xz"
            // The ustar magic sits 257 bytes into the header.
            at(257, 0x75, 0x73, 0x74, 0x61, 0x72) -> "tar"
            else -> extension
        }
    }

    /** The path an entry lands at, refusing anything that would climb out of the folder. */
    private fun target(name: String): File? {
        // Backslashes are read as separators, so archives built with Windows paths nest properly
        // and cannot climb out through them.
        val dest = File(work, name.replace('\\', '/'))
        val root = work.canonicalPath
        val resolved = dest.canonicalPath
        // The separator is part of the prefix, so a sibling such as "game2" next to a root "game"
        // is not mistaken for a path inside it.
        return dest.takeIf { resolved == root || resolved.startsWith("$root${File.separator}") }
    }

    /** Extracts a RAR with the Linux runtime's bsdtar, reading its verbose output as progress. */
    private fun unrar(archive: File, handle: DownloadQueue.JobHandle) {
        if (!LinuxRuntime.isInstalled(app)) {
            error(app.getString(R.string.stores_itch_archive, "rar"))
        }
        var done = 0L
        var total = 0L
        fun run(extra: List<String>?, command: List<String>, onLine: (String) -> Unit) =
            GuestCommand.run(
                context = app, command = command,
                name = "itch-unrar", extraBinds = extra, mergeStderr = true,
            ) {
                // proot narrates itself; that is no complaint about the archive.
                if (!it.startsWith("proot ")) onLine(it)
            }
        // The work folder is bound into the guest only when it lies outside the app's own
        // directories.
        val extra = listOf(app.filesDir, app.cacheDir)
        // Null when the work folder already lies under the app's files or cache directory;
        // otherwise that path is passed as an extra volume.
        val binds = listOf(work.absolutePath).takeUnless {
            extra.any { root -> work.absolutePath.startsWith(root.absolutePath + "/") }
        }
        // A listing pass counts the entries for a real progress total.
        run(binds, listOf("/usr/bin/bsdtar", "-tf", archive.absolutePath)) { line ->
            total += 1
        }
        // Each extracted entry is reported as "x <name>"; the last other lines are kept for
        // the failure report.
        val tail = ArrayDeque<String>()
        val code = run(binds, listOf("/usr/bin/bsdtar", "-xvf", archive.absolutePath, "-C", work.absolutePath)) { line ->
            if (line.startsWith("x ")) {
                done += 1
                handle.stageProgress(done, total)
            } else {
                // Only the last five non-entry lines are kept, which keeps the failure log short.
                if (tail.size == 5) tail.removeFirst()
                tail.addLast(line)
            }
        }
        // A cancel takes precedence over the exit code, so a stopped extraction is not reported as
        // a failure.
        if (cancelled.get()) return
        if (code != 0) {
            handle.log("itch.io: bsdtar exited $code: " + tail.joinToString(" | "))
            error(app.getString(R.string.stores_itch_extract_failed, code))
        }
    }

    private fun copy(source: File, target: File) {
        target.parentFile?.mkdirs()
        source.inputStream().use { input ->
            target.outputStream().use { input.copyTo(it, 128 * 1024) }
        }
    }

    private fun unzip(archive: File, handle: DownloadQueue.JobHandle) {
        // Progress counts extracted bytes against the archive's size on disk.
        val size = archive.length()
        var done = 0L
        val buffer = ByteArray(64 * 1024)
        ZipFile.builder().setFile(archive).get().use { zip ->
            for (entry in zip.entries) {
                // Checked before each entry as well as inside the copy loop, so a cancel stops
                // between files without starting a new one.
                if (cancelled.get()) return
                val dest = target(entry.name)
                if (dest == null) {
                    handle.log("itch.io: skipped an entry outside the game folder")
                    continue
                }
                if (entry.isDirectory) { dest.mkdirs(); continue }
                dest.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    dest.outputStream().use { output ->
                        while (true) {
                            if (cancelled.get()) return
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            handle.stageProgress(done, size)
                        }
                    }
                }
            }
        }
    }

    /** Extracts a tar, optionally wrapped in [flavor]'s compression. Null means nothing was
     *  extracted, so the caller can fall back to treating the file as a single one. */
    private fun untar(archive: File, flavor: String?, handle: DownloadQueue.JobHandle): Unit? {
        val size = archive.length()
        var done = 0L
        var entries = 0
        val buffer = ByteArray(64 * 1024)
        return runCatching {
            archive.inputStream().use { raw ->
                val stream: InputStream = when (flavor) {
                    "gz" -> GzipCompressorInputStream(BufferedInputStream(raw))
                    "bz2" -> BZip2CompressorInputStream(BufferedInputStream(raw))
                    "xz" -> XZCompressorInputStream(BufferedInputStream(raw))
                    // A plain tar is read as it is.
                    else -> BufferedInputStream(raw)
                }
                stream.use {
                    TarArchiveInputStream(it).use { tar ->
                        while (true) {
                            if (cancelled.get()) return null
                            val entry = tar.nextEntry ?: break
                            entries++
                            val dest = target(entry.name)
                            if (dest == null) {
                                handle.log("itch.io: skipped an entry outside the game folder")
                                continue
                            }
                            if (entry.isDirectory) { dest.mkdirs(); continue }
                            dest.parentFile?.mkdirs()
                            dest.outputStream().use { output ->
                                while (true) {
                                    if (cancelled.get()) return null
                                    val read = tar.read(buffer, 0, buffer.size)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    done += read
                                    handle.stageProgress(done, size)
                                }
                            }
                        }
                    }
                }
            }
            when {
                // A tar that read back as nothing was not extracted at all; hand it to the
                // fallback.
                entries == 0 -> null
                else -> Unit
            }
        }.getOrElse {
            // A plain tar that fails to read is corrupt and has to stay visible; a compressed
            // one falls back to a single file.
            if (flavor == null) throw it
            // Only a compressed flavour reaches here, so the caller falls back to single().
            null
        }
    }

    /** Decompresses a compressed file that holds no tar into the game folder, named after the
     *  archive without its last extension. */
    private fun single(archive: File, flavor: String, handle: DownloadQueue.JobHandle) {
        // "data.gz" decompresses to "data"; a name that would be blank becomes "game".
        val name = archive.name.substringBeforeLast('.').ifBlank { "game" }
        val dest = target(name) ?: error("archive")
        dest.parentFile?.mkdirs()
        val size = archive.length()
        var done = 0L
        val buffer = ByteArray(64 * 1024)
        archive.inputStream().use { raw ->
            val decoder: InputStream = when (flavor) {
                "bz2" -> BZip2CompressorInputStream(BufferedInputStream(raw))
                "xz" -> XZCompressorInputStream(BufferedInputStream(raw))
                // Anything else is gzip.
                else -> GzipCompressorInputStream(BufferedInputStream(raw))
            }
            decoder.use { input ->
                dest.outputStream().use { output ->
                    while (true) {
                        if (cancelled.get()) return
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        handle.stageProgress(done, size)
                    }
                }
            }
        }
    }

    /** Extracts a 7z archive. */
    private fun sevenZip(archive: File, handle: DownloadQueue.JobHandle) {
        val size = archive.length()
        var done = 0L
        val buffer = ByteArray(64 * 1024)
        SevenZFile.builder()
            .setFile(archive).get().use { sevenZ ->
            while (true) {
                if (cancelled.get()) return
                val entry = sevenZ.nextEntry ?: break
                val dest = target(entry.name)
                if (dest == null) {
                    handle.log("itch.io: skipped an entry outside the game folder")
                    continue
                }
                if (entry.isDirectory) { dest.mkdirs(); continue }
                dest.parentFile?.mkdirs()
                dest.outputStream().use { output ->
                    while (true) {
                        if (cancelled.get()) return
                        val read = sevenZ.read(buffer, 0, buffer.size)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        handle.stageProgress(done, size)
                    }
                }
            }
        }
    }

    private companion object
}
