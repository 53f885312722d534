/*
 * Runs the stores section end to end against a local HTTPS server. The web rule answers the
 * catalogue, game files and score lookups, DownloadSource routes requests through its proxy, and
 * ServedStore stands in for GOG. Each test opens the section through the rail and its tabs. It
 * then waits on StoresState.latestDownloads or on visible text, because catalogue loads and
 * downloads run on background threads and post back. serveTheStore empties the registered stores
 * and registers a signed-in ServedStore; cleanUp cancels every download and waits until none is
 * active, then deletes the install root and resets queue, account and proxy settings.
 */
package com.taldevik.launcher

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.download.StoreDownloadTier
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.matureByTags
import com.taldevik.launcher.ui.Steps
import com.taldevik.launcher.ui.StoresMotion
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment

/** The stores section's jobs, reached from the rail of FrontEndActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class StoresSectionTest {
    /**
     * Order 0 makes this the outer rule, so the server answers before the activity starts and is
     * still up while it closes.
     */
    @get:Rule(order = 0)
    val web = LocalHttps("store.test", "cdn.store.test", "store.steampowered.com", "howlongtobeat.com")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Polls for up to 15 seconds; background loads and downloads finish on their own threads, so a
     * single waitForIdle is not enough.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { what() }
    /**
     * substring lets a caller match part of a longer line.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun node(text: String): SemanticsNodeInteraction = rule.onAllNodesWithText(text).onFirst()
    /**
     * The vertical position in the root orders list rows: a smaller value means higher on screen.
     */
    private fun top(text: String) = node(text).fetchSemanticsNode().positionInRoot.y
    /**
     * Download keys take the form store:id, as in gog:g1.
     */
    private fun entry(key: String) = StoresState.latestDownloads.firstOrNull { it.key == key }
    private val root get() = StoreInstallRoot.internalRoot(activity)

    /** A game of the served catalogue, as JSON. */
    private fun game(id: String, title: String, size: Long = 0, tags: String = "", released: String = "", developer: String = "") =
        JSONObject().put("id", id).put("title", title).put("size", size).put("tags", tags).put("released", released).put("developer", developer)

    /** GOG as a store serving its catalogue from the test server, its installs downloading the game's served file. */
    class ServedStore : StoreBackend {
        // Takes the GOG slot, so the gog tab and the store-game-gog:… tags lead to this backend.
        override val store = Store.GOG

        // Maps each JSON game to an owned CatalogItem. mature comes from the comma-split tags,
        // which is what hides Night Club (Adult) and Run Wild (NSFW) until the setting allows
        // them.
        private fun items(list: JSONArray) = (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            val tags = o.optString("tags")
            CatalogItem(
                store, o.getString("id"), o.getString("title"), tags = tags, sizeBytes = o.optLong("size"),
                releaseDate = o.optString("released"), developer = o.optString("developer"), mature = matureByTags(tags.split(',')), owned = true,
            )
        }

        // Fetches off the main thread and posts the parse back through StoresState.post. A null
        // body posts nothing and leaves the list as it was.
        private fun load(what: String, use: (String) -> Unit) {
            Thread { StoreNet.get("https://store.test/$what.json")?.let { body -> StoresState.post { use(body) } } }.start()
        }

        override fun signIn(context: Context) = context.startActivity(
            Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, store.id),
        )
        override fun signOut(context: Context) {
            StoreAccounts.clear(context, store)
        }
        override fun syncLibrary(context: Context, force: Boolean) = load("library") { StoresState.library[store] = items(JSONArray(it)) }
        override fun loadShelves(context: Context, force: Boolean) = load("shelves") {
            val o = JSONObject(it)
            StoresState.shelves[store] = StoreShelves(whatsNew = items(o.getJSONArray("new")), deals = items(o.getJSONArray("deals")))
        }
        // Unlike load, this runs on the caller's thread and returns an empty list when the fetch
        // gives nothing.
        override fun search(context: Context, query: String) =
            StoreNet.get("https://store.test/search?q=$query")?.let { items(JSONArray(it)) }.orEmpty()
        override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
        // Picks the game's folder under the chosen root and enqueues an entry labelled with that
        // root. The queue calls the lambda to get the job, which receives the application context.
        override fun install(context: Context, item: CatalogItem, root: File) {
            val folder = StoreInstallRoot.folderFor(context, store, item.id, item.title, root)
            val entry = DownloadEntry(store, item.id, item.title, null, StoreInstallRoot.labelFor(context, root), item.sizeBytes)
            DownloadQueue.enqueue(context, entry) { ServedJob(context.applicationContext, item, folder) }
        }
    }

    /** Downloads the game's file from the test server into its folder and records the install. */
    class ServedJob(private val context: Context, private val item: CatalogItem, private val folder: File) : DownloadQueue.DownloadJob {
        /**
         * Written by cancel from another thread and read by the copy loop, hence volatile.
         */
        @Volatile private var stopped = false

        override fun run(handle: DownloadQueue.JobHandle): String? {
            // Marks the folder as an install in progress before any byte is written.
            StoreInstalls.begin(folder, item.store, item.id, item.title, null, null)
            // Goes through DownloadSource's proxy, so the cdn host reaches the local server.
            val conn = URL("https://cdn.store.test/${item.id}.bin").openConnection(DownloadSource.httpProxy()) as HttpURLConnection
            // Any other status throws; the 503 test expects the entry to end in FAILED.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            // May be -1 when the server sends no length; it is only passed on to progress.
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                File(folder, "game.bin").outputStream().use { out ->
                    val buf = ByteArray(4096)
                    while (true) {
                        // Checked once per read of up to 4096 bytes, so a pause or cancel stops
                        // the copy within one chunk. Returning null skips the completion below.
                        if (stopped) return null
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reports the byte count so far, which the tests wait on through
                        // bytesDone.
                        handle.progress(done, total)
                    }
                }
            }
            // The sidecar records game.bin as the executable and version 1.0; the install test
            // reads it back.
            StoreInstalls.complete(context, folder, StoreGameSidecar(item.store, item.id, item.title, exe = "game.bin", installVersion = "1.0", installedAt = System.currentTimeMillis()))
            return folder.path
        }

        override fun cancel(deleteFiles: Boolean) {
            stopped = true
            // Stops the loop first, then discards the folder; the cancel test relies on this to
            // leave no files.
            if (deleteFiles) StoreInstalls.discard(context, folder, emptyList())
        }
    }

    /** Serves [id]'s game file of [size] bytes, slowly enough to be paused. */
    private fun serveFile(id: String, size: Int = 64 * 1024) = web.answer(
        "https://cdn.store.test/$id.bin",
        MockResponse().setBody(Buffer().write(ByteArray(size))).throttleBody(4096, 100, TimeUnit.MILLISECONDS),
    )

    @Before
    fun serveTheStore() {
        // The proxy is set before any fetch, so every request reaches the local server.
        DownloadSource.init(activity)
        DownloadSource.setProxy(activity, web.proxy)
        // Backends registered by an earlier test would otherwise still be listed.
        clearStores()
        StoresState.register(ServedStore())
        // An account record makes the store count as signed in.
        StoreAccounts.write(activity, Store.GOG, JSONObject().put("display_name", "Tester"))
        // Sizes and dates differ, so each sort gives its own order. Only Beta Lines has a
        // developer.
        web.answer("https://store.test/library.json", JSONArray()
            .put(game("g1", "Alpha Quest", size = 300, released = "2019-05-01"))
            .put(game("g2", "Crater Run", size = 100, released = "2021-01-10"))
            .put(game("g3", "Beta Lines", size = 200, released = "2015-03-03", developer = "Lines Studio")).toString())
        // Night Club's Adult tag makes it mature.
        web.answer("https://store.test/shelves.json", JSONObject()
            .put("new", JSONArray().put(game("n1", "Harbor Lights")).put(game("n2", "Night Club", tags = "Simulation,Adult")))
            .put("deals", JSONArray().put(game("d1", "Deal Hunter"))).toString())
        // Run Wild is tagged NSFW, so Crater Run is the only result expected on screen.
        web.answer("https://store.test/search?q=run", JSONArray()
            .put(game("g2", "Crater Run")).put(game("s9", "Run Wild", tags = "NSFW")).toString())
    }

    @After
    fun cleanUp() {
        Steps.fold()
        StoresMotion.dismiss()
        // Every entry is cancelled, and the wait makes sure no job is still writing into the
        // install root deleted below.
        StoresState.latestDownloads.forEach { DownloadQueue.cancel(activity, it.key) }
        waitFor { StoresState.latestDownloads.none { it.isActive } }
        DownloadQueue.clear(activity)
        // These settings persist across tests, so the parallel count returns to 1 and the account
        // and proxy are reset.
        DownloadQueue.setParallel(activity, 1)
        StoreAccounts.clear(activity, Store.GOG)
        root.deleteRecursively()
        DownloadSource.reset(activity)
    }

    /** The stores registered stay for the whole run; each test starts with its own. */
    private fun clearStores() =
        (StoresState::class.java.getDeclaredField("backends").apply { isAccessible = true }.get(StoresState) as MutableMap<*, *>).clear()

    private fun openStore() {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-gog").performClick()
    }

    private fun openStoreSettings() {
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        // The store settings sit under Setup → Launcher.
        rule.onNodeWithText(text(R.string.stores_settings_eyebrow)).performScrollTo().performClick()
    }

    /**
     * Game tags join the store id and the game id, as in store-game-gog:g1.
     */
    private fun open(id: String) = rule.onNodeWithTag("store-game-gog:$id").performScrollTo().performClick()

    @Test
    fun aStoresFrontPageShowsItsShelvesAndFindsItsGamesLeavingMatureOnesOut() {
        openStore()
        waitFor { shows("Harbor Lights") }
        assertTrue(shows(text(R.string.stores_shelf_new)) && shows(text(R.string.stores_shelf_deals)) && shows("Deal Hunter"))
        // Night Club is on the new shelf but is tagged Adult, so it stays hidden.
        assertFalse(shows("Night Club"))

        rule.onNodeWithTag("stores-search").performClick()
        // The search runs on the IME action, and its results replace the shelves.
        rule.onNode(hasSetTextAction()).performTextReplacement("run")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor { shows("Crater Run") }
        // Harbor Lights left with the shelves, and Run Wild is filtered out as mature.
        assertFalse(shows("Harbor Lights") || shows("Run Wild"))

        // Mature games show once the store settings let them.
        openStoreSettings()
        // The second toggle on the store settings page is the mature switch, as the next assertion
        // confirms.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertTrue(SessionPrefs.storesShowMature(activity))
        // Leaves the settings page before reopening the stores.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        openStore()
        waitFor { shows("Night Club") }
    }

    @Test
    fun theGamesTabListsTheLibraryInTheSortPicked() {
        openStore()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Beta Lines") }
        // Nothing is installed yet, so the first sort orders by title.
        assertTrue(top("Alpha Quest") < top("Beta Lines") && top("Beta Lines") < top("Crater Run"))

        rule.onNodeWithTag("stores-sort").performClick()
        rule.onNodeWithText(text(R.string.stores_sort_size_desc)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("sizeDesc", SessionPrefs.storesSort(activity))
        // Sizes 300, 200 and 100, largest first, give the same order as the titles.
        assertTrue(top("Alpha Quest") < top("Beta Lines") && top("Beta Lines") < top("Crater Run"))

        rule.onNodeWithTag("stores-sort").performClick()
        rule.onNodeWithText(text(R.string.stores_sort_release_date)).performScrollTo().performClick()
        rule.waitForIdle()
        // Newest first: Crater Run (2021), Alpha Quest (2019), Beta Lines (2015).
        assertTrue(top("Crater Run") < top("Alpha Quest") && top("Alpha Quest") < top("Beta Lines"))
    }

    @Test
    fun anInstallDownloadsIntoTheInstallRootAndItsCardPausesResumesAndClears() {
        serveFile("g1")
        openStore()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Alpha Quest") }
        open("g1")
        rule.onNodeWithText(text(R.string.stores_install)).performClick()
        // Waiting for the first bytes makes sure the throttled download is still running when
        // pause is pressed.
        waitFor { (entry("gog:g1")?.bytesDone ?: 0) > 0 }
        rule.waitForIdle()
        assertTrue(shows(text(R.string.stores_stage_download), substring = true))
        // One active download shows as 1 on the stores rail.
        rule.onNodeWithTag("rail-count-stores", useUnmergedTree = true).assertTextEquals("1")

        rule.onNodeWithContentDescription(text(R.string.stores_dl_pause)).performClick()
        waitFor { entry("gog:g1")?.state == DownloadState.PAUSED }
        rule.waitForIdle()
        assertTrue(shows(text(R.string.stores_dl_paused)))

        rule.onNodeWithContentDescription(text(R.string.stores_dl_resume)).performClick()
        // After resume, the job runs to the end and the entry becomes INSTALLED.
        waitFor { entry("gog:g1")?.state == DownloadState.INSTALLED }
        // The folder is named after the title, inside the GOG directory of the internal root.
        val folder = File(StoreInstallRoot.storeDir(root, Store.GOG), "Alpha Quest")
        assertEquals(64 * 1024L, File(folder, "game.bin").length())
        assertTrue(StoreGameSidecar.read(folder)!!.isInstalled())
        rule.waitForIdle()
        // With no active download, the rail count is gone.
        rule.onNodeWithTag("rail-count-stores", useUnmergedTree = true).assertDoesNotExist()

        // Clear all removes the finished entry, leaving the empty-downloads text.
        rule.onNodeWithContentDescription(text(R.string.stores_dl_clear_all)).performClick()
        waitFor { entry("gog:g1") == null }
        rule.waitForIdle()
        assertTrue(shows(text(R.string.stores_downloads_empty)))
    }

    /** A removable card mounted beside the shared storage. */
    @Implements(className = "android.app.ContextImpl")
    class WithCard : ShadowContextImpl() {
        /**
         * Returns the primary external files folder plus the card, so the app sees two volumes.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(getExternalFilesDir(type), card)

        companion object {
            // Follows the Android/data/<package>/files layout under a folder in the temp
            // directory.
            val card = File(System.getProperty("java.io.tmpdir"), "CARD-5A1E/Android/data/com.taldevik.launcher/files")
        }
    }

    @Test
    @Config(shadows = [WithCard::class])
    fun anInstallGoesToTheRemovableVolumePickedForIt() {
        WithCard.card.mkdirs()
        // Marked removable and mounted so that the install picker offers it.
        ShadowEnvironment.setExternalStorageRemovable(WithCard.card, true)
        ShadowEnvironment.setExternalStorageState(WithCard.card, Environment.MEDIA_MOUNTED)
        serveFile("g2", size = 4096)
        openStore()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Crater Run") }
        open("g2")
        rule.onNodeWithText(text(R.string.stores_install)).performClick()
        rule.onNodeWithText(text(R.string.stores_install_to)).assertExists()
        // install-to-1 is the second volume, the card.
        rule.onNodeWithTag("install-to-1").performScrollTo().performClick()
        waitFor { entry("gog:g2")?.state == DownloadState.INSTALLED }
        val games = File(WithCard.card, "games")
        assertEquals(4096L, File(games, "gog/Crater Run/game.bin").length())
        // The card's games folder is saved as the install target.
        assertEquals(games.path, SessionPrefs.storesInstallTarget(activity))
        // Four parents up from files is the CARD-5A1E folder, which is removed whole.
        WithCard.card.parentFile!!.parentFile!!.parentFile!!.parentFile!!.deleteRecursively()
    }

    @Test
    fun aFailedDownloadIsRetriedAndACancelledOneLeavesNoFiles() {
        // A 503 makes ServedJob throw, so the entry fails.
        web.answer("https://cdn.store.test/g2.bin", MockResponse().setResponseCode(503))
        openStore()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Crater Run") }
        open("g2")
        rule.onNodeWithText(text(R.string.stores_install)).performClick()
        waitFor { entry("gog:g2")?.state == DownloadState.FAILED }
        rule.waitForIdle()
        assertTrue(shows(text(R.string.stores_dl_failed)))

        // The file is now served. 256 KiB at 4096 bytes per 100 ms takes about 6.4 seconds, so the
        // retry is still running when it is cancelled.
        serveFile("g2", size = 256 * 1024)
        // On a failed entry, the resume button starts the download again.
        rule.onNodeWithContentDescription(text(R.string.stores_dl_resume)).performClick()
        waitFor { (entry("gog:g2")?.bytesDone ?: 0) > 0 }
        val folder = File(StoreInstallRoot.storeDir(root, Store.GOG), "Crater Run")
        assertTrue(File(folder, "game.bin").exists())
        rule.onNodeWithContentDescription(text(R.string.stores_dl_cancel)).performClick()
        // Cancel asks for confirmation before it acts.
        rule.onNodeWithText(text(R.string.stores_dl_cancel_confirm)).performClick()
        waitFor { entry("gog:g2")?.state == DownloadState.CANCELLED }
        // The folder disappears after the state changes, so it is waited for on its own.
        waitFor { !folder.exists() }
        rule.waitForIdle()
        assertTrue(shows(text(R.string.stores_dl_cancelled)))
    }

    @Test
    fun theStoreSettingsStepSetsTheSpeedTierParallelDownloadsAndTheGamesTabFirst() {
        openStoreSettings()
        rule.onNodeWithText(text(R.string.stores_speed_high)).performScrollTo().performClick()
        rule.onNodeWithText("2").performScrollTo().performClick()
        // The first toggle is the games-tab-first switch, as the assertion below confirms.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(StoreDownloadTier.HIGH, StoreDownloadTier.current(activity))
        assertEquals(2, DownloadQueue.parallel(activity))
        assertTrue(SessionPrefs.storesOpenGamesTab(activity))
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

        // The stores open on their games, and two downloads run at once.
        serveFile("g1")
        serveFile("g3")
        openStore()
        // No click on stores-games here: the store opened straight on its games.
        waitFor { shows("Beta Lines") }
        open("g1")
        rule.onNodeWithText(text(R.string.stores_install)).performClick()
        // The GOG tab leads back to the game list so that a second game can be opened.
        rule.onNodeWithTag("stores-tab-gog").performClick()
        waitFor { shows("Beta Lines") }
        open("g3")
        rule.onNodeWithText(text(R.string.stores_install)).performClick()
        // Both RUNNING at once needs two parallel slots. The throttled file keeps g1 running while
        // g3 starts.
        waitFor { entry("gog:g1")?.state == DownloadState.RUNNING && entry("gog:g3")?.state == DownloadState.RUNNING }
    }

    @Test
    fun anInstalledGameShowsFromItsRecordEvenWithoutItsStore() {
        // Epic has no backend registered here, so its row can only come from this folder's
        // sidecar.
        val folder = File(StoreInstallRoot.storeDir(root, Store.EPIC), "Old Game")
        File(folder, "bin/game.exe").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048))
        StoreGameSidecar(Store.EPIC, "old", "Old Game", exe = "bin/game.exe", installVersion = "2.1", installedAt = 1).write(folder)
        // The launcher scans the install roots when it starts.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-epic").performClick()
        rule.onNodeWithTag("stores-games").performClick()
        // Its line: installed, its size on disk, its volume and version.
        val size = formatBytes(folder.walkTopDown().filter { it.isFile }.sumOf { it.length() })
        waitFor { shows(size, substring = true) }
        // The chip, size, volume label and version, joined by middle dots.
        assertTrue(shows(listOf(text(R.string.stores_installed_chip), size, text(R.string.storage_default_internal), "2.1").joinToString(" · ")))
        rule.onNodeWithTag("store-game-epic:old").performClick()
        rule.onNodeWithText(text(R.string.stores_play)).assertExists()
    }

    @Test
    fun aGamesPageShowsItsFactsAndScoresFromMetacriticAndHowLongToBeat() {
        // The Steam search maps the title to app 42 with a metascore of 88.
        web.answer("https://store.steampowered.com/api/storesearch/?l=english&cc=US&term=Beta+Lines",
            """{"items":[{"type":"app","name":"Beta Lines","id":42,"metascore":"88"}]}""")
        web.answer("https://store.steampowered.com/api/appdetails?appids=42&filters=metacritic",
            """{"42":{"data":{"metacritic":{"url":"https://www.metacritic.com/game/beta-lines/"}}}}""")
        web.answer("https://howlongtobeat.com/api/search/site/init*", """{"token":"t0"}""")
        // Times are in seconds: 43200 / 3600 = 12 main hours, 72000 gives 20, and comp_100 feeds
        // the completionist entry.
        web.answer("https://howlongtobeat.com/api/search/site",
            """{"data":[{"game_name":"Beta Lines","game_type":"game","comp_main":43200,"comp_plus":72000,"comp_100":108000,"game_id":7}]}""")
        openStore()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Beta Lines") }
        open("g3")
        waitFor { shows("88") && shows(text(R.string.stores_hltb_main_hours, "12")) }
        assertTrue(shows(text(R.string.stores_hltb_hours, "20")) && shows(text(R.string.stores_hltb_completionist)))
        // The developer comes from the catalogue item, not from the score services.
        assertTrue(shows("Lines Studio", substring = true))
    }

    @Test
    fun withNoStoreTheSectionSaysSoAndASignedOutStoreOffersItsSignIn() {
        // Also removes the store registered in setup, so the section has none.
        clearStores()
        rule.onNodeWithTag("rail-stores").performClick()
        assertTrue(shows(text(R.string.stores_none)) && shows(text(R.string.stores_downloads_empty)))

        StoresState.register(ServedStore())
        // Signed out, the store offers its sign-in instead of its catalogue.
        StoreAccounts.clear(activity, Store.GOG)
        // Leaving for apps and coming back opens the section again with the new backend.
        rule.onNodeWithTag("rail-apps").performClick()
        openStore()
        rule.onNodeWithText(text(R.string.stores_sign_in)).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // signIn starts StoreLoginActivity with the store's id, gog.
        assertEquals(StoreLoginActivity::class.java.name, started.component!!.className)
        assertEquals("gog", started.getStringExtra(StoreLoginActivity.EXTRA_STORE))
    }

    @Test
    fun theRailCountsTheDownloadsStillInTheQueueUpToNinePlus() {
        (1..10).forEach { serveFile("q$it") }
        (1..10).forEach { StoresState.install(activity, CatalogItem(Store.GOG, "q$it", "Queued $it"), root) }
        rule.waitForIdle()
        // Ten installs share one parallel slot; more than nine active downloads show as 9+.
        rule.onNodeWithTag("rail-count-stores", useUnmergedTree = true).assertTextEquals("9+")
        (1..8).forEach { DownloadQueue.cancel(activity, "gog:q$it") }
        // Cancelling eight of ten leaves two active.
        waitFor { StoresState.latestDownloads.count { it.isActive } == 2 }
        rule.waitForIdle()
        rule.onNodeWithTag("rail-count-stores", useUnmergedTree = true).assertTextEquals("2")
        // A paused download still counts as queued, so the count stays at 2.
        DownloadQueue.pause("gog:q10")
        rule.waitForIdle()
        rule.onNodeWithTag("rail-count-stores", useUnmergedTree = true).assertTextEquals("2")
    }
}
