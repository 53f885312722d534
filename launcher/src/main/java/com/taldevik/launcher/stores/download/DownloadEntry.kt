/*
 * Defines the stages and states of a store download and the immutable row the queue shows for it.
 * The queue never edits a row in place; it replaces it with copies. progress folds the state and
 * the current stage's fraction into one bar, and passed compares stages by their order in the
 * enum.
 */
package com.taldevik.launcher.stores.download

import com.taldevik.launcher.stores.Store

/** The steps of a store download, in order; [DONE] once it is installed. */
enum class DownloadStage { MANIFEST, DOWNLOAD, VERIFY, INSTALL, DONE }

/**
 * QUEUED, RUNNING and PAUSED are active; the other states end a run, and such a row stays listed
 * until dismissed or cleared.
 */
enum class DownloadState { QUEUED, RUNNING, PAUSED, FAILED, INSTALLED, CANCELLED }

/**
 * One row of the download queue: the game ([name], [cover] art, [location] it installs to) and
 * how far its job got. [stageFraction] is the current stage's share done (-1 while unknown), with
 * [stageItems] of [stageItemsTotal] files where the job counts them; [bytesDone] of [bytesTotal]
 * are the download's bytes, [diskBytes] what the game takes once installed.
 */
data class DownloadEntry(
    val store: Store,
    val id: String,
    val name: String,
    val cover: String? = null,
    val location: String? = null,
    val bytesTotal: Long = 0,
    val state: DownloadState = DownloadState.QUEUED,
    val stage: DownloadStage = DownloadStage.MANIFEST,
    val stageText: String? = null,
    val stageFraction: Float = -1f,
    val stageItems: Int = 0,
    val stageItemsTotal: Int = 0,
    val bytesDone: Long = 0,
    val diskBytes: Long? = null,
    val speedBps: Long = 0,
    val etaSeconds: Long = -1,
    val queuePosition: Int = 0,
    val error: String? = null,
    val interruptible: Boolean = true,
) {
    /** Overall progress for a single bar: [fraction] done, or [indeterminate] while a running stage has no measure. */
    data class Progress(val fraction: Float, val indeterminate: Boolean)

    /**
     * Unique per store and game; the queue and SavedQueue match entries by it.
     */
    val key: String get() = "${store.id}:$id"

    /** Still in the queue: waiting, running or paused. */
    val isActive: Boolean
        get() = state == DownloadState.QUEUED || state == DownloadState.RUNNING || state == DownloadState.PAUSED

    /**
     * The fraction is the current stage's, not the whole job's: 0.4 gives a bar at 0.4, while -1
     * gives 0, indeterminate only while running and determinate when paused.
     */
    val progress: Progress
        get() = when {
            state == DownloadState.INSTALLED -> Progress(1f, false)
            stageFraction >= 0f -> Progress(stageFraction, false)
            else -> Progress(0f, state == DownloadState.RUNNING)
        }

    /** True once [stage] is behind this download. */
    fun passed(stage: DownloadStage): Boolean = state == DownloadState.INSTALLED || stage < this.stage
}
