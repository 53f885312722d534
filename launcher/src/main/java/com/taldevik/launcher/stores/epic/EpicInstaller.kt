package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.StoreDownloadTier
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Downloads, installs and registers one Epic library game through the native
 * engine.
 *
 * A single [EpicNative.install] call does the download and the install; progress
 * comes back through [EpicNative.InstallListener]. The install is recorded as
 * started with [StoreInstalls] before the download, and completed with a sidecar
 * once the native call has succeeded.
 */
class EpicInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {

    private val cancelled = AtomicBoolean(false)
    /** Whether the cancel asked for the files to go; set before [cancelled]. */
    @Volatile private var delete = false
    /** Set once the download starts: from then on run() discards the files of a cancel, once nothing writes them. */
    @Volatile private var installing = false

    /**
     * Missing or non-string values become "", which is still sent to the manifest and attribute
     * requests.
     */
    private val namespace: String = item.extra["namespace"] ?: ""
    private val catalogItemId: String = item.extra["catalogItemId"] ?: ""

    /** Scratch directory handed to the native install when the target is on removable storage. */
    private fun scratch(): File = StoreInstallRoot.scratchDir(app, Store.EPIC, item.id)

    // The language chosen for this game's install.
    private fun installLocale(): Locale = StoreLanguage.localeFor(item.extra[StoreLanguage.EXTRA], app)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        val token = EpicCredentialStore.getValidAccessToken(app)
            ?: throw IllegalStateException("Not signed in to Epic Games")

        // Record the install as started before the first byte is downloaded.
        StoreInstalls.begin(folder, Store.EPIC, item.id, item.title, item.tallImageUrl ?: item.imageUrl, item.imageUrl)
        // Cancel checks between the network steps let an early cancel stop before the native call
        // starts.
        if (cancelled.get()) return null

        // The manifest API answer is handed to native code as-is.
        handle.stage(DownloadStage.MANIFEST, "Reading the build list\u2026")
        val manifestJson = EpicApiClient.getManifestApiJson(token, namespace, catalogItemId, item.id)
            ?: throw IllegalStateException("The manifest could not be fetched")
        if (cancelled.get()) return null

        val tier = StoreDownloadTier.current(app)
        // Set by the first install callback; after that, late download reports are ignored so they
        // don't overwrite the install stage.
        val progressInstall = AtomicBoolean(false)
        // Starts at -1 so the first progress report, even one of zero bytes, passes the
        // forward-only check below.
        val order = AtomicLong(-1)
        val cache = EpicPrefs.get(app)

        // A scratch directory is only passed for a removable target.
        val removable = StoreInstallRoot.isRemovable(app, folder)

        installing = true
        val result = EpicNative.install(
            org.json.JSONObject()
                .put("info", org.json.JSONObject(manifestJson))
                .put("gameDir", folder.absolutePath)
                .put("scratchDir", if (removable) scratch().absolutePath else "")
                .put("storageLabel", StoreInstallRoot.labelFor(app, folder))
                // Install tags for the chosen language.
                .put("tags", org.json.JSONArray(EpicInstallTags.tagsFor(installLocale())))
                // Download window, clamped so a bad setting can't open an unbounded queue.
                .put("maxWorkers", tier.networkWindow.coerceIn(1, 128))
                .put("processWorkers", tier.processWorkers)
                .put("caBundle", ""),
            object : EpicNative.InstallListener {
                override fun onStatus(message: String) {
                    handle.stage(DownloadStage.MANIFEST, message)
                }

                override fun onCheck(done: Long, total: Long, curFile: Int, totalFiles: Int) {
                    handle.stage(DownloadStage.MANIFEST, "Checking files\u2026")
                    handle.stageProgress(done, total, curFile, totalFiles)
                }

                override fun onSizes(downloadBytes: Long, installDiskBytes: Long) {
                    // Remember the on-disk size of the game.
                    handle.diskSize(installDiskBytes)
                    // Zero or negative sizes are not cached, so an unknown size never replaces a
                    // known one.
                    if (installDiskBytes > 0) cache.edit().putLong("size_${item.id}", installDiskBytes).apply()
                }

                override fun onProgress(downloaded: Long, total: Long, curFile: Int, totalFiles: Int) {
                    // Once the install phase has started, download progress is no longer shown.
                    if (progressInstall.get()) return
                    // The shown progress only ever moves forward.
                    var prev: Long
                    // Compare-and-set loop: listener calls may arrive from several native threads,
                    // so a report older than the one already shown is dropped instead of moving
                    // the bar back.
                    do {
                        prev = order.get()
                        if (downloaded < prev) return
                    } while (!order.compareAndSet(prev, downloaded))
                    handle.progress(downloaded, total, "Downloading chunks ($curFile/$totalFiles files)")
                }

                override fun onInstall(done: Long, total: Long, curFile: Int, totalFiles: Int) {
                    progressInstall.set(true)
                    handle.stage(DownloadStage.INSTALL)
                    handle.stageProgress(done, total, curFile, totalFiles, true)
                }

                override fun onLog(line: String) {
                    handle.log("epic: $line")
                }

                // Returning false tells the native install the record could not be marked as
                // updating; any exception is logged by type only and turned into false.
                override fun beforeReplace(): Boolean {
                    // Mark the install as updating before files are replaced, and
                    // report whether that worked.
                    return try {
                        StoreInstalls.markUpdating(folder)
                        true
                    } catch (e: Exception) {
                        handle.log("epic: the install record could not be switched to updating (${e.javaClass.simpleName})")
                        false
                    }
                }

                // Must return without work; the outcome is handled after the install call returns.
                override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {
                    // No-op: the result is read from EpicNative.install's
                    // return, after the call completes.
                }
            },
            cancelled,
        )

        // A cancelled install returns null.
        if (result.cancelled || (cancelled.get() && !result.success)) {
            if (delete) StoreInstalls.discard(app, folder, listOf(File(folder, ".chunks"), scratch()))
            return null
        }
        // An empty native error falls back to a generic message, so the thrown exception always
        // has text.
        if (!result.success) throw IllegalStateException(result.error.ifEmpty { "Native Epic install failed" })
        // A missing result object becomes empty JSON, so every later opt lookup yields its default
        // ("" or 0) rather than failing.
        val r = result.result ?: JSONObject()

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val exeName = StoreExe.pick(folder, r.optString("launchExe"), item.title)
        // An empty pick is only logged; the sidecar still records "game.exe" so registration
        // completes.
        if (exeName.isEmpty()) {
            handle.log("epic: no exe found in ${folder.name}; pick one in Steam settings › Added games")
        }

        // Account identity and the game's additional command line feed the launch arguments.
        val cred = EpicCredentialStore.load(app)
        val addArgs = EpicApiClient.getCustomAttribute(token, namespace, catalogItemId, "AdditionalCommandLine").orEmpty()

        val argsResult = EpicNative.call(
            "launch.args",
            org.json.JSONObject()
                .put("displayName", cred?.displayName ?: "")
                .put("accountId", cred?.accountId ?: "")
                .put("namespace", namespace)
                .put("locale", EpicInstallTags.launchLocale(installLocale()))
                .put("appName", item.id)
                .put("deploymentId", r.optString("deploymentId"))
                .put("additional", addArgs),
        )
        // Empty argument strings are dropped; a missing or malformed answer gives no arguments.
        val args = argsResult?.optJSONArray("args")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        } ?: emptyList()

        val extras = mutableMapOf(
            "appName" to item.id,
            "namespace" to namespace,
            "catalogItemId" to catalogItemId,
        )
        // Only a non-empty deployment id is stored.
        r.optString("deploymentId").takeIf { it.isNotEmpty() }?.let { extras["deploymentId"] = it }
        // The language picked at download time is kept with the install.
        extras[StoreLanguage.EXTRA] = item.extra[StoreLanguage.EXTRA] ?: StoreLanguage.preferredCode(app)
        extras["prereqPath"] = r.optString("prereqPath")
        extras["prereqName"] = r.optString("prereqName")
        // The flag is stored only when true; its absence means false.
        if (r.optBoolean("prereqRead", false)) extras["listRead"] = "1"

        val sidecar = StoreGameSidecar(
            store = Store.EPIC,
            id = item.id,
            title = item.title,
            exe = exeName.ifEmpty { "game.exe" },
            args = args,
            installVersion = r.optString("buildVersion"),
            installedAt = System.currentTimeMillis(),
            cover = item.tallImageUrl ?: item.imageUrl,
            hero = item.imageUrl,
            logoUrl = item.logoUrl,
            extra = extras,
        )
        // Writing the sidecar marks the install as finished.
        StoreInstalls.complete(app, folder, sidecar) { done, total ->
            handle.stageProgress(done.toLong(), total.toLong())
        }
        // Remember the installed size reported by native code.
        val installDiskBytes = r.optLong("diskBytes", 0)
        // Written again after completion from the final result, with the same zero guard as the
        // size callback.
        if (installDiskBytes > 0) cache.edit().putLong("size_${item.id}", installDiskBytes).apply()
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        // Stops the native install; files are only removed when asked to: by run() once a started download stops, else here.
        delete = deleteFiles
        cancelled.set(true)
        if (deleteFiles && !installing) {
            // Removes the chunk cache and scratch directory along with the install folder; without
            // deleteFiles, all files stay on disk.
            StoreInstalls.discard(app, folder, listOf(File(folder, ".chunks"), scratch()))
        }
    }
}
