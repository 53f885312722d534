package com.taldevik.launcher.stores.battlenet

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs [item] into [folder], or updates it there when [update] is set, with the headless
 * updater [BattleNetInstall.run] starts in the guest. The updater reports on prefixed lines:
 * `BNET_PROGRESS state phase current total`, `BNET_DONE` once the game is in place, and
 * `BNET_ERROR reason` when it gives up.
 */
class BattleNetInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
    private val update: Boolean,
) : DownloadQueue.DownloadJob {
    private val cancelled = AtomicBoolean(false)
    /** Whether the cancel asked for the files to go; set before [cancelled]. */
    @Volatile private var delete = false
    /** Set once the download starts: from then on run() discards the files of a cancel, once nothing writes them. */
    @Volatile private var installing = false

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST)
        if (!BattleNet.installed(app)) throw IllegalStateException(BattleNetInstall.failure(app, "client", 0))
        val product = BattleNetInstall.product(item.id)
            ?: throw IllegalStateException(BattleNetInstall.failure(app, "no product for ${item.id}", 0))
        if (update) StoreInstalls.markUpdating(folder)
        else StoreInstalls.begin(folder, Store.BATTLENET, item.id, item.title, item.tallImageUrl, item.imageUrl)
        val guest = AddedGames.guestPath(app, folder)
            ?: throw IllegalStateException(BattleNetInstall.failure(app, "no guest path for ${folder.path}", 0))
        val (country3, country2) = BattleNetInstall.country(Locale.getDefault())
        val args = listOf(if (update) "update" else "install", product, guest, BattleNetInstall.localeTag(app), country3, country2) +
            listOfNotNull(item.extra[BattleNetInstall.INSTALL_UID])
        var done = false
        var reason: String? = null
        var step: BattleNetInstall.Step? = null
        installing = true
        val code = BattleNetInstall.run(app, args, cancelled) { line ->
            when {
                line.startsWith(BattleNetInstall.PROGRESS) -> {
                    val f = line.removePrefix(BattleNetInstall.PROGRESS).trim().split(' ').map { it.toLongOrNull() ?: 0L }
                    val (current, total) = f.getOrElse(2) { 0L } to f.getOrElse(3) { 0L }
                    val now = BattleNetInstall.step(f.getOrElse(0) { 0L }.toInt(), f.getOrElse(1) { 0L }.toInt(), current, total)
                    if (now != step) {
                        step = now
                        handle.stage(when (now) {
                            BattleNetInstall.Step.PREPARING -> DownloadStage.MANIFEST
                            BattleNetInstall.Step.DOWNLOADING -> DownloadStage.DOWNLOAD
                            BattleNetInstall.Step.APPLYING -> DownloadStage.INSTALL
                        })
                    }
                    if (now == BattleNetInstall.Step.DOWNLOADING) handle.progress(current, total)
                }
                line.startsWith(BattleNetInstall.DONE) -> done = true
                line.startsWith(BattleNetInstall.ERROR) -> reason = line.removePrefix(BattleNetInstall.ERROR).trim()
                else -> handle.log(line)
            }
        }
        if (cancelled.get()) {
            if (delete) StoreInstalls.discard(app, folder, emptyList())
            return null
        }
        if (!done) throw IllegalStateException(BattleNetInstall.failure(app, reason, code))
        handle.stage(DownloadStage.INSTALL)
        val sidecar = StoreGameSidecar(
            Store.BATTLENET, item.id, item.title, installedAt = System.currentTimeMillis(),
            cover = item.tallImageUrl, hero = item.imageUrl, extra = item.extra,
        )
        StoreInstalls.complete(app, folder, sidecar) { scanned, files -> handle.stageProgress(scanned.toLong(), files.toLong()) }
        StoresState.post { BattleNetInstall.updates.remove(item.id) }
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        delete = deleteFiles
        cancelled.set(true)
        // Once the download runs, run() discards the files when it has stopped writing them.
        if (deleteFiles && !installing) StoreInstalls.discard(app, folder, emptyList())
    }
}
