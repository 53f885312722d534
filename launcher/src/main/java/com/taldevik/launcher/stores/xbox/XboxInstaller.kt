/*
 * Runs one Xbox game or add-on install as a download-queue job by driving an external Xodus
 * "streaming" process and turning its progress lines into queue stages and byte counts. A base
 * game is registered with StoreInstalls before the process starts and completed with a sidecar
 * afterwards. Add-on content, an item with a non-blank baseId, must sit in the base game's
 * .xbox-content folder and is completed through XboxContent. cancel may run on another thread: it
 * sets flags that run reads and, if a process is live, asks it to pause before closing it, while
 * run's finally block does any requested deletion.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class XboxInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    /**
     * Set while the Xodus process runs and cleared in run's finally; cancel reads it to choose
     * between stopping the process and deleting files at once.
     */
    @Volatile private var child: Xodus.Child? = null
    /**
     * Written by cancel and read in run's finally, so deletion waits until the process has ended.
     */
    @Volatile private var delete = false
    private val cancelled = AtomicBoolean(false)
    /**
     * Released when the process reports paused, which lets cancel's stopper thread close it early
     * instead of waiting the full 3 seconds.
     */
    private val paused = CountDownLatch(1)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        if (cancelled.get()) return null
        StoreAccounts.signedInAs(app, Store.XBOX) ?: error("Sign in to Xbox before installing.")
        // For example "US" is kept, while "us" or "USA" fails the pattern and falls back to
        // Xodus.market().
        val market = item.extra["market"]?.takeIf { it.matches(Regex("[A-Z]{2}")) } ?: Xodus.market()
        val contentId = item.extra["contentId"] ?: ""
        // Accepts exactly 36 hex digits or hyphens, the length of a hyphenated GUID; a missing
        // contentId becomes an empty string and fails here.
        require(contentId.matches(Regex("[a-fA-F0-9-]{36}"))) { "Select a PC game package before installing." }
        val content = item.extra["baseId"]?.isNotBlank() == true
        if (content) {
            check(!XboxRuntime.isActive(item.extra["baseId"] ?: "")) { "Close the base game before changing Xbox content." }
            check(
                XboxManifest.read(XboxContent.base(app, item).folder).related.contains(item.id),
            ) { "This content is not related to the base game." }
            // Content must be installed inside the base game's .xbox-content folder.
            require(
                folder.canonicalPath ==
                    "${XboxContent.base(app, item).folder.canonicalPath}/.xbox-content/${item.id}",
            )
            File(folder, ".taldevik-content.json").delete()
            folder.mkdirs()
        } else {
            check(!XboxRuntime.isActive(item.id)) { "Close this Xbox game before updating it." }
            StoreInstalls.markUpdating(folder)
            StoreInstalls.begin(
                folder, Store.XBOX, item.id, item.title, item.tallImageUrl, item.imageUrl,
            )
        }
        try {
            // Content is streamed by its own contentId, while a base game is streamed by item.id
            // with the package chosen through --selected-content-id.
            val manifestId = if (content) contentId else item.id
            val mapped = StoreInstallRoot.guestPathForXodus(app, folder)
            val selectedArguments =
                if (content) emptyList()
                else listOf("--selected-content-id", contentId)
            Xodus.start(
                app,
                listOf(
                    "streaming", manifestId, mapped, "--market", market,
                    "--progress-json", "--control-stdin",
                ) + selectedArguments,
            ).use { process ->
                child = process
                // Set from the diagnostics callback, so it is read only after diagnostics has been
                // joined.
                val signInRejected = AtomicBoolean(false)
                val authorizationFailure = Regex(
                    "Microsoft content licensing rejected sign-in \\(HTTP 401\\)\\. " +
                        "Sign in again in Settings\\.",
                )
                val diagnostics = Xodus.diagnostics(process) { line ->
                    StoresState.logLine("Xbox: $line")
                    if (authorizationFailure.matches(line)) signInRejected.set(true)
                }
                // Covers a cancel that arrived before the process started, when cancel saw no
                // child and could not stop it.
                if (cancelled.get()) process.process.destroy()
                var complete = false
                var lastSequence = -1L
                process.process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (!line.startsWith("NEXUS_PROGRESS ")) return@forEach
                        val update = JSONObject(line.removePrefix("NEXUS_PROGRESS "))
                        // Schema must be 1 and sequence must rise strictly; a repeated sequence,
                        // such as 3 followed by 3, throws and fails the job.
                        require(
                            update.getInt("schema") == 1 &&
                                update.getLong("sequence") > lastSequence,
                        )
                        lastSequence = update.getLong("sequence")
                        if (update.optBoolean("paused")) paused.countDown()
                        // Unrecognised phases show as MANIFEST, and a missing totalBytes is
                        // reported as 0.
                        when (update.getString("phase")) {
                            "finalizing", "installing" -> handle.stage(DownloadStage.INSTALL)
                            "downloading", "download", "transfer" ->
                                handle.progress(
                                    update.getLong("completedBytes"),
                                    update.optLong("totalBytes"),
                                )
                            "complete" -> complete = true
                            else -> handle.stage(DownloadStage.MANIFEST)
                        }
                    }
                }
                // Reached once stdout closes; a process that keeps running 15 seconds longer fails
                // the job.
                if (!process.process.waitFor(15, TimeUnit.SECONDS)) error("Xbox installer did not exit.")
                // Gives the diagnostics reader up to 2 seconds to finish so a sign-in rejection on
                // its last lines is still seen.
                diagnostics.join(2_000)
                // A cancelled job returns null before the failure checks, so a stopped process is
                // not reported as an error.
                if (cancelled.get()) return null
                if (signInRejected.get()) error(app.getString(R.string.stores_xbox_sign_in_again))
                // Success needs both exit code 0 and a "complete" phase; either alone is not
                // enough.
                if (process.process.exitValue() != 0 || !complete) error("Xbox download did not complete. Resume to retry with fresh licenses.")
            }
            if (content) {
                XboxContent.complete(app, item, folder)
            } else {
                val executable = XboxInstaller.executable(folder)
                StoreInstalls.complete(
                    app,
                    folder,
                    StoreGameSidecar(
                        Store.XBOX,
                        item.id,
                        item.title,
                        executable,
                        installVersion = XboxManifest.read(folder).version,
                        installedAt = System.currentTimeMillis(),
                        cover = item.tallImageUrl,
                        hero = item.imageUrl,
                        extra = item.extra + mapOf("contentId" to contentId, "market" to market),
                    ),
                )
            }
            return folder.path
        } finally {
            child = null
            // Content folders are removed outright, while a base game goes through
            // StoreInstalls.discard.
            if (delete && content) StoreInstalls.deleteTree(folder)
            else if (delete) StoreInstalls.discard(app, folder, emptyList())
        }
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        delete = deleteFiles
        val process = child
        // With no process running, files are deleted here immediately, using the same content and
        // base-game split as run's finally block.
        if (process == null) {
            if (deleteFiles && item.extra["baseId"].isNullOrBlank()) {
                StoreInstalls.discard(app, folder, emptyList())
            }
            if (deleteFiles && !item.extra["baseId"].isNullOrBlank()) {
                StoreInstalls.deleteTree(folder)
            }
            return
        }
        // Stopping runs on its own thread so cancel does not block for up to 3 seconds;
        // runCatching lets close run even if sending the pause command fails.
        Thread(
            {
                runCatching {
                    process.send(JSONObject().put("schema", 1).put("command", "pause"))
                    paused.await(3, TimeUnit.SECONDS)
                }
                process.close()
            },
            "xbox-download-stop",
        ).start()
    }

    companion object {
        internal fun executable(folder: File): String = XboxManifest.executable(folder)
    }
}
