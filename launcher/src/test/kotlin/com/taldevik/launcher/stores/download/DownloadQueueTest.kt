/*
 * Exercises DownloadQueue on its own, without the front end, by queueing GatedJobs that write a
 * part file, report half their bytes and then block on a CountDownLatch until the test opens it.
 * Jobs run off the test thread, so tests poll StoresState.latestDownloads in real time, and every
 * job the queue asks for is kept in jobs, in creation order, so tests can count runs and read what
 * each cancel was told. Rows are keyed as the store id, a colon and the game id, such as gog:p1.
 * The tests cover progress, pause and resume, cancel, failure and retry, the parallel limit,
 * clearing, and installs restored from SavedQueue after a restart.
 */
package com.taldevik.launcher.stores.download

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val games get() = File(context.cacheDir, "queue-games")
    /**
     * A CopyOnWriteArrayList, so the test thread can read it while other threads append.
     */
    private val jobs = CopyOnWriteArrayList<GatedJob>()

    /** A job that writes part of a game, reports half its bytes and waits for [gate] before it fails or finishes. */
    class GatedJob(val folder: File, private val gate: CountDownLatch, private val failure: String? = null) : DownloadQueue.DownloadJob {
        // One entry per cancel call holding its deleteFiles flag: false for a pause and true for a
        // cancel, as the tests below read it.
        val cancels = CopyOnWriteArrayList<Boolean>()
        // Volatile so the waiting loop in run sees a cancel made on another thread.
        @Volatile private var stopped = false

        // Once run has reported its progress the row reads stage DOWNLOAD with bytesDone 50, as
        // the first test checks.
        override fun run(handle: DownloadQueue.JobHandle): String? {
            handle.stage(DownloadStage.MANIFEST)
            File(folder, "part.bin").apply { parentFile?.mkdirs() }.writeText("half")
            handle.progress(50, 100)
            // Checks the gate every 10 ms and gives up with null once cancelled; a gate made with
            // count 0 lets the job through at once.
            while (!gate.await(10, TimeUnit.MILLISECONDS)) if (stopped) return null
            // error throws IllegalStateException, and its message is what the failed row shows.
            failure?.let { error(it) }
            handle.stage(DownloadStage.INSTALL)
            // A non-null path marks the run as finished.
            return folder.path
        }

        override fun cancel(deleteFiles: Boolean) {
            cancels += deleteFiles
            stopped = true
            // Only a cancel removes the files; a pause leaves them for the next run.
            if (deleteFiles) folder.deleteRecursively()
        }
    }

    /** Itch as a store whose installs queue [GatedJob]s waiting on [gate]. */
    private inner class GatedStore(private val gate: CountDownLatch) : StoreBackend {
        /**
         * Registering this replaces the itch.io backend in StoresState, so installs of itch items
         * come here.
         */
        override val store = Store.ITCH
        override fun signIn(context: Context) = Unit
        override fun signOut(context: Context) = Unit
        override fun syncLibrary(context: Context, force: Boolean) = Unit
        override fun loadShelves(context: Context, force: Boolean) = Unit
        override fun search(context: Context, query: String) = emptyList<CatalogItem>()
        override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
        override fun install(context: Context, item: CatalogItem, root: File) {
            val folder = StoreInstallRoot.folderFor(context, store, item.id, item.title, root)
            // The lambda is kept by the queue and called for each run, so a resume gets a fresh
            // GatedJob.
            DownloadQueue.enqueue(context, DownloadEntry(store, item.id, item.title, item.imageUrl, StoreInstallRoot.labelFor(context, root))) {
                GatedJob(folder, gate).also(jobs::add)
            }
        }
    }

    @After
    fun cleanUp() {
        games.deleteRecursively()
        StoreInstallRoot.internalRoot(context).deleteRecursively()
    }

    private fun entry(key: String) = StoresState.latestDownloads.firstOrNull { it.key == key }

    /**
     * Polls every 5 ms for up to 10 s and throws with the awaited name on time-out; it never idles
     * the main looper, so values updated through it are read only after an explicit idle, as in
     * the first test.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!check()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    private fun waitState(key: String, state: DownloadState) = waitFor("$key $state") { entry(key)?.state == state }

    /** Queues [id] straight on the queue with a [GatedJob] per run; [failFirst] makes the first run fail. */
    private fun queue(id: String, gate: CountDownLatch, failFirst: String? = null): File {
        // The failure goes only to the first job for this folder, because takeIf sees no earlier
        // job with it; a retry's job then succeeds. Entries go to GOG with the id as both game id
        // and name, so the key is gog:id.
        val folder = File(games, id)
        DownloadQueue.enqueue(context, DownloadEntry(Store.GOG, id, id)) {
            GatedJob(folder, gate, failFirst.takeIf { jobs.none { it.folder == folder } }).also(jobs::add)
        }
        return folder
    }

    @Test
    fun anInstallShowsItsProgressAndIsForgottenOnceInstalled() {
        val gate = CountDownLatch(1)
        StoresState.register(GatedStore(gate))
        val item = CatalogItem(Store.ITCH, "q1", "Queued One", imageUrl = "https://img.example/q1.png")
        // StoresState.install passes to the registered GatedStore, whose install enqueues the row.
        StoresState.install(context, item, StoreInstallRoot.internalRoot(context))
        // The install is saved as soon as it is queued.
        assertEquals(listOf("itch:q1"), SavedQueue.items(context).map { it.first.key })

        waitFor("half the bytes") { entry("itch:q1")?.bytesDone == 50L }
        val running = entry("itch:q1")!!
        assertEquals(DownloadState.RUNNING, running.state)
        assertEquals(DownloadStage.DOWNLOAD, running.stage)
        // 50 of 100 bytes gives a fraction of 0.5.
        assertEquals(0.5f, running.progress.fraction)
        assertTrue(DownloadQueue.isActive("itch:q1"))
        // StoresState.download and openDownloads are compared only after the main looper has run,
        // since they are updated through it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(running, StoresState.download("itch:q1"))
        assertTrue(StoresState.openDownloads)

        gate.countDown()
        waitState("itch:q1", DownloadState.INSTALLED)
        assertEquals(DownloadStage.DONE, entry("itch:q1")!!.stage)
        assertFalse(DownloadQueue.isActive("itch:q1"))
        // Polled because the saved copy is removed only after the row has reached INSTALLED.
        waitFor("the saved install to go") { SavedQueue.items(context).isEmpty() }
    }

    @Test
    fun pauseKeepsTheFilesAndResumeRunsAFreshJob() {
        val gate = CountDownLatch(1)
        val folder = queue("p1", gate)
        waitFor("the first run") { entry("gog:p1")?.bytesDone == 50L }
        DownloadQueue.pause("gog:p1")
        waitState("gog:p1", DownloadState.PAUSED)
        // The pause called cancel once, with deleteFiles false.
        assertEquals(listOf(false), jobs[0].cancels)
        assertTrue(File(folder, "part.bin").isFile)

        DownloadQueue.resume(context, "gog:p1")
        // Resume made a second GatedJob; both share the gate, so one countDown frees it.
        waitFor("a second run") { jobs.size == 2 && entry("gog:p1")?.state == DownloadState.RUNNING }
        gate.countDown()
        waitState("gog:p1", DownloadState.INSTALLED)
    }

    @Test
    fun cancelDeletesWhatARunningOrPausedJobDownloaded() {
        val gate = CountDownLatch(1)
        val running = queue("c1", gate)
        waitFor("c1 to run") { File(running, "part.bin").isFile }
        DownloadQueue.cancel(context, "gog:c1")
        waitState("gog:c1", DownloadState.CANCELLED)
        // Cancelling a running job passes true, and the job's cancel deletes its folder.
        assertEquals(listOf(true), jobs[0].cancels)
        assertFalse(running.exists())

        val paused = queue("c2", gate)
        waitFor("c2 to run") { entry("gog:c2")?.bytesDone == 50L }
        DownloadQueue.pause("gog:c2")
        waitState("gog:c2", DownloadState.PAUSED)
        assertTrue(paused.exists())
        // Nothing runs, so a job is made only to delete the files.
        DownloadQueue.cancel(context, "gog:c2")
        // The row is cancelled at once, while the delete runs later, hence the wait below.
        assertEquals(DownloadState.CANCELLED, entry("gog:c2")!!.state)
        waitFor("the paused files to go") { !paused.exists() }
        // jobs[0] is c1, jobs[1] is c2's paused run and jobs[2] is the job made only for the
        // delete.
        assertEquals(listOf(true), jobs[2].cancels)
    }

    @Test
    fun aFailedJobShowsItsErrorAndRunsAgainOnRetry() {
        // A count of 0 leaves the gate open, so the first run fails straight away.
        queue("f1", CountDownLatch(0), failFirst = "The server hung up")
        waitState("gog:f1", DownloadState.FAILED)
        assertEquals("The server hung up", entry("gog:f1")!!.error)
        assertFalse(DownloadQueue.isActive("gog:f1"))

        DownloadQueue.retry(context, "gog:f1")
        waitState("gog:f1", DownloadState.INSTALLED)
        // The retry's success clears the earlier error.
        assertNull(entry("gog:f1")!!.error)
        // One failed run plus one retry.
        assertEquals(2, jobs.size)
    }

    @Test
    fun onlyTheParallelCountRunsAndClearingDropsOnlyFinishedRows() {
        // With a single slot, n2 has to wait while n1 holds its gate.
        DownloadQueue.setParallel(context, 1)
        val first = CountDownLatch(1)
        val second = CountDownLatch(1)
        queue("n1", first)
        queue("n2", second)
        waitFor("n1 to run") { entry("gog:n1")?.bytesDone == 50L }
        // Gives the queue time to start n2 if it would, before checking that n2 is still queued.
        Thread.sleep(100)
        assertEquals(DownloadState.QUEUED, entry("gog:n2")!!.state)
        // n2 is next in line, at position 1.
        assertEquals(1, entry("gog:n2")!!.queuePosition)

        DownloadQueue.setParallel(context, 2)
        // Raising the limit starts n2 while n1 is still running.
        waitState("gog:n2", DownloadState.RUNNING)
        first.countDown()
        waitState("gog:n1", DownloadState.INSTALLED)

        // Clearing removes the installed n1 but keeps the running n2.
        DownloadQueue.clear(context)
        assertNull(entry("gog:n1"))
        assertEquals(DownloadState.RUNNING, entry("gog:n2")!!.state)
        second.countDown()
        waitState("gog:n2", DownloadState.INSTALLED)
    }

    @Test
    fun savedInstallsComeBackPausedAfterARestartAndResumeThroughTheirStore() {
        // An open gate, so the resumed job finishes straight away.
        val gate = CountDownLatch(0)
        val card = StoreInstallRoot.internalRoot(context)
        // An earlier run of the app queued this install and was stopped before it finished.
        SavedQueue.remember(context, CatalogItem(Store.ITCH, "r1", "Restored", extra = mapOf("uploadId" to "7")), card)

        // init restores SavedQueue's items as rows.
        StoresState.init(context)
        // In place of the itch.io store the start registered.
        StoresState.register(GatedStore(gate))
        // A restored install waits as PAUSED, with the saved title and the card's label.
        val back = entry("itch:r1")!!
        assertEquals(DownloadState.PAUSED, back.state)
        assertEquals("Restored", back.name)
        assertEquals(StoreInstallRoot.labelFor(context, card), back.location)
        // The item's extra survives saving, so the store gets it back when it installs again.
        assertEquals(mapOf("uploadId" to "7"), SavedQueue.items(context).single().first.extra)

        DownloadQueue.resume(context, "itch:r1")
        waitState("itch:r1", DownloadState.INSTALLED)
        // Resume went through the store's install, which made exactly one job.
        assertEquals(1, jobs.size)
    }
}
