/*
 * Downloads and installs the Epic Games Launcher AppImage and, when needed, its runtime archive
 * and a GLES package, as one download-queue job. run compares the versions already installed with
 * the current sources, removes stray files from the downloads folder, checks free space, and then
 * fetches each part through fetch. fetch retries transfer and verify, resuming from a ".part" file
 * and its stored ETag. Once every part is present, a guest command unpacks them, and its JSON
 * report decides success. cancel may be called from another thread; it sets the shared flag and
 * drops the live connection so that blocking reads end.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.formatBytes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EpicClientInstaller(
    private val app: Context,
) : DownloadQueue.DownloadJob {
    /**
     * Sizes and suffixes shared by every download; the suffixes name the partial-data and ETag
     * files that sit beside each target file.
     */
    private companion object {
        const val ATTEMPTS = 6
        const val PARTIAL = ".part"
        const val TAG = ".etag"
        // Extra room needed for unpacking, on top of the downloads themselves.
        const val RUNTIME_ROOM = 587_202_560L
        const val APP_ROOM = 629_145_600L
    }

    /**
     * Set by cancel and polled by every loop, so that a cancelled job returns quietly instead of
     * throwing.
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * The transfer currently in flight, published so that cancel on another thread can disconnect
     * it; null between requests.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Returns the state directory on success or null when cancelled; every failure becomes an
     * IllegalStateException carrying a localized message.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.epic_client_checking))
        if (!LinuxRuntime.isInstalled(app)) {
            throw IllegalStateException(app.getString(R.string.epic_client_no_runtime))
        }
        val source = EpicClientSources.launcher() ?: throw IllegalStateException(app.getString(R.string.epic_client_unreachable))
        val runtime = EpicClientSources.runtime() ?: throw IllegalStateException(app.getString(R.string.epic_client_unreachable))
        if (cancelled.get()) return null

        val state = EpicClient.stateDir(app)
        val installed = EpicClient.read(app)
        // A part is refetched when its version changed or when its ready marker is missing, so a
        // half-finished unpack is also redone.
        val needApp = installed.version != source.version || !File(state, "app/${source.version}/.taldevik-ready").isFile
        val needRuntime =
            installed.runtimeVersion != runtime.version ||
                !File(state, "runtime/${runtime.version}/.taldevik-ready").isFile

        val downloads = EpicClient.downloadsDir(app)
        downloads.mkdirs()
        val gles = EpicClientSources.gles()
        // Order matters: the AppImage, when wanted, comes first, and the runtime and GLES parts
        // are always the last two, because the install arguments pick them by index.
        val wanted = mutableListOf<Part>()
        if (needApp) {
            wanted.add(Part(source.url, File(downloads, "${source.version}-EpicGamesLauncher-x86_64.AppImage"), null, true))
        }
        if (needRuntime) {
            wanted.add(Part(runtime.url, File(downloads, "steamrt4-${runtime.version}.tar.gz"), runtime.sha256, false))
            wanted.add(Part(gles.url, File(downloads, "libgles2_1.7.0-1+b2_amd64.deb"), gles.sha256, false))
        }
        // Anything in the folder that isn't part of this download is removed.
        val keep = HashSet<String>()
        // The partial and ETag companions are kept so that an interrupted download can resume.
        for (part in wanted) {
            keep.add(part.file.name)
            keep.add(part.file.name + PARTIAL)
            keep.add(part.file.name + TAG)
        }
        downloads.listFiles()?.forEach { file ->
            if (file.name !in keep) {
                file.deleteRecursively()
            }
        }

        if (wanted.isNotEmpty()) {
            for (part in wanted) {
                // A HEAD request per part; an unknown length stays -1 and counts as zero in the
                // total.
                part.size = length(part.url)
            }
            val total = wanted.sumOf { it.size.coerceAtLeast(0) }
            // Bytes already on disk count against what is still needed, whether they form a
            // finished file or a partial.
            val already = wanted.sumOf { part -> if (part.file.isFile) part.file.length() else File(part.file.path + PARTIAL).length() }
            val required =
                (total - already).coerceAtLeast(0) +
                    (if (needApp) APP_ROOM else 0L) +
                    (if (needRuntime) RUNTIME_ROOM else 0L)
            val available = StoreInstallRoot.availableBytes(state)
            if (StoreInstallRoot.insufficientSpace(required, available)) {
                throw IllegalStateException(app.getString(R.string.stores_storage_insufficient, formatBytes(required), formatBytes(available)))
            }
            var base = 0L
            for (part in wanted) {
                fetch(part, handle, base, total)
                if (cancelled.get()) return null
                // Offsets the next part's progress; when the size was unknown, the length actually
                // written is used instead.
                base += part.size.coerceAtLeast(part.file.length())
            }
        }
        if (cancelled.get()) return null

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.epic_client_unpacking))
        // Versions are always passed, while file arguments are added only for the parts that were
        // downloaded.
        val args = mutableListOf("/usr/local/bin/taldevik-epic", "install", "--app-version", source.version, "--runtime-version", runtime.version)
        if (needApp) args.addAll(listOf("--app", guestPathOf(wanted[0].file)))
        if (needRuntime) args.addAll(listOf("--runtime", guestPathOf(wanted[wanted.size - 2].file), "--gles", guestPathOf(wanted[wanted.size - 1].file)))
        var result: JSONObject? = null
        // Output lines that start with a brace are parsed as JSON, and the last one that parses
        // becomes the report.
        val code =
            GuestCommand.run(app, args, true, "epic-client") { line ->
                if (line.startsWith("{")) {
                    runCatching { JSONObject(line) }.getOrNull()?.let { result = it }
                }
            }
        val report = result
        // A zero exit code alone is not enough: the report must exist and say installed, otherwise
        // its reason, or the exit code, is shown.
        if (code != 0 || report == null || !report.optBoolean("installed")) {
            val reason = report?.optString("reason")?.takeIf(String::isNotEmpty) ?: "exit $code"
            throw IllegalStateException(app.getString(R.string.epic_client_unpack_failed, reason))
        }
        // The downloads are no longer needed once installed.
        for (part in wanted) part.file.delete()
        handle.log("Epic Games Launcher ${source.version} installed (runtime ${runtime.version})")
        EpicClient.installed(app)
        return state.absolutePath
    }

    /** The path of a downloaded file as seen inside the guest. */
    private fun guestPathOf(file: File): String = EpicClient.guestPath(app, file) ?: throw IllegalStateException(app.getString(R.string.epic_client_unpack_failed, file.name))

    /**
     * Disconnecting makes a blocked read in transfer fail, and fetch then sees the flag and
     * returns without counting a retry.
     */
    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        runCatching { connection?.disconnect() }
        if (deleteFiles) {
            EpicClient.downloadsDir(app).deleteRecursively()
        }
    }

    /** -1 when the length can't be learned from the server. */
    private fun length(url: String): Long {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "TaldeVik")
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode == 200) connection.contentLengthLong else -1
        } catch (_: Exception) {
            -1
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    private fun fetch(
        part: Part,
        handle: DownloadQueue.JobHandle,
        base: Long,
        total: Long,
    ) {
        // A complete file from an earlier run is kept as it is.
        if (part.file.isFile && (part.size <= 0 || part.file.length() == part.size)) {
            handle.progress(base + part.file.length(), total)
            return
        }
        // Removes a stray file whose length disagrees, so that only the partial and rename path
        // can produce it again.
        part.file.delete()
        val partial = File(part.file.path + PARTIAL)
        val etag = File(part.file.path + TAG)
        var attempt = 0
        while (!cancelled.get()) {
            try {
                transfer(part, partial, etag, handle, base, total)
                if (cancelled.get()) return
                // An unreadable ETag file becomes an empty string.
                verify(part, partial, runCatching { etag.readText().trim() }.getOrDefault(""))
                // The partial becomes the real file only after verification, so a finished name
                // always means verified bytes.
                if (!partial.renameTo(part.file)) throw IOException("could not keep ${part.file.name}")
                etag.delete()
                return
            } catch (e: IOException) {
                if (cancelled.get()) return
                attempt += 1
                val reason = e.message ?: e.javaClass.simpleName
                handle.log("Epic Games Launcher: ${part.file.name} attempt $attempt: $reason")
                if (attempt >= ATTEMPTS) {
                    throw IllegalStateException(app.getString(R.string.epic_client_download_failed, e.message ?: e.javaClass.simpleName))
                }
                // Backoff doubles from two seconds: waits of 2, 4, 8, 16 and then 30 seconds (32
                // is capped) follow attempts one to five, and the sixth failure throws.
                val until = System.currentTimeMillis() + (2_000L shl (attempt - 1)).coerceAtMost(30_000)
                // Sleeps in short steps so that cancel is noticed within a tenth of a second.
                while (System.currentTimeMillis() < until && !cancelled.get()) {
                    Thread.sleep(100)
                }
            }
        }
    }

    private fun transfer(
        part: Part,
        partial: File,
        etag: File,
        handle: DownloadQueue.JobHandle,
        base: Long,
        total: Long,
    ) {
        // Resume offset: the bytes already held in the partial file.
        var resume = if (partial.isFile) partial.length() else 0L
        // A partial longer than the known size cannot be trusted; both companions are dropped so
        // the next attempt starts over.
        if (part.size > 0 && resume > part.size) {
            partial.delete()
            etag.delete()
            throw IOException("partial file larger than the download")
        }
        // A partial that is already full skips the request and goes straight to verification.
        if (part.size > 0 && resume == part.size) return
        val held = runCatching { etag.readText().trim() }.getOrDefault("")
        val http = URL(part.url).openConnection() as HttpURLConnection
        http.connectTimeout = 20_000
        http.readTimeout = 30_000
        http.setRequestProperty("User-Agent", "TaldeVik")
        http.setRequestProperty("Accept-Encoding", "identity")
        // Append only to bytes that belong to this object, and only if it hasn't changed since.
        if (resume > 0) {
            http.setRequestProperty("Range", "bytes=$resume-")
            // If-Range makes the server send the whole object (200) instead of a range when its
            // ETag changed.
            if (held.isNotEmpty()) http.setRequestProperty("If-Range", held)
        }
        connection = http
        try {
            var appending = false
            when (val status = http.responseCode) {
                // A full response replaces the partial from zero, whether the server ignored Range
                // or the object changed.
                200 -> {
                    appending = false
                    resume = 0
                }
                206 -> {
                    appending = true
                    val offset =
                        Regex("bytes (\\d+)-").find(http.getHeaderField("Content-Range") ?: "")
                            ?.groupValues
                            ?.get(1)
                            ?.toLongOrNull()
                    // Appending at any other offset would corrupt the file, so a missing or
                    // different Content-Range start is an error.
                    if (offset != resume) throw IOException("the server resumed at the wrong place")
                }
                416 -> {
                    // Range not satisfiable: the partial is discarded so the next attempt
                    // downloads from scratch.
                    partial.delete()
                    etag.delete()
                    throw IOException("HTTP 416")
                }
                else -> throw IOException("HTTP $status")
            }
            val served = http.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
            // Without a served ETag, an old tag is deleted on a fresh download so it can't guard a
            // later resume of different bytes.
            if (served != null) etag.writeText(served) else if (!appending) etag.delete()
            val length = http.contentLengthLong
            if (length > 0) {
                // For a 206, Content-Length covers only the remainder: resuming at 1000 with 500
                // bytes left gives a whole size of 1500.
                val whole = length + if (appending) resume else 0
                if (part.size > 0 && whole != part.size) throw IOException("the download changed size")
                part.size = whole
            }
            http.inputStream.use { input ->
                FileOutputStream(partial, appending).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    // Cancellation stops the copy but keeps the bytes written so far for a later
                    // resume.
                    while (!cancelled.get()) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        resume += read
                        handle.progress(base + resume, total)
                    }
                    // Forces the data to disk before the size check and the rename.
                    output.fd.sync()
                }
            }
            // A cancelled short read is not an error; fetch checks the flag and returns.
            if (!cancelled.get() && part.size > 0 && resume != part.size) {
                throw IOException("the download ended early")
            }
        } finally {
            connection = null
            runCatching { http.disconnect() }
        }
    }

    private fun verify(
        part: Part,
        file: File,
        etag: String,
    ) {
        // Any failed check deletes the file, so the retry downloads afresh rather than resuming.
        if (part.size > 0 && file.length() != part.size) {
            file.delete()
            throw IOException("wrong size")
        }
        val expected = part.sha256
        if (expected != null && EpicClientSources.sha256(file) != expected) {
            file.delete()
            throw IOException("checksum mismatch")
        }
        // Check the AppImage magic first, then the ETag; an ETag mismatch is accepted
        // once the same bytes arrive a second time.
        if (part.appImage) {
            if (!EpicClientSources.isAppImage(file)) {
                file.delete()
                throw IOException("not an AppImage")
            }
            // A null result from etagMatches is treated as no answer and accepted.
            if (EpicClientSources.etagMatches(file, etag) == false) {
                val hash = EpicClientSources.sha256(file)
                // The first mismatching hash is remembered and rejected; an identical hash on a
                // later attempt is then accepted.
                if (part.mismatch != hash) {
                    part.mismatch = hash
                    file.delete()
                    throw IOException("checksum mismatch")
                }
            }
        }
    }

    /**
     * State for one download, reused across retries: size stays -1 until a length is learned, and
     * mismatch holds the hash of a rejected AppImage.
     */
    private class Part(
        val url: String,
        val file: File,
        val sha256: String?,
        val appImage: Boolean,
    ) {
        var size = -1L
        var mismatch: String? = null
    }
}
