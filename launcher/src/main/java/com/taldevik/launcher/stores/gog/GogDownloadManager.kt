package com.taldevik.launcher.stores.gog

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs one GOG game into [folder]: its newest Windows depot build through
 * [GogMaintenance.installContent]; a game GOG ships no depot build of gets its offline installer
 * instead, run into the folder ([GogOffline.refresh]). The finished install is recorded with
 * [StoreInstalls].
 */
class GogDownloadManager(private val app: Context, private val item: CatalogItem, private val folder: File) : DownloadQueue.DownloadJob {

    /** How a transfer reports: bytes, a step with its share done, and the sizes once known. */
    interface Callback {
        fun onBytes(done: Long, total: Long, speed: Long)
        fun onProgress(text: String, percent: Int)
        fun onProgress(done: Long, total: Long, speed: Long)
        fun onSizes(download: Long, disk: Long)
    }

    /** A finished install: the executable to start, the build and what it takes on disk. */
    class Result(val launchExe: String, val buildId: String, val diskBytes: Long) {
        var language: String = ""
        var dependencies: List<String> = emptyList()
        var dependenciesRead: Boolean = false
    }

    private val cancelled = AtomicBoolean(false)
    /** Whether the cancel asked for the files to go; set before [cancelled]. */
    @Volatile private var delete = false
    /** Set once the download starts: from then on run() discards the files of a cancel, once nothing writes them. */
    @Volatile private var installing = false

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST)
        val token = GogContent.token(app)
        StoreInstalls.begin(folder, Store.GOG, item.id, item.title, item.tallImageUrl ?: item.imageUrl, item.imageUrl)
        val language = item.extra[StoreLanguage.EXTRA]?.ifEmpty { null } ?: StoreLanguage.preferredCode(app)
        val builds = GogContent.builds(item.id, token)
        if (cancelled.get()) return null
        val callback = object : Callback {
            override fun onBytes(done: Long, total: Long, speed: Long) = handle.progress(done, total)
            override fun onProgress(text: String, percent: Int) {
                handle.stage(DownloadStage.INSTALL, text)
                handle.stageProgress(percent.toLong(), 100)
            }
            override fun onProgress(done: Long, total: Long, speed: Long) = handle.progress(done, total, speed)
            override fun onSizes(download: Long, disk: Long) = handle.diskSize(disk)
        }
        installing = true
        val result = if (GogBuild.select(builds) != null) {
            GogMaintenance.installContent(app, GogGame(item.id, item.title), folder, builds, language, callback, cancelled)
        } else {
            offline(handle, token, language)
        } ?: run {
            if (delete) StoreInstalls.discard(app, folder, emptyList())
            return null
        }
        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val sidecar = StoreGameSidecar(
            Store.GOG, item.id, item.title, exe = result.launchExe, installVersion = result.buildId,
            installedAt = System.currentTimeMillis(), cover = item.tallImageUrl ?: item.imageUrl, hero = item.imageUrl,
            logoUrl = item.logoUrl, extra = mapOf(StoreLanguage.EXTRA to result.language),
        )
        StoreInstalls.complete(app, folder, sidecar) { done, total -> handle.stageProgress(done.toLong(), total.toLong()) }
        return folder.path
    }

    /** The offline installer in [language] run into the folder; null when stopped. */
    private fun offline(handle: DownloadQueue.JobHandle, token: String, language: String): Result? {
        val downloads = GogContent.product(item.id, token).getJSONObject("downloads")
        val installer = GogContent.resolveDownload(GogMaintenance.offlineInstaller(downloads, language), token)
        val record = GogInstallRecord(item.id, "offline", version = installer.version, language = installer.language)
        handle.diskSize(installer.size * 3)
        GogOffline.refresh(app, GogMaintenance.Proposal(folder, record, record, GogOperation.REFRESH, installer.size, installer.size * 3, patch = installer), handle, cancelled)
        if (cancelled.get()) return null
        val disk = folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return Result(pickExe(folder, null, item.title), installer.version, disk).also { it.language = installer.language }
    }

    override fun cancel(deleteFiles: Boolean) {
        delete = deleteFiles
        cancelled.set(true)
        // Once the download runs, run() discards the files when it has stopped writing them.
        if (deleteFiles && !installing) StoreInstalls.discard(app, folder, emptyList())
    }

    companion object {
        /** The game's executable in [folder], relative to it ([StoreExe.pick]). */
        fun pickExe(folder: File, hint: String?, title: String): String = StoreExe.pick(folder, hint, title)
    }
}
