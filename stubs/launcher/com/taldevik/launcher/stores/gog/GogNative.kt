/*
 * STAND-IN for the launcher's native GOG download engine (a JNI library), which brings a game
 * folder to a GOG build: it fetches the chunks of changed files from the CDN (or applies delta
 * patches), assembles and verifies the files, and reports through a listener. The library is not
 * here. This object does the plainest form of that work with what a transfer hands it: on a
 * thread of its own, each target file the folder does not hold with its size and md5 is fetched
 * chunk by chunk from the product's CDN endpoints (zlib chunks inflated), checked, and moved into
 * place; old files the build no longer lists go. Delta patches are not applied: changed files
 * come whole.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.core.DownloadSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Inflater
import org.json.JSONObject

object GogNative {
    interface Listener {
        fun onProgress(completedBytes: Long, totalBytes: Long, speed: Long, eta: Long)
        fun onFileComplete(path: String, hash: String, status: String)
        fun onDone(ok: Boolean, err: String, events: Array<String>)
    }

    private val next = AtomicLong(1)
    private val running = ConcurrentHashMap<Long, AtomicBoolean>()

    fun isAvailable(): Boolean = true

    /** Starts the transfer of each of [requests] into [folder]; the engine's handle. */
    fun start(
        mode: Int, requests: Array<String>, resume: Array<String>, folder: String, excluded: Array<String>,
        proxy: String, workers: Int, retries: Int, verifyOnly: Boolean, label: String, listener: Listener,
    ): Long {
        val id = next.getAndIncrement()
        val stop = AtomicBoolean(false)
        running[id] = stop
        Thread({
            val error = runCatching { requests.forEach { transfer(File(folder), JSONObject(it), stop, listener) } }.exceptionOrNull()
            listener.onDone(error == null && !stop.get(), error?.message ?: if (stop.get()) "cancelled" else "", emptyArray())
        }, "gog-native $label").start()
        return id
    }

    fun cancel(handle: Long) {
        running[handle]?.set(true)
    }

    fun release(handle: Long) {
        running.remove(handle)
    }

    private fun transfer(folder: File, request: JSONObject, stop: AtomicBoolean, listener: Listener) {
        val files = request.getJSONArray("files").objects()
        val total = request.optLong("downloadBytes")
        val started = System.nanoTime()
        var done = 0L
        val stage = File(folder, ".taldevik-gog/native").apply { mkdirs() }
        for (entry in files) {
            if (stop.get()) return
            val target = GogFiles.inside(folder, entry.getString("path"))
            if (entry.optBoolean("directory")) {
                target.mkdirs()
                continue
            }
            val md5 = entry.optString("md5")
            if (target.isFile && target.length() == entry.optLong("size") && md5.isNotEmpty() && md5(target) == md5.lowercase()) {
                listener.onFileComplete(target.path, md5, "kept")
                continue
            }
            val part = File(stage, "file.part")
            part.outputStream().use { out ->
                for (chunk in entry.optJSONArray("chunks")?.objects().orEmpty()) {
                    val packed = fetch(GogFallback.endpoints(request.getJSONObject("links"), entry.getString("product"),
                        GogContent.cdnPath(chunk.getString("compressedMd5"))), stop) ?: return
                    done += packed.size
                    val seconds = (System.nanoTime() - started) / 1_000_000_000.0
                    val speed = if (seconds > 0) (done / seconds).toLong() else 0L
                    listener.onProgress(done, total, speed, if (speed > 0) (total - done).coerceAtLeast(0) / speed else -1)
                    out.write(if (chunk.optLong("compressedSize") == chunk.optLong("size")) packed else inflate(packed, chunk.optLong("size")))
                }
            }
            if (part.length() != entry.optLong("size") || (md5.isNotEmpty() && md5(part) != md5.lowercase())) throw IOException("${entry.getString("path")} does not match the build")
            target.parentFile?.mkdirs()
            if (!part.renameTo(target)) throw IOException("could not move ${entry.getString("path")} into place")
            listener.onFileComplete(target.path, md5, "downloaded")
        }
        val kept = files.map { it.getString("path").lowercase() }.toHashSet()
        request.optJSONArray("oldFiles")?.objects().orEmpty()
            .filter { !it.optBoolean("directory") && it.getString("path").lowercase() !in kept }
            .forEach { GogFiles.inside(folder, it.getString("path")).delete() }
        stage.deleteRecursively()
    }

    /** The body of the first of [urls] that answers; null once [stop] is set. */
    private fun fetch(urls: List<String>, stop: AtomicBoolean): ByteArray? {
        var last: Exception? = null
        for (url in urls) {
            if (stop.get()) return null
            val proxy = DownloadSource.httpProxy()
            val http = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
            try {
                if (http.responseCode == 200) return http.inputStream.use { it.readBytes() }
                last = IOException("HTTP ${http.responseCode}")
            } catch (e: IOException) {
                last = e
            } finally {
                http.disconnect()
            }
        }
        throw last ?: IOException("no endpoint")
    }

    private fun inflate(data: ByteArray, size: Long): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val out = ByteArray(size.toInt())
        var n = 0
        while (n < out.size && !inflater.finished()) n += inflater.inflate(out, n, out.size - n).also { if (it == 0 && inflater.needsInput()) throw IOException("chunk ends early") }
        inflater.end()
        return out
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
