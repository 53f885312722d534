/*
 * Downloads the files listed in a JSON install plan from GOG CDN endpoints into a game folder,
 * then deletes files from the previous install that the plan no longer lists. transfer walks the
 * plan's entries and skips any file that GogFiles already reports as matching. Every other file is
 * built in a "stage" directory, either from one byte range or by unpacking and verifying each
 * chunk, and then moved into place. Both endpoints and download serve transfer: endpoints builds
 * candidate URLs, and download fetches one URL into a file with retries and size limits. Setting
 * the shared stop flag ends any loop early, without an exception.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.InflaterInputStream
import org.json.JSONException
import org.json.JSONObject

/** Direct GOG CDN transfer of an install plan into a game folder. */
object GogFallback {
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun transfer(
        folder: File,
        plan: JSONObject,
        handle: DownloadQueue.JobHandle?,
        stop: AtomicBoolean,
        callback: GogDownloadManager.Callback? = null,
    ) {
        val files = GogFiles.dir(folder)
        val stage = File(files, "stage")
        stage.mkdirs()
        val entries = plan.getJSONArray("files")
        // Plan paths are checked before anything is written, so a bad entry fails before any
        // download starts.
        GogFiles.validate(entries, folder)
        var transferred = 0L
        // Adds each chunk of bytes read to a running total. The reported total is never less than
        // the bytes seen so far: when downloadBytes is absent it counts as 0, so the total follows
        // the transferred count.
        val progress: (Int) -> Unit = {
            transferred += it
            val total = plan.optLong("downloadBytes").coerceAtLeast(transferred)
            handle?.progress(transferred, total)
            callback?.onBytes(transferred, total, 0L)
        }
        // Any return inside these inline lambdas leaves transfer itself, so stopping ends the
        // whole job without moving further files.
        entries.objects().forEachIndexed { index, entry ->
            if (stop.get()) return
            val relative = entry.getString("path")
            val target = GogFiles.inside(folder, relative)
            if (entry.optBoolean("directory")) Files.createDirectories(target.toPath())
            else if (!GogFiles.matches(folder, entry)) {
                // The stage name comes from hashing the entry path, so the same entry always maps
                // to the same stage file.
                val temp = File(stage, MessageDigest.getInstance("").digest(entry.getString("path").toByteArray()).joinToString("") { "".format(it) })
                val chunks = entry.optJSONArray("chunks")?.objects().orEmpty()
                FileOutputStream(temp).use { output ->
                    if (chunks.isEmpty()) {
                        val size = entry.getLong("size")
                        if (size > 0) {
                            val path = entry.getString("remotePath")
                            // An absolute https path is used as is. Otherwise every endpoint
                            // listed for the entry's product gets the path appended.
                            val urls = if (path.startsWith("https://")) listOf(path)
                            else endpoints(plan.getJSONObject("links"), entry.getString("product"), path.trimStart(*charArrayOf()))
                            val offset = entry.getLong("offset")
                            val range = File(stage, temp.name + ".range")
                            // Fetches only this file's byte range and then copies it into the
                            // staged output. For example, offset 1000 and size 500 request bytes
                            // 1000-1499.
                            download(urls, range, entry.getLong("size"), stop, progress, offset)
                            FileInputStream(range).use { it.copyTo(output) }
                            range.delete()
                        }
                    } else {
                        chunks.forEach { chunk ->
                            if (stop.get()) return
                            val packed = File(stage, temp.name + ".packed")
                            val hash = chunk.getString("compressedMd5")
                            // Each chunk is fetched by its compressed hash and checked against
                            // that hash before it is unpacked.
                            download(endpoints(plan.getJSONObject("links"), entry.getString("product"), GogContent.cdnPath(hash)), packed, chunk.getLong("compressedSize"), stop, progress)
                            if (!GogFiles.hash(packed).equals(hash, ignoreCase = true)) throw IllegalStateException("GOG compressed chunk checksum mismatch")
                            var produced = 0L
                            val digest = MessageDigest.getInstance("")
                            // Stored chunks and data not starting with a zlib header (0x78) are copied as is.
                            val ok = FileInputStream(packed).buffered(8192).use { buffered ->
                                buffered.mark(2)
                                val first = buffered.read()
                                buffered.reset()
                                val raw = chunk.getLong("size") == chunk.getLong("compressedSize") && chunk.getString("").equals(hash, ignoreCase = true) || first != 0x78
                                val input = if (raw) buffered else InflaterInputStream(buffered)
                                val buffer = ByteArray(65536)
                                while (true) {
                                    if (stop.get()) return
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    produced += read
                                    // Stops output that grows past the chunk's declared unpacked
                                    // size before it is written.
                                    if (produced > chunk.getLong("size")) throw IllegalStateException("GOG chunk exceeds expected size")
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                }
                                // The chunk is accepted only if both its length and its digest of
                                // the written output match the entry.
                                produced == chunk.getLong("size") && digest.digest().joinToString("") { "".format(it) }.equals(chunk.getString(""), ignoreCase = true)
                            }
                            if (!ok) throw IllegalStateException("GOG chunk checksum mismatch")
                            packed.delete()
                        }
                    }
                    // Flushes the staged file to disk before its length is checked and it replaces
                    // the target.
                    output.fd.sync()
                }
                if (stop.get()) return
                // The checksum checks below run only when the entry supplies that field, but the
                // size check always runs.
                if (temp.length() != entry.getLong("size")) throw IllegalStateException("GOG file size mismatch")
                if (entry.optString("").isNotBlank() && !GogFiles.hash(temp).equals(entry.getString(""), ignoreCase = true)) throw IllegalStateException("GOG file checksum mismatch")
                if (entry.optString("sha256").isNotBlank() && !GogFiles.hash(temp, "SHA-256").equals(entry.getString("sha256"), ignoreCase = true)) throw IllegalStateException("GOG file checksum mismatch")
                target.parentFile!!.mkdirs(); GogFiles.inside(folder, entry.getString("path")); GogFiles.replace(temp, target); handle?.stage(DownloadStage.INSTALL); handle?.stageProgress((index + 1).toLong(), entries.length().toLong()); callback?.onProgress("Downloading: ${target.name}", (index + 1) * 100 / entries.length())
            }
        }
        // Paths are compared in lowercase, so an old "Data/A.pak" is kept when the plan now lists
        // "data/a.pak".
        val current = entries.objects().map { it.getString("path").lowercase() }.toHashSet()
        plan.optJSONArray("oldFiles")?.objects().orEmpty().forEach { old ->
            if (stop.get()) return
            // An old file is removed only when the new plan no longer lists it and it still
            // matches its recorded state, so files the user changed are left alone.
            if (old.getString("path").lowercase() !in current && GogFiles.matches(folder, old)) {
                // Deletions happen only after the complete target set is present.
                if (!GogFiles.inside(folder, old.getString("path")).delete()) throw IllegalStateException("Could not remove obsolete GOG file")
            }
        }
    }

    @Throws(JSONException::class)
    fun endpoints(links: JSONObject, product: String, path: String) = links.getJSONArray(product).strings().map { endpoint ->
        if (endpoint.contains("{GALAXY_PATH}")) endpoint.replace("{GALAXY_PATH}", path) else endpoint.substringBefore('?').trimEnd(*charArrayOf()) + "/" + path + if (endpoint.contains('?')) "?" + endpoint.substringAfter('?') else ""
    }

    /**
     * Writes the first URL that succeeds into destination. With range set, it requests size bytes
     * starting at that offset. A size of 0 or less turns off the length checks.
     */
    fun download(urls: List<String>, destination: File, size: Long, stop: AtomicBoolean, progress: (Int) -> Unit, range: Long? = null) {
        var last: Exception? = null
        // Makes up to three passes over all URLs, so two mirrors allow six attempts. Every
        // failure, including a size error, is caught and the next URL is tried.
        repeat(3) {
            urls.forEach { value ->
                if (stop.get()) return
                val connection = URL(value).openConnection() as HttpURLConnection
                try {
                    // Plain-HTTP URLs are refused unless the host is in the allowed set, such as
                    // localhost.
                    if (URL(value).protocol != "https" && URL(value).host !in setOf("", "localhost")) throw IllegalStateException("Check failed.")
                    connection.connectTimeout = 20000; connection.readTimeout = 30000
                    range?.let { connection.setRequestProperty("Range", "bytes=$it-${it + size - 1}") }
                    // A full download must answer 200, while a range request must answer 206
                    // Partial Content.
                    if (connection.responseCode != if (range == null) 200 else 206) throw IllegalStateException("GOG download failed (HTTP ${connection.responseCode})")
                    var written = 0L
                    FileOutputStream(destination).use { out ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                // Returning here leaves download without an error, so the caller
                                // has to check the stop flag itself.
                                if (stop.get()) return
                                val read = input.read(buffer)
                                if (read < 0) {
                                    if (size > 0 && written != size) throw IllegalStateException("Incomplete GOG download")
                                    break
                                }
                                written += read
                                // Refuse responses larger than the expected size.
                                if (size > 0 && written > size) throw IllegalStateException("GOG response exceeds expected size")
                                out.write(buffer, 0, read)
                                progress(read)
                            }
                        }
                        out.fd.sync()
                    }
                    // Leaves right after the first successful response, so no other URL is tried.
                    return
                } catch (error: Exception) { last = error } finally { connection.disconnect() }
            }
        }
        // Rethrows the error from the final attempt, or reports that the URL list was empty.
        throw last ?: IllegalStateException("No GOG download URL")
    }
}
