package com.taldevik.launcher.stores.amazon

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.StoreDownloadTier
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Installs one Amazon Games title end to end.
 *
 * The download itself runs through the [AmazonNative] bridge; this class streams its
 * progress and then registers the game with [StoreInstalls].
 */
class AmazonInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    private val cancelled = AtomicBoolean(false)
    /** Whether the cancel asked for the files to go; set before [cancelled]. */
    @Volatile private var delete = false
    /** Set once the download starts: from then on run() discards the files of a cancel, once nothing writes them. */
    @Volatile private var installing = false

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        val accessToken = AmazonCredentialStore.getValidAccessToken(app)
            ?: throw IllegalStateException("Not signed in to Amazon Games")
        val entitlementId = item.extra["entitlementId"].orEmpty()
        val sku = item.extra["sku"].orEmpty()
        val coverUrl = item.tallImageUrl ?: item.imageUrl

        // Track it for uninstall before the first byte.
        StoreInstalls.begin(folder, Store.AMAZON, item.id, item.title, coverUrl, item.imageUrl)
        // The install record exists before this check, so a cancel here leaves it for
        // cancel(deleteFiles) to discard.
        if (cancelled.get()) return null

        val tier = StoreDownloadTier.current(app)
        handle.log("amazon: \"${item.title}\" tier=${tier.id} window=${tier.networkWindow} process_workers=${tier.processWorkers}")

        val baseRequest = JSONObject()
            .put("accessToken", accessToken)
            .put("entitlementId", entitlementId)
            .put("gameDir", folder.absolutePath)
            .put("maxWorkers", tier.networkWindow.coerceIn(1, 128))
            .put("processWorkers", tier.processWorkers)
            // Empty keeps the system trust store.
            .put("caBundle", "")

        val lastShown = AtomicLong(-1L)
        val fetched = AtomicBoolean(false)
        val prefs = AmazonPrefs.get(app)
        val listener = object : AmazonNative.InstallListener {
            override fun onStatus(text: String) = handle.stage(DownloadStage.MANIFEST, text)

            // Files already on disk being re-verified.
            override fun onCheck(
                doneBytes: Long,
                totalBytes: Long,
                filesDone: Int,
                filesTotal: Int,
            ) {
                handle.stage(DownloadStage.MANIFEST, "Checking files…")
                handle.stageProgress(doneBytes, totalBytes, filesDone, filesTotal, true)
            }

            override fun onSizes(pendingBytes: Long, totalBytes: Long) {
                // Disk headroom is sized for the whole game, not just the pending bytes.
                handle.diskSize(totalBytes)
            }

            override fun onProgress(done: Long, total: Long, filesDone: Int, filesTotal: Int) {
                // Only the first progress callback switches the stage to DOWNLOAD; later ones
                // leave it alone.
                if (fetched.compareAndSet(false, true)) {
                    handle.stage(DownloadStage.DOWNLOAD)
                }
                // Progress may arrive out of order; never let the bar step backward.
                var prev = lastShown.get()
                // Compare-and-set loop: a smaller value than the last shown returns without
                // updating, a concurrent writer forces a re-read.
                while (true) {
                    if (done < prev) return
                    if (lastShown.compareAndSet(prev, done)) break
                    prev = lastShown.get()
                }
                handle.progress(done, total, "Downloading ($filesDone/$filesTotal files)")
            }

            override fun onLog(line: String) = handle.log("amazon: $line")

            // Existing files are about to be overwritten, so the install record is switched
            // to updating first; if that fails the replace is vetoed.
            override fun beforeReplace(): Boolean = try {
                StoreInstalls.markUpdating(folder)
                true
            } catch (e: Exception) {
                handle.log("amazon: the install record could not be switched to updating (${e.javaClass.simpleName})")
                false
            }

            override fun onComplete(
                ok: Boolean,
                cancelledFlag: Boolean,
                error: String,
                result: String,
            ) {
                // Nothing to do here; the outcome is read from the install call's return value.
            }
        }

        installing = true
        val outcome = AmazonNative.install(baseRequest, listener, cancelled)

        // A run that failed after a cancel request is treated as cancelled, not as an error.
        if (outcome.cancelled || (cancelled.get() && !outcome.success)) {
            if (delete) StoreInstalls.discard(app, folder, emptyList())
            return null
        }
        if (!outcome.success) {
            throw IllegalStateException(outcome.error.ifEmpty { "The Amazon install failed" })
        }
        // A success without a result still records an empty version and skips the size.
        val result = outcome.result ?: JSONObject()
        handle.stage(DownloadStage.INSTALL, "Finishing…")

        // Record the installed version and size for later update checks.
        val recordedVersion = result.optString("versionId")
        val recordedSize = result.optLong("totalBytes", 0L)
        val editor = prefs.edit()
        // A zero or missing size keeps any previously stored size rather than overwriting it.
        if (recordedSize > 0L) editor.putLong("size_${item.id}", recordedSize)
        editor.putString("version_${item.id}", recordedVersion)
        editor.apply()

        // Register: the engine resolves the executable and launch spec; a missing spec
        // fails the install.
        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val specArgs = JSONObject().put("gameDir", folder.absolutePath).put("title", item.title)
        val spec = AmazonNative.call("launch.spec", specArgs)
            ?: throw IllegalStateException("Amazon Games: the store engine is not available")
        // The literal "null" is skipped too, so a JSON null warning is not logged.
        spec.optString("warning").takeIf { it.isNotEmpty() && it != "null" }
            ?.let { handle.log("amazon: $it") }
        // Prefer the engine's exe, fall back to the picker.
        var exePath = spec.optString("exe")
        if (exePath.isEmpty()) {
            exePath = StoreExe.pick(folder, null, item.title)
        }
        if (exePath.isEmpty()) {
            // Record a placeholder so the game still shows in the library.
            handle.log("amazon: no exe found in ${folder.name}; pick one in Steam settings › Added games")
            // With no exe from the engine or the picker, a placeholder keeps the game in the
            // library until one is chosen.
            exePath = "game.exe"
        } else {
            val provenance = spec.optString("source").ifEmpty { "picker" }
            handle.log("amazon: exe=$exePath ($provenance)")
        }
        val specArgs_ = spec.optJSONArray("args")
        val launchArgs = buildList {
            // Missing args give an empty list; empty strings in the array are dropped.
            if (specArgs_ != null) for (i in 0 until specArgs_.length()) add(specArgs_.optString(i))
        }.filter { it.isNotEmpty() }

        val displayName = StoreAccounts.signedInAs(app, Store.AMAZON).orEmpty()
        val envArgs = JSONObject()
            .put("entitlementId", entitlementId)
            .put("sku", sku)
            .put("displayName", displayName)
        // The launch environment is required: a missing helper reply fails the install after files
        // are already on disk.
        val launchEnv = AmazonNative.call("launch.env", envArgs)?.optJSONArray("env")?.let { a ->
            val map = LinkedHashMap<String, String>()
            for (i in 0 until a.length()) {
                // Entries that are not arrays are skipped; a repeated key keeps the last value
                // while its first position in the map.
                val pair = a.optJSONArray(i) ?: continue
                map[pair.optString(0)] = pair.optString(1)
            }
            map
        } ?: throw IllegalStateException("Amazon Games: the store engine is not available")

        val game = StoreGameSidecar(
            store = Store.AMAZON, id = item.id, title = item.title,
            exe = exePath, args = launchArgs, env = launchEnv,
            installVersion = recordedVersion, installedAt = System.currentTimeMillis(),
            cover = coverUrl,
            // imageUrl (landscape) is the square library card's art source.
            hero = item.imageUrl,
            extra = mapOf("entitlementId" to entitlementId, "sku" to sku),
            logoUrl = item.logoUrl,
        )
        // The scan progress reported during completion reuses the stage bar with files scanned out
        // of total.
        StoreInstalls.complete(app, folder, game) { scanned, files ->
            handle.stageProgress(scanned.toLong(), files.toLong())
        }
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        delete = deleteFiles
        cancelled.set(true)
        // Once the download runs, run() discards the files when it has stopped writing them.
        if (deleteFiles && !installing) StoreInstalls.discard(app, folder, emptyList())
    }
}
