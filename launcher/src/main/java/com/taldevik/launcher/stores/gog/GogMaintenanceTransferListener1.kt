/*
 * Receives callbacks from a GogNative transfer and passes them on to an optional queue job and an
 * optional download callback, while recording the outcome in reference cells the caller provides.
 * The caller owns those cells and the latch. onComplete stores success, link expiry and the error
 * before counting down, so a thread waiting on the latch can read them once it is released.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

private class Listener(
    val jobHandle: DownloadQueue.JobHandle?,
    val callback: GogDownloadManager.Callback?,
    private val runWire: Ref.LongRef,
    private val previousWire: Ref.LongRef,
    val success: Ref.BooleanRef,
    val expired: Ref.BooleanRef,
    private val failure: Ref.ObjectRef<String>,
    val latch: CountDownLatch
) : GogNative.Listener {

    override fun onProgress(
        bytesDone: Long,
        bytesTotal: Long,
        filesDone: Int,
        filesTotal: Int,
        file: String,
        fileBytes: Long,
        verified: Boolean
    ) {
        // The verified flag selects the stage, and the file counts fill both pairs of progress
        // arguments.
        val phase = if (verified) DownloadStage.VERIFY else DownloadStage.INSTALL
        jobHandle?.stage(phase)
        jobHandle?.stageProgress(filesDone, filesTotal, filesDone, filesTotal)
        callback?.onStage(
            if (verified) "verify" else "install",
            filesDone,
            filesTotal,
            filesDone,
            filesTotal
        )
    }

    override fun onBytes(bytesDone: Long, bytesTotal: Long) {
        runWire.element = bytesDone
        // Adds the bytes from earlier runs, so 100 earlier plus 40 now reports 140, while runWire
        // keeps this run's own count for the caller.
        val done = previousWire.element + bytesDone
        // Total never drops below what has already been transferred
        val total = (previousWire.element + bytesTotal).coerceAtLeast(done)
        jobHandle?.progress(done, total)
        callback?.onBytes(done, total, 0L)
    }

    override fun onLog(line: String) {
        jobHandle?.log(line)
        callback?.onLog(line)
    }

    /**
     * Only the reused and applied byte counts reach the job, and networkBytes is not forwarded.
     */
    override fun onMaintenance(networkBytes: Long, reusedBytes: Long, appliedBytes: Long) {
        jobHandle?.maintenance(reusedBytes, appliedBytes)
    }

    override fun onComplete(
        ok: Boolean,
        cancelled: Boolean,
        linkExpiry: Boolean,
        error: String,
        bytesWritten: Long,
        filesDone: Int
    ) {
        // Results are stored before countDown so the thread released from await sees them.
        success.element = ok
        expired.element = linkExpiry
        failure.element = error
        latch.countDown()
    }
}
