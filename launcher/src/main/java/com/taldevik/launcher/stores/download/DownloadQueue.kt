/*
 * Holds every download row in one insertion-ordered map guarded by its own lock. Public calls
 * change a slot under that lock, then call schedule or publish outside it. schedule turns up to
 * the free count of waiting slots to RUNNING and starts a thread for each; run builds the job,
 * runs it, maps the outcome to an end state and schedules again, so one finishing lets the next
 * start. A pause or cancel of a running job only marks the slot and asks the job to stop; run
 * applies that mark when the job returns. Nothing starts until some call with a context has set
 * app.
 */
package com.taldevik.launcher.stores.download

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState

/**
 * The store download queue. Each entry, keyed "store:id", runs a [DownloadJob] made by the
 * factory it was queued with, on a thread of its own, at most [parallel] at a time in queue
 * order. A job reports through its [JobHandle]; the rows it makes are [StoresState.downloads]
 * (for the screen) and [StoresState.latestDownloads] (for any thread).
 */
object DownloadQueue {
    private const val TAG = "DownloadQueue"

    /** One download and install. */
    interface DownloadJob {
        /**
         * Does the work on the queue's thread: the folder it installed to, or null once it has
         * stopped because [cancel] asked it to. A failure throws, with the text to show as message.
         */
        fun run(handle: JobHandle): String?

        /**
         * Asks a running [run] to stop soon, from another thread; also called on a job that is
         * not running to clean up after an earlier run. [deleteFiles] drops what was downloaded
         * (a cancel); without it the files stay for a later run to carry on from (a pause).
         */
        fun cancel(deleteFiles: Boolean)
    }

    /** How a job tells the queue what it is doing. */
    interface JobHandle {
        fun log(line: String)

        /** The job moved to [stage]; [text] says what it does there. */
        fun stage(stage: DownloadStage, text: String? = null)

        /** [done] of [total] bytes downloaded (a total of 0 or less is unknown); the speed is measured here. */
        fun progress(done: Long, total: Long, text: String? = null)

        /** Download progress with the speed the job measured itself. */
        fun progress(done: Long, total: Long, speedBps: Long)

        /**
         * Progress within the current stage: [done] of [total], with [items] of [itemsTotal] files
         * when the job counts them. With [bytes] the figures are bytes, and give a speed.
         */
        fun stageProgress(done: Long, total: Long, items: Int = 0, itemsTotal: Int = 0, bytes: Boolean = false)

        /** What the game will take on disk once installed. */
        fun diskSize(bytes: Long)

        /** While false the job is at a step that must not be broken off: pause and cancel wait. */
        fun interruptible(interruptible: Boolean)
    }

    /**
     * factory is null for rows brought back from SavedQueue or recorded as failed; such rows never
     * run here, and again hands them back to their store. job is set only while run holds a live
     * job.
     */
    private class Slot(var entry: DownloadEntry, val factory: (() -> DownloadJob)?) {
        var job: DownloadJob? = null

        /** PAUSED or CANCELLED when asked for while the job runs. */
        var stop: DownloadState? = null
    }

    /** Every entry by key, in queue order. Guarded by itself. */
    private val slots = LinkedHashMap<String, Slot>()

    /**
     * Set by every call that takes a context; schedule does nothing while it is null.
     */
    @Volatile private var app: Context? = null

    /** Queues [entry]; [factory] makes its job each time it (re)starts. An entry already waiting or running stays as it is. */
    fun enqueue(context: Context, entry: DownloadEntry, factory: () -> DownloadJob) {
        app = context.applicationContext
        synchronized(slots) {
            val state = slots[entry.key]?.entry?.state
            // A waiting or running entry keeps its place and its job; a paused, failed or finished
            // one is replaced.
            if (state == DownloadState.QUEUED || state == DownloadState.RUNNING) return
            // Removing before putting moves the key to the end of the map's order, so a
            // queued-again entry waits behind the others.
            slots.remove(entry.key)
            slots[entry.key] = Slot(entry.copy(state = DownloadState.QUEUED, error = null), factory)
        }
        schedule()
    }

    fun isActive(key: String): Boolean = synchronized(slots) { slots[key]?.entry?.isActive == true }

    /** Pauses a waiting or running entry; a running job keeps its files for [resume]. */
    fun pause(key: String) {
        // The job is read under the lock but cancelled outside it, so a slow cancel does not hold
        // up the whole queue.
        val job = synchronized(slots) {
            val slot = slots[key] ?: return
            when {
                // A waiting entry pauses at once; a running one only when interruptible, and only
                // by marking stop, since run sets its final state when the job returns.
                slot.entry.state == DownloadState.QUEUED -> slot.entry = slot.entry.copy(state = DownloadState.PAUSED)
                slot.entry.state == DownloadState.RUNNING && slot.entry.interruptible -> slot.stop = DownloadState.PAUSED
                else -> return
            }
            slot.job
        }
        // job is null when run has not made the job yet; run then sees stop and never starts it.
        job?.cancel(false)
        publish()
    }

    /**
     * resume and retry share one path and differ only in the state the entry must be in.
     */
    fun resume(context: Context, key: String) = again(context, key, DownloadState.PAUSED)

    fun retry(context: Context, key: String) = again(context, key, DownloadState.FAILED)

    /** Cancels an entry and deletes what its job downloaded. */
    fun cancel(context: Context, key: String) {
        app = context.applicationContext
        var running: DownloadJob? = null
        // idle is the slot when no job runs; running is the job when one does.
        val idle = synchronized(slots) {
            val slot = slots[key] ?: return
            when (slot.entry.state) {
                DownloadState.RUNNING -> {
                    // A cancel during a step that must not be broken off is dropped, not deferred.
                    if (!slot.entry.interruptible) return
                    slot.stop = DownloadState.CANCELLED
                    running = slot.job
                    null
                }
                DownloadState.QUEUED, DownloadState.PAUSED, DownloadState.FAILED -> {
                    slot.entry = slot.entry.copy(state = DownloadState.CANCELLED, speedBps = 0, etaSeconds = -1)
                    slot
                }
                else -> return
            }
        }
        running?.cancel(true)
        if (idle != null) {
            // The saved record is read before forget removes it, because cleanup of an entry
            // without a factory needs it.
            val saved = SavedQueue.items(context).firstOrNull { it.first.key == key }?.first
            SavedQueue.forget(context, key)
            // No job runs, so one is made just to delete its files; an entry without a factory
            // (saved before a restart) leaves its unfinished install to the stores.
            Thread({
                // The job or store cleanup runs on its own thread, and a failure there is only
                // logged.
                runCatching {
                    if (idle.factory != null) idle.factory.invoke().cancel(true)
                    else if (saved != null) StoresState.clearUnfinished(context, saved)
                }.onFailure { Log.w(TAG, "$key: cleaning up failed", it) }
            }, "download-cancel").start()
        }
        publish()
    }

    /** Takes a finished entry off the list. */
    fun dismiss(key: String) {
        synchronized(slots) {
            // Returns both for a missing key (null) and for an entry still active.
            if (slots[key]?.entry?.isActive != false) return
            slots.remove(key)
        }
        publish()
    }

    /** Takes the finished entries off the list, or only [key]'s, and forgets them for good. */
    fun clear(context: Context, key: String? = null) {
        val gone = synchronized(slots) {
            // filter builds a new list before onEach removes keys, so the map is not changed while
            // it is being iterated.
            slots.values.filter { !it.entry.isActive && (key == null || it.entry.key == key) }
                .map { it.entry.key }.onEach { slots.remove(it) }
        }
        gone.forEach { SavedQueue.forget(context, it) }
        publish()
    }

    /**
     * Shows [entry] as failed with [message], for a job that could not even be queued. An entry
     * with a job of its own stays; one brought back paused from an earlier run, which its store
     * was just asked to queue again, takes the failure.
     */
    fun recordFailed(context: Context, entry: DownloadEntry, message: String) {
        app = context.applicationContext
        synchronized(slots) {
            val slot = slots[entry.key]
            // An active entry with a factory keeps its job; a missing, finished or restored one is
            // replaced and moved to the end.
            if (slot != null && slot.entry.isActive && slot.factory != null) return
            slots.remove(entry.key)
            slots[entry.key] = Slot(entry.copy(state = DownloadState.FAILED, error = message), null)
        }
        publish()
    }

    /** How many downloads run at once (1 to 3). */
    fun parallel(context: Context): Int = SessionPrefs.gameStoresParallel(context).coerceIn(1, 3)

    fun setParallel(context: Context, count: Int) {
        app = context.applicationContext
        // Raising the limit starts waiting entries at once; lowering it stops no running job, it
        // only keeps new ones from starting.
        SessionPrefs.setGameStoresParallel(context, count.coerceIn(1, 3))
        schedule()
    }

    /** Puts back, paused, the saved installs the queue does not hold (those of an earlier run of the app). */
    fun restore(context: Context) {
        app = context.applicationContext
        val saved = SavedQueue.items(context).map { (item, library) ->
            DownloadEntry(
                item.store, item.id, item.title, item.imageUrl ?: item.tallImageUrl,
                library?.let { StoreInstallRoot.labelFor(context, it) }, item.sizeBytes, state = DownloadState.PAUSED,
            )
        }
        // Only keys not already held are added, so an entry of this run is never covered by its
        // saved paused copy.
        synchronized(slots) { saved.filter { it.key !in slots }.forEach { slots[it.key] = Slot(it, null) } }
        publish()
    }

    /**
     * Does nothing unless the entry is in state from. With a factory it is queued again here;
     * without one the saved record goes back to its store.
     */
    private fun again(context: Context, key: String, from: DownloadState) {
        app = context.applicationContext
        val queued = synchronized(slots) {
            val slot = slots[key] ?: return
            if (slot.entry.state != from) return
            if (slot.factory != null) slot.entry = slot.entry.copy(state = DownloadState.QUEUED, error = null)
            slot.factory != null
        }
        if (queued) return schedule()
        // Saved before a restart (or failed before it was queued): its store queues it anew.
        val (item, library) = SavedQueue.items(context).firstOrNull { it.first.key == key } ?: return
        // With a known library root the store installs straight into it; without one
        // requestInstall lets the store find the folder.
        if (library != null) StoresState.install(context, item, library) else StoresState.requestInstall(context, item)
    }

    /** Starts waiting entries while fewer than [parallel] run. */
    private fun schedule() {
        val context = app ?: return
        val limit = parallel(context)
        val start = synchronized(slots) {
            // With a limit of 3, 1 running and 4 waiting, the first 2 waiting in map order start;
            // with a limit lowered to 2 and 3 running, free is -1, coerced to 0, and nothing
            // starts.
            val free = limit - slots.values.count { it.entry.state == DownloadState.RUNNING }
            slots.values.filter { it.entry.state == DownloadState.QUEUED }.take(free.coerceAtLeast(0)).onEach {
                it.entry = it.entry.copy(state = DownloadState.RUNNING)
                // Clears any stop mark left from an earlier run of the slot.
                it.stop = null
            }
        }
        // Threads start outside the lock; each slot gets its own.
        start.forEach { slot -> Thread({ run(slot) }, "download ${slot.entry.key}").start() }
        publish()
    }

    private fun run(slot: Slot) {
        val outcome = runCatching {
            // Only enqueue and again make a slot QUEUED, and both only with a factory, so every
            // slot that reaches run has one.
            val job = slot.factory!!.invoke()
            // Storing the job under the lock lets a later pause or cancel reach it, and reading
            // stop in the same block catches one that came before.
            val stop = synchronized(slots) {
                slot.job = job
                slot.stop
            }
            // A pause or cancel that came before the job existed.
            if (stop == DownloadState.CANCELLED) job.cancel(true)
            // With stop already set the job never runs and the outcome is null.
            if (stop != null) null else job.run(Handle(slot))
        }
        val state = synchronized(slots) {
            slot.job = null
            val stop = slot.stop
            slot.stop = null
            // A folder returned means installed even if a stop came late; otherwise a stop mark
            // wins over a failure, and a null result with no mark counts as cancelled. For
            // example, a pause mid-download makes the job return null, giving PAUSED.
            val next = when {
                outcome.getOrNull() != null -> DownloadState.INSTALLED
                stop != null -> stop
                outcome.isFailure -> DownloadState.FAILED
                else -> DownloadState.CANCELLED
            }
            val failure = outcome.exceptionOrNull()
            slot.entry = slot.entry.copy(
                state = next,
                stage = if (next == DownloadState.INSTALLED) DownloadStage.DONE else slot.entry.stage,
                speedBps = 0, etaSeconds = -1,
                error = if (next == DownloadState.FAILED) failure?.message ?: failure?.javaClass?.simpleName else null,
            )
            next
        }
        if (state == DownloadState.FAILED) {
            Log.w(TAG, "${slot.entry.key} failed", outcome.exceptionOrNull())
            StoresState.logLine("${slot.entry.key}: ${slot.entry.error}")
        }
        // Installed and cancelled entries leave the saved queue; paused and failed ones stay, so
        // they come back after a restart.
        if (state == DownloadState.INSTALLED || state == DownloadState.CANCELLED) app?.let { SavedQueue.forget(it, slot.entry.key) }
        // Scheduling after every end state lets the freed place go to the next waiting entry.
        schedule()
    }

    /** Hands the rows, waiting ones numbered, to [StoresState]. */
    private fun publish() = synchronized(slots) {
        // Waiting rows are numbered from 1 in map order: RUNNING, QUEUED, PAUSED, QUEUED become 0,
        // 1, 0, 2.
        var position = 0
        // Rows are handed over while the lock is held, so two threads publishing cannot deliver
        // their lists out of order.
        StoresState.publishDownloads(slots.values.map { s ->
            s.entry.copy(queuePosition = if (s.entry.state == DownloadState.QUEUED) ++position else 0)
        })
    }

    /**
     * One handle per run, so the speed sampling starts fresh each time a job restarts.
     */
    private class Handle(private val slot: Slot) : JobHandle {
        private var sampleAt = 0L
        private var sampleDone = 0L
        private var speed = 0L

        override fun log(line: String) = StoresState.logLine(line)

        /**
         * The same stage only updates its text; a new stage resets fraction, file counts, speed
         * and ETA.
         */
        override fun stage(stage: DownloadStage, text: String?) = change { e ->
            if (stage == e.stage) e.copy(stageText = text)
            else e.copy(stage = stage, stageText = text, stageFraction = -1f, stageItems = 0, stageItemsTotal = 0, speedBps = 0, etaSeconds = -1)
        }

        override fun progress(done: Long, total: Long, text: String?) = bytes(done, total, text, measure(done))

        override fun progress(done: Long, total: Long, speedBps: Long) = bytes(done, total, null, speedBps)

        override fun stageProgress(done: Long, total: Long, items: Int, itemsTotal: Int, bytes: Boolean) {
            // The speed is measured before change takes the queue lock; measure locks only this
            // handle.
            val speed = if (bytes) measure(done) else 0
            change { e ->
                e.copy(
                    stageFraction = fraction(done, total), stageItems = items, stageItemsTotal = itemsTotal,
                    speedBps = if (bytes) speed else e.speedBps,
                    etaSeconds = if (bytes) eta(done, total, speed) else e.etaSeconds,
                )
            }
        }

        /**
         * A size of 0 or less is stored as unknown.
         */
        override fun diskSize(bytes: Long) = change { it.copy(diskBytes = bytes.takeIf { b -> b > 0 }) }

        override fun interruptible(interruptible: Boolean) = change { it.copy(interruptible = interruptible) }

        /** Byte progress belongs to the download stage: a job still before it moves there. */
        private fun bytes(done: Long, total: Long, text: String?, speed: Long) = change { e ->
            val moved = e.stage < DownloadStage.DOWNLOAD
            // Moving into the download stage drops the old stage's text unless new text comes with
            // it; a total of 0 or less keeps the earlier byte total.
            e.copy(
                stage = if (moved) DownloadStage.DOWNLOAD else e.stage,
                stageText = text ?: e.stageText.takeIf { !moved },
                bytesDone = done, bytesTotal = if (total > 0) total else e.bytesTotal,
                stageFraction = fraction(done, total), speedBps = speed, etaSeconds = eta(done, total, speed),
            )
        }

        /** Bytes a second, over at least a second and smoothed; a count that goes back starts over. */
        private fun measure(done: Long): Long = synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            // On the first sample, or when the count goes back, only the baseline resets and the
            // speed stays as it was.
            if (sampleAt == 0L || done < sampleDone) {
                sampleAt = now
                sampleDone = done
            } else if (now - sampleAt >= 1000) {
                // 6,000,000 bytes over 1,500 ms give 4,000,000 B/s; with 2,000,000 before, the
                // smoothed speed is (6,000,000 + 4,000,000) / 4 = 2,500,000.
                val recent = (done - sampleDone) * 1000 / (now - sampleAt)
                speed = if (speed == 0L) recent else (speed * 3 + recent) / 4
                sampleAt = now
                sampleDone = done
            }
            speed
        }

        /** Applies [update] while the entry runs; a job that reports after it was stopped changes nothing. */
        private fun change(update: (DownloadEntry) -> DownloadEntry) {
            synchronized(slots) {
                // Reports from a job after pause, cancel or its end are ignored, so they cannot
                // overwrite the state run set.
                if (slot.entry.state != DownloadState.RUNNING) return
                slot.entry = update(slot.entry)
            }
            publish()
        }

        /**
         * -1 stands for unknown, which progress shows as an indeterminate bar while running.
         */
        private fun fraction(done: Long, total: Long) = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else -1f

        /**
         * 10,000,000 total, 4,000,000 done at 2,000,000 B/s gives 3 s; it is -1 with no speed or
         * nothing left.
         */
        private fun eta(done: Long, total: Long, speed: Long) = if (speed > 0 && total > done) (total - done) / speed else -1
    }
}
