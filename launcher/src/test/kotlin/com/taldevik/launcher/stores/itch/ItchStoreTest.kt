/*
 * Drives itch.io through FrontEndActivity's Compose UI under Robolectric. Tests tap tagged nodes
 * and visible strings while LocalHttps answers api.itch.io and itch.io, then check StoresState,
 * sidecar files and the requests sent. setUp narrows the registered backends to itch.io and primes
 * both owned-keys pages, which every library sync asks for. cleanUp cancels and clears downloads
 * and resets browsing, collections, updates, the account and the install root, since that state
 * outlives one activity. waitFor idles the main looper and flushes snapshot notifications on each
 * poll, so state written off the main thread reaches Compose before the check runs.
 */
package com.taldevik.launcher.stores.itch

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.ui.Steps
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** itch.io's jobs, reached from the stores section of FrontEndActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class ItchStoreTest {
    /**
     * Order 0 starts the local hosts before the activity rule launches FrontEndActivity.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("api.itch.io", "itch.io", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * True when at least one node has exactly this text.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Taps the first match and scrolls it into view first; runCatching swallows the scroll failure
     * when the node is not inside a scrollable.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    // Compose is told of state written off the main thread here, as in LocalHttps.waitFor.
    private fun waitFor(check: () -> Boolean) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); check() }

    private val moon = JSONObject().put("id", 5).put("title", "Moon Pie").put("url", "https://dev.itch.io/moon-pie")
    /**
     * The store key is "itch:" followed by the game's URL without its scheme.
     */
    private val moonKey = "itch:dev.itch.io/moon-pie"

    @Before
    fun setUp() {
        DownloadSource.setProxy(activity, net.proxy)
        // The launcher registered itch.io as it started; the tests keep it alone in the section, whose tabs fit this small screen.
        assertSame(ItchBackend, StoresState.backend(Store.ITCH))
        (StoresState::class.java.getDeclaredField("backends").apply { isAccessible = true }.get(StoresState) as MutableMap<Store, Any>)
            .keys.retainAll(setOf(Store.ITCH))
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status, StoresState.found).forEach { it.clear() }
        // Page one holds key 11 for game 5 (Moon Pie); the empty page two ends the paging.
        net.answer("https://api.itch.io/profile/owned-keys?page=1&per_page=500", """{"owned_keys":[{"id":11,"game":$moon}]}""")
        net.answer("https://api.itch.io/profile/owned-keys?page=2&per_page=500", """{"owned_keys":[]}""")
    }

    @After
    fun cleanUp() {
        Steps.fold()
        // Cancels every entry and waits until none is active, so clear does not race a running
        // download.
        StoresState.latestDownloads.forEach { DownloadQueue.cancel(activity, it.key) }
        waitFor { StoresState.latestDownloads.none { it.isActive } }
        DownloadQueue.clear(activity)
        ItchBrowseState.choose(activity, BrowseQuery())
        ItchCollections.clear()
        ItchUpdates.clear(activity)
        StoreAccounts.clear(activity, Store.ITCH)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    /**
     * Saves a 40-character key and a profile directly, without touching the network.
     */
    private fun signedIn() = ItchAuth.save(activity, "K".repeat(40), JSONObject().put("username", "tester").put("display_name", "Tester"))

    /**
     * Goes to the rail's stores entry and then the itch.io tab, and opens the games view when
     * asked.
     */
    private fun openItch(games: Boolean = false) {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-itch").performClick()
        if (games) rule.onNodeWithTag("stores-games").performClick()
    }

    @Test
    fun aPastedKeySignsInAndTheOwnedGamesSync() {
        openItch()
        tap(text(R.string.stores_sign_in))
        // The first profile check gets a 401, so the pasted key is rejected.
        net.answer("https://api.itch.io/profile", MockResponse().setResponseCode(401))
        rule.onNode(hasSetTextAction()).performTextReplacement("A".repeat(40))
        tap(text(R.string.stores_itch_key_save))
        waitFor { shows(text(R.string.stores_itch_key_rejected)) }
        // Re-answering with a real profile lets the same key through, and display_name becomes the
        // signed-in name.
        net.answer("https://api.itch.io/profile", """{"user":{"id":1,"username":"tester","display_name":"Tester"}}""")
        tap(text(R.string.stores_itch_key_save))
        waitFor { StoreAccounts.signedInAs(activity, Store.ITCH) == "Tester" }
        assertEquals("Bearer ${"A".repeat(40)}", net.received.last { it.path == "/profile" }.getHeader("Authorization"))
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Moon Pie") }
        // The library entry's extra comes from the owned key's id 11 and its game's id 5.
        assertEquals(mapOf("downloadKeyId" to "11", "gameId" to "5"), StoresState.library[Store.ITCH]!!.single().extra)
    }

    @Test
    fun signingOutShowsTheStoreSignedOut() {
        signedIn()
        openItch()
        tap(text(R.string.stores_sign_out))
        waitFor { shows(text(R.string.stores_sign_in)) }
        assertEquals(null, StoreAccounts.signedInAs(activity, Store.ITCH))
    }

    @Test
    fun aSyncStillRunningShowsItsLineInTheLibrary() {
        signedIn()
        // Replaces page one with an answer delayed 3 seconds, so the sync line stays on screen
        // long enough to be seen.
        net.answer(
            "https://api.itch.io/profile/owned-keys?page=1&per_page=500",
            MockResponse().setBody("""{"owned_keys":[{"id":11,"game":$moon}]}""").setHeadersDelay(3, TimeUnit.SECONDS),
        )
        openItch(games = true)
        rule.onNodeWithTag("rail-library").performClick()
        val line = "itch · " + text(R.string.stores_sync_game_list)
        waitFor { shows(line) }
        // The line must go away once the library has filled.
        waitFor { !shows(line) && StoresState.library[Store.ITCH].orEmpty().isNotEmpty() }
    }

    private fun feed(vararg titles: String) = "<rss><channel>" + titles.joinToString("") {
        "<item><title>$it</title><plainTitle>$it</plainTitle><link>https://dev.itch.io/${it.lowercase().replace(' ', '-')}</link><price>$0.00</price></item>"
    } + "</channel></rss>"

    @Test
    fun theFrontPageShowsTheFeedsFindsGamesAndBrowsesWithFilters() {
        signedIn()
        net.answer("https://itch.io/games/newest.xml", feed("Star Kite"))
        net.answer("https://api.itch.io/search/games?query=moon&page=1", """{"games":[$moon]}""")
        net.answer("https://itch.io/games/top-sellers.xml", feed("Rogue Sky", "Deep Well"))
        openItch()
        waitFor { shows("Star Kite") }

        rule.onNodeWithTag("stores-search").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("moon")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor { shows("Moon Pie") }

        // A filter browses itch.io's listing of it, page after page; a page that fails offers a retry.
        tap(text(R.string.stores_itch_sort_top_sellers))
        waitFor { shows("Rogue Sky") && shows("Deep Well") }
        assertFalse(shows("Moon Pie"))
        // Page two has no answer yet, so loading it fails and the retry button shows.
        tap(text(R.string.stores_itch_load_more))
        waitFor { shows(text(R.string.stores_dl_retry)) }
        net.answer("https://itch.io/games/top-sellers.xml?page=2", feed("Deep Well"))
        tap(text(R.string.stores_dl_retry))
        // Once the retried page has loaded, the browse ends, and neither the retry nor the
        // load-more button is left.
        waitFor { ItchBrowseState.ended }
        assertFalse(shows(text(R.string.stores_dl_retry)) || shows(text(R.string.stores_itch_load_more)))
    }

    @Test
    fun aCollectionPickedInItsStepShowsItsGames() {
        signedIn()
        // One collection with games_count 1 is shown as "Faves (1)".
        net.answer("https://api.itch.io/profile/collections", """{"collections":[{"id":7,"title":"Faves","games_count":1}]}""")
        net.answer("https://api.itch.io/collections/7/collection-games?page=1",
            """{"collection_games":[{"game":{"id":8,"title":"Comet Dash","url":"https://dev.itch.io/comet-dash"}}]}""")
        // The empty second page ends the collection's paging.
        net.answer("https://api.itch.io/collections/7/collection-games?page=2", """{"collection_games":[]}""")
        openItch(games = true)
        waitFor { shows("Moon Pie") && ItchCollections.list.isNotEmpty() }
        rule.onNodeWithTag("itch-collections").performClick()
        tap("Faves (1)")
        waitFor { shows("Comet Dash") }
        assertFalse(shows("Moon Pie"))
    }

    /**
     * Serves Moon Pie's two uploads, a 6-byte Windows exe (21) and a Mac zip (22), both with
     * updatedAt, optionally after a delay.
     */
    private fun uploads(updatedAt: String, delaySeconds: Long = 0) = net.answer("https://api.itch.io/games/5/uploads?download_key_id=11",
        MockResponse().setHeadersDelay(delaySeconds, TimeUnit.SECONDS).setBody("""{"uploads":[
        {"id":21,"filename":"moon.exe","size":6,"type":"default","updated_at":"$updatedAt","platforms":{"windows":true}},
        {"id":22,"filename":"moon-mac.zip","size":9,"type":"default","updated_at":"$updatedAt","platforms":{"osx":true}}]}"""))

    @Test
    fun theBuildPickedInstallsThroughTheQueue() {
        signedIn()
        // The builds come after the picker has drawn: this test's effect dispatcher resumes the picker's fetch on the
        // network thread (the app resumes it on the main thread), and a state written there while the picker's dialog
        // first composes is missed by Compose.
        uploads("2024-01-01T00:00:00Z", delaySeconds = 1)
        // Only upload 21 has a download answer.
        net.answer("https://api.itch.io/uploads/21/download?download_key_id=11", "MZgame")
        openItch(games = true)
        waitFor { shows("Moon Pie") }
        rule.onNodeWithTag("store-game-$moonKey").performClick()
        tap(text(R.string.stores_install))
        // The Mac zip showing means the picker has drawn the whole list.
        waitFor { shows("moon-mac.zip") }
        tap("moon.exe")
        waitFor { StoresState.installedGame(Store.ITCH, "dev.itch.io/moon-pie") != null }
        val game = StoresState.installedGame(Store.ITCH, "dev.itch.io/moon-pie")!!
        assertEquals("moon.exe" to "21", game.sidecar.exe to game.sidecar.extra["uploadId"])
        assertEquals("MZgame", game.folder.resolve("moon.exe").readText())
        // The upload that was not picked is never downloaded.
        assertTrue(net.requests.none { it.startsWith("api.itch.io/uploads/22") })
    }

    /** Moon Pie, installed from upload 21 by an earlier run. */
    private fun installedMoon(): File {
        // Lays down an installed folder and a sidecar without the network, then tells StoresState
        // the library has changed.
        val folder = StoreInstallRoot.folderFor(activity, Store.ITCH, "dev.itch.io/moon-pie", "Moon Pie", StoreInstallRoot.internalRoot(activity))
        File(folder, "moon.exe").apply { parentFile!!.mkdirs() }.writeText("MZold")
        StoreGameSidecar(Store.ITCH, "dev.itch.io/moon-pie", "Moon Pie", exe = "moon.exe", installVersion = "2024-01-01T00:00:00Z",
            extra = mapOf("gameId" to "5", "downloadKeyId" to "11", "uploadId" to "21")).write(folder)
        StoresState.notifyLibraryChanged(activity)
        return folder
    }

    @Test
    fun anInstalledGameIsRemovedFromItsLibraryPage() {
        val folder = installedMoon()
        rule.onNodeWithTag("rail-library").performClick()
        waitFor { rule.onAllNodesWithTag("card:app:$moonKey").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("card:app:$moonKey").performClick()
        tap(text(R.string.game_tab_install))
        rule.onNodeWithTag("game-remove").performScrollTo().performClick()
        rule.onAllNodesWithText(text(R.string.store_remove)).onLast().performClick()
        // Removal counts as done only when the folder is gone, the game is no longer installed and
        // nothing is left uninstalling.
        waitFor { !folder.exists() && StoresState.installedGame(Store.ITCH, "dev.itch.io/moon-pie") == null && StoresState.uninstalling.isEmpty() }
    }

    @Test
    fun aCheckFindsTheNewerUploadAndTheUpdateInstallsIt() {
        signedIn()
        val folder = installedMoon()
        // Upload 21 now has a newer updated_at than the sidecar's installVersion, so a check finds
        // one update.
        uploads("2024-06-01T00:00:00Z")
        net.answer("https://api.itch.io/uploads/21/download?download_key_id=11", "MZnew")
        openItch(games = true)
        waitFor { shows("Moon Pie") && StoresState.installed.isNotEmpty() }
        rule.onNodeWithTag("store-game-$moonKey").performClick()
        rule.onNodeWithContentDescription(text(R.string.store_check_updates)).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.stores_itch_updates_found, 1) }
        tap(text(R.string.common_update))
        // The update records the upload's new updated_at as installVersion.
        waitFor { StoresState.installedGame(Store.ITCH, "dev.itch.io/moon-pie")?.sidecar?.installVersion == "2024-06-01T00:00:00Z" }
        assertEquals("MZnew", File(folder, "moon.exe").readText())
        waitFor { ItchUpdates.available.isEmpty() }
    }

    @Test
    fun anUpdateIsTheOwnedFileMovedOnOrTheNewestWindowsBuildOnceItIsGone() {
        val uploads = org.json.JSONArray("""[{"id":21,"filename":"a.exe","updated_at":"2024-01-01T00:00:00Z","platforms":{"windows":true}},
            {"id":23,"filename":"c.exe","updated_at":"2024-03-01T00:00:00Z","platforms":{"windows":true}},
            {"id":24,"filename":"d.zip","updated_at":"2024-09-01T00:00:00Z","platforms":{"osx":true}}]""")
        // Same upload with the same time: there is no update.
        assertEquals(null, ItchUpdates.evaluate(uploads, "21", "2024-01-01T00:00:00Z"))
        // Same upload with an older installed time: it updates in place, so replaced is false.
        ItchUpdates.evaluate(uploads, "21", "2023-12-01T00:00:00Z")!!.let { assertEquals("21" to false, it.uploadId to it.replaced) }
        // Upload 20 is gone, so the newest Windows build, 23, replaces it; 24 is newer but is Mac
        // only.
        ItchUpdates.evaluate(uploads, "20", "2024-06-01T00:00:00Z")!!.let { assertEquals("23" to true, it.uploadId to it.replaced) }
        // An empty upload id gives no update.
        assertEquals(null, ItchUpdates.evaluate(uploads, "", "2024-06-01T00:00:00Z"))
    }
}
