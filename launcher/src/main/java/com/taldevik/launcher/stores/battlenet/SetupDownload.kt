/*
 * Downloads the Windows Battle.net installer as a download-queue job. run first checks that the
 * Linux runtime is installed, then calls fetch up to four times with a growing back-off between
 * tries. Each try writes to a ".part" file beside the target, and that file is renamed only after
 * BattleNetClient.setupReady accepts it. While a request is open, fetch stores its connection in a
 * volatile field, so cancel, called from another thread, can set the flag and disconnect it.
 */
package com.taldevik.launcher.stores.battlenet

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches the Windows Battle.net installer onto the device.
 * RUN ONLY ON THE DOWNLOAD QUEUE: blocks on the network.
 *
 * The installer URL is a fixed Battle.net host and carries no tokens.
 */
class SetupDownload(private val app: Context) : DownloadQueue.DownloadJob {

    /**
     * Holds the connection only while fetch has a request open; fetch clears it in its finally
     * block. It is volatile because cancel reads it from another thread.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Checked before each try, after a fetch, during back-off and before every buffer read; once
     * it is set, run returns null instead of throwing.
     */
    private val cancelled = AtomicBoolean(false)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.DOWNLOAD)

        if (!LinuxRuntime.isInstalled(app)) {
            throw IllegalStateException(app.getString(R.string.epic_client_no_runtime))
        }

        val target = BattleNetClient.setup(app)
        // Bytes stream here, so a half-written download never sits at the installer's own path.
        val partial = File(target.path + ".part")
        target.parentFile?.mkdirs()

        var attempt = 0
        while (true) {
            // A cancel that lands between tries returns null without opening another request.
            if (cancelled.get()) { partial.delete(); return null }
            try {
                fetch(partial, handle)
                if (cancelled.get()) { partial.delete(); return null }

                // Check before the rename, so a page served with a 200 never becomes
                // the installer.
                if (!BattleNetClient.setupReady(partial)) {
                    throw IOException("not a Windows program")
                }
                if (!partial.renameTo(target)) {
                    throw IOException("could not keep the installer")
                }
                BattleNetClient.downloaded(app)
                return target.absolutePath
            } catch (e: IOException) {
                // The partial file is dropped on every failed try, so the next try starts from an
                // empty file.
                partial.delete()
                if (cancelled.get()) return null
                attempt++
                handle.log("Battle.net installer attempt $attempt: ${e.message ?: e.javaClass.simpleName}")
                // With ATTEMPTS = 4, the fourth failure ends the job with the last error's
                // message.
                if (attempt >= ATTEMPTS) {
                    throw IllegalStateException(
                        app.getString(R.string.epic_client_download_failed,
                            e.message ?: e.javaClass.simpleName))
                }
                // Back off, waking early if the job gets cancelled.
                val until = System.currentTimeMillis() + (2000L shl (attempt - 1))
                // The wait is 2000 << (attempt - 1) ms: 2 s after the first failure, 4 s after the
                // second and 8 s after the third. It is slept in 100 ms steps so a cancel ends it
                // quickly.
                while (System.currentTimeMillis() < until && !cancelled.get()) {
                    Thread.sleep(100L)
                }
            }
        }
    }

    /** Streams the installer into [partial]; throws IOException on any failure. */
    private fun fetch(partial: File, handle: DownloadQueue.JobHandle) {
        val conn = URL("https://downloader.battle.net/download/getInstallerForGame?os=win&gameProgram=BATTLENET_APP&version=Live")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "TaldeVik")
        connection = conn
        try {
            // Reading responseCode opens the connection and follows any redirects.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            // Redirects are followed; make sure the final hop is still HTTPS.
            if (conn.url.protocol != "https") throw IOException("not served over HTTPS")

            // This is -1 when the server sends no length; then the total > 0 check below skips the
            // completeness test.
            val total = conn.contentLengthLong
            conn.inputStream.use { fromServer ->
                FileOutputStream(partial).use { onDevice ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        if (cancelled.get()) break
                        val n = fromServer.read(buf)
                        if (n < 0) break
                        onDevice.write(buf, 0, n)
                        done += n
                        handle.progress(done, total)
                    }
                    // Flushes the bytes to disk before run checks and renames the file.
                    onDevice.fd.sync()
                    // A cancelled read leaves a short file without an error here; run sees the
                    // flag and deletes it.
                    if (!cancelled.get() && total > 0 && done != total) {
                        throw IOException("the download ended early")
                    }
                }
            }
        } finally {
            connection = null
            runCatching { conn.disconnect() }
        }
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        // Disconnecting from this thread can make a blocked connect or read in fetch throw
        // IOException. run then catches it, sees the flag and returns null.
        runCatching { connection?.disconnect() }
    }

    private companion object {
        const val ATTEMPTS = 4
    }
}
