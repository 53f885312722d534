/*
 * Robolectric tests that drive FrontEndActivity's library page through Compose test tags, on a
 * library built on disk from Steam app manifests under the arm64 Steam root and from game folders
 * under the cache's added-games root. A local HTTPS rule answers the Steam store, API and asset
 * hosts and acts as the default proxy, and the @Before step points DownloadSource at it. Each test
 * opens the library from the rail and waits on tags, then checks card order, files written, or the
 * intents started. The @After step wipes the files and resets static state (LibraryView's source
 * and query, the low-space flag, StoresState.library), which would otherwise carry over from one
 * test to the next.
 */
package com.taldevik.launcher.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.frontend.LogoPosition
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.net.URLEncoder
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The games library's jobs, from FrontEndActivity by taps, on a library of Steam manifests and added game folders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class LibraryPageTest {
    /**
     * Order 0 makes this the outer rule, so the local server is up before the compose rule
     * launches the activity and is still up after it ends.
     */
    @get:Rule(order = 0)
    val web = LocalHttps("store.steampowered.com", "api.steampowered.com", "shared.akamai.steamstatic.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    /**
     * Getters rather than stored values, so each read goes through the rule's activity once it has
     * been launched.
     */
    private val activity get() = rule.activity
    private val steam get() = SessionPrefs.steamRoot(activity, "arm64")
    private val added get() = File(activity.cacheDir, "added-games")
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Polls the condition for up to 10_000 ms and fails the test with a timeout if it never
     * becomes true.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    /**
     * Fetching the nodes of a tag does not throw when none match, so this can test for absence as
     * well as presence.
     */
    private fun shows(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Pops the intent from the shadow's queue, so a second call returns the next one; waits use
     * peekNextStartedActivity so they leave the intent in place.
     */
    private fun startedNext(): Intent? = shadowOf(activity).nextStartedActivity

    /** A game Steam has installed, in the client's own library. */
    private fun steamGame(appId: Int, name: String, lastPlayed: Long = 0) {
        // The install folder must exist and match the manifest's installdir; the removal test
        // checks that it is deleted.
        File(steam, "steamapps/common/$name").mkdirs()
        File(steam, "steamapps/appmanifest_$appId.acf").writeText(
            "\"AppState\"\n{\n\t\"appid\"\t\"$appId\"\n\t\"name\"\t\"$name\"\n\t\"StateFlags\"\t\"4\"\n\t\"installdir\"\t\"$name\"\n" +
                "\t\"LastPlayed\"\t\"$lastPlayed\"\n}\n",
        )
    }

    /** A game folder under the added games' root. */
    private fun addedGame(name: String) {
        // A 1024-byte executable inside a folder named after the game.
        File(added, "$name/$name.exe").apply { parentFile?.mkdirs(); writeBytes(ByteArray(1024)) }
        // commit() writes synchronously, so the bind of the added root to /mnt/games is stored
        // before the library loads; each call writes the same single entry.
        SessionPrefs.sessionPrefs(activity).edit()
            .putString("gameFolderBinds", JSONObject().put(added.path, "/mnt/games").toString()).commit()
    }

    private fun openLibrary() {
        rule.onNodeWithTag("rail-library").performClick()
        waitFor { shows("library-grid") }
    }

    private fun openCard(key: String) {
        waitFor { shows("card:$key") }
        rule.onNodeWithTag("card:$key").performClick()
        // Either tab showing means the game page has opened.
        waitFor { shows("game-tab-launch") || shows("game-tab-install") }
    }

    @Before
    fun proxy() {
        DownloadSource.setProxy(activity, web.proxy)
    }

    @After
    fun cleanUp() {
        // Undoes everything the helpers and the tests wrote, including the static state the page
        // keeps between activities.
        LinuxRuntime.rootDir(activity).deleteRecursively()
        added.deleteRecursively()
        File(activity.filesDir, "steam-art").deleteRecursively()
        StorageState.lowSpaceDismissed = false
        LibraryView.source = "all"
        LibraryView.query = ""
        StoresState.library.clear()
    }

    @Test
    fun theLibraryIsBrowsedBySourceSearchSectionAndLetter() {
        ('A'..'Z').forEachIndexed { i, c -> steamGame(100 + i, "$c Game") }
        addedGame("Yonder")
        // What GOG's library sync brought: a game owned there and not installed.
        rule.runOnUiThread { StoresState.library[Store.GOG] = listOf(CatalogItem(Store.GOG, "1207658691", "Zork", owned = true)) }
        openLibrary()
        waitFor { shows("card:app:100") }
        rule.onNodeWithTag("library-count").assertIsDisplayed()

        // Only added folders remain, so every Steam card goes.
        rule.onNodeWithTag("library-source-added").performClick()
        waitFor { !shows("card:app:100") }
        assertTrue(rule.onAllNodesWithTag("library-grid").fetchSemanticsNodes().isNotEmpty())
        assertEquals(1, rule.onAllNodesWithText("Yonder").fetchSemanticsNodes().size)
        rule.onNodeWithTag("library-source-all").performClick()

        // Only "Q Game" matches, so only card 116 stays.
        rule.onNodeWithTag("library-search").performTextReplacement("q game")
        waitFor { !shows("card:app:100") }
        rule.onNodeWithTag("card:app:116").assertIsDisplayed()
        rule.onNodeWithTag("library-search").performTextReplacement("")

        // A game GOG lists as owned joins, in a section of its own, once owned games are asked for; it and Z are below
        // the fold until the letter is touched.
        rule.onNodeWithTag("library-filter").performClick()
        rule.onNodeWithText(text(R.string.library_filter_all_owned)).performClick()
        waitFor { shows("card:app:100") }
        // Z's card and the GOG card lie beyond what the lazy grid has composed, so neither has a
        // node yet.
        assertFalse(shows("card:app:125") || shows("card:app:gog:1207658691"))
        // A touch rather than performClick, since the scroller reacts to touch input.
        rule.onNodeWithTag("letter-Z").performTouchInput { click() }
        waitFor { shows("card:app:125") }
        rule.onNodeWithTag("card:app:125").assertIsDisplayed()
        rule.onNodeWithTag("card:app:gog:1207658691").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.proton_not_installed)).assertIsDisplayed()
    }

    @Test
    fun aLetterTouchedAfterASearchJumpsToItsCardAmongThoseFound() {
        (1..40).forEach { steamGame(100 + it, "Apple $it"); steamGame(200 + it, "Zebra Run $it") }
        steamGame(100, "Apple Run")
        steamGame(300, "Mango Run")
        openLibrary()
        waitFor { shows("card:app:101") }
        // A touch on the scroller before the search.
        rule.onNodeWithTag("letter-A").performTouchInput { click() }
        // The search keeps the letters A, M and Z, but M's card is now the second, not the forty-second.
        rule.onNodeWithTag("library-search").performTextReplacement("run")
        waitFor { !shows("card:app:101") }
        // Scrolls to the last card found, so reaching M means jumping back up to the second card.
        rule.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("card:app:240"))
        rule.onNodeWithTag("letter-M").performTouchInput { click() }
        waitFor { shows("card:app:300") }
        rule.onNodeWithTag("card:app:300").assertIsDisplayed()
    }

    @Test
    fun theSortPickedOrdersTheCards() {
        steamGame(100, "Alpha", lastPlayed = 10)
        steamGame(200, "Beta", lastPlayed = 30)
        steamGame(300, "Gamma", lastPlayed = 20)
        openLibrary()
        waitFor { shows("card:app:300") }
        // Ranks each card by row, then column: a card at y=10, x=500 scores 1_000_500 and comes
        // before one at y=20, x=0 with 2_000_000. This holds while x stays under 100_000.
        fun order() = listOf(100, 200, 300).sortedBy { id ->
            rule.onNodeWithTag("card:app:$id").fetchSemanticsNode().positionInRoot.let { it.y * 100_000 + it.x }
        }
        fun sortBy(choice: Int) {
            rule.onNodeWithTag("library-sort").performClick()
            // The option may sit below the visible part of the menu.
            rule.onNodeWithText(text(choice)).performScrollTo().performClick()
            rule.waitForIdle()
        }
        // Nothing came from a store, so the first sort (recently installed) leaves them by title.
        assertEquals(listOf(100, 200, 300), order())
        sortBy(R.string.stores_sort_title_desc)
        assertEquals(listOf(300, 200, 100), order())
        sortBy(R.string.stores_sort_last_played)
        // LastPlayed is 30 for Beta, 20 for Gamma and 10 for Alpha, so the most recent first gives
        // 200, 300, 100.
        assertEquals(listOf(200, 300, 100), order())
    }

    @Test
    fun aCardOpensItsGamePageWithItsTabsAndLinks() {
        steamGame(440, "Team Fortress 2")
        openLibrary()
        openCard("app:440")
        rule.onNodeWithTag("game-title").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.game_tab_install)).performScrollTo().performClick()
        val folder = File(steam, "steamapps/common/Team Fortress 2").path
        // Restricted to the install tab, so a match elsewhere on the page does not count.
        rule.onNode(hasText(folder) and hasAnyAncestor(hasTestTag("game-tab-install"))).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.game_tab_about)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.game_resource_protondb)).performScrollTo().performClick()
        val link = startedNext()!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.protondb.com/app/440", link.dataString)

        // Back must leave the game page and show the grid again.
        rule.onNodeWithTag("game-back").performScrollTo().performClick()
        waitFor { !shows("game-tab-about") }
        rule.onNodeWithTag("card:app:440").assertIsDisplayed()
    }

    @Test
    fun artAndTheLogoPositionGoToSteamsGrid() {
        steamGame(440, "Team Fortress 2")
        // Steam's grid folder for one user; the cover lands here as 440p.jpg and the logo position
        // as 440.json.
        val grid = File(steam, "userdata/42/config/grid").apply { mkdirs() }
        // The only cover source answered; the test waits for its bytes to be saved under the grid
        // name.
        web.answer(
            "https://shared.akamai.steamstatic.com/store_item_assets/steam/apps/440/library_600x900_2x.jpg",
            MockResponse().setBody(Buffer().write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + ByteArray(500))),
        )
        openLibrary()
        openCard("app:440")
        rule.onNodeWithTag("game-art").performClick()
        rule.onNodeWithTag("art-change-cover").performClick()
        waitFor { shows("art-option-steam") }
        rule.onNodeWithTag("art-option-steam").performClick()
        waitFor { File(grid, "440p.jpg").isFile }

        rule.onNodeWithTag("art-logo").performClick()
        rule.onNodeWithText(text(R.string.logo_pos_upper_center)).performClick()
        rule.onNodeWithText(text(R.string.logo_pos_save)).performClick()
        // parse returns null for text it cannot read, and then the check fails and the wait goes
        // on.
        waitFor { File(grid, "440.json").let { it.isFile && LogoPosition.parse(it.readText())?.pin == LogoPosition.Pin.UPPER_CENTER } }
    }

    @Test
    fun playOnAGamePageAsksAboutLowSpaceThenStartsSteamWithTheGame() {
        steamGame(440, "Team Fortress 2")
        openLibrary()
        openCard("app:440")
        rule.onNodeWithTag("game-play").performClick()
        // The low-space dialog comes first, and this choice goes on to play.
        rule.onNodeWithText(text(R.string.low_space_play)).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val session = startedNext()!!
        assertEquals(SessionActivity::class.java.name, session.component!!.className)
        assertEquals("steam", session.getStringExtra("mode"))
        assertEquals("440", session.getStringExtra("game"))
    }

    @Test
    fun aSecondGamesPlayWhileASessionRunsAsksThenTheGuestGetsIt() {
        steamGame(440, "Team Fortress 2")
        steamGame(570, "Dota 2")
        val args = File(LinuxRuntime.rootDir(activity), "session-args")
        // The fake session program writes its arguments to session-args in the guest root, then
        // sleeps 30 s so the session stays running while the second game is asked for.
        FakeGuest.install(activity, mapOf(SessionActivity.SESSION_PROGRAM to "echo \"${'$'}@\" > \"${'$'}GUEST_ROOT/session-args\"\nexec sleep 30"))
        // A first session with game 440 is started directly and must have written its arguments
        // before the library opens.
        Robolectric.buildActivity(SessionActivity::class.java, Intent(activity, SessionActivity::class.java).putExtra("game", "440")).setup()
        waitFor { args.isFile }
        openLibrary()
        openCard("app:570")
        rule.onNodeWithTag("game-play").performClick()
        // Picks the stop button inside the dialog, not any other node with that text.
        rule.onNode(hasText(text(R.string.drawer_stop)) and hasAnyAncestor(isDialog())).performClick()
        // The main looper is idled on each poll so that work posted by the stop can run before the
        // next intent is checked.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).peekNextStartedActivity() != null }
        val second = Robolectric.buildActivity(SessionActivity::class.java, startedNext()).setup()
        // The second session's program gets "steam 570" as its arguments.
        waitFor { args.readText().trim() == "steam 570" }
        second.pause().stop().destroy()
        // Tears the second session down and waits until SessionState reports nothing running,
        // idling the looper on each poll.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); !SessionState.running }
    }

    @Test
    fun anEmptyLibraryPlaysSteamItself() {
        // Set beforehand, so no low-space dialog stands between the tap and the start.
        StorageState.lowSpaceDismissed = true
        openLibrary()
        waitFor { shows("play-steam") }
        rule.onNodeWithTag("play-steam").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val session = startedNext()!!
        assertEquals(SessionActivity::class.java.name, session.component!!.className)
        // No game extra: the session starts Steam on its own.
        assertEquals(null, session.getStringExtra("game"))
    }

    @Test
    fun aRemovedSteamGameLeavesTheLibraryAndTheDevice() {
        steamGame(440, "Team Fortress 2")
        steamGame(570, "Dota 2")
        openLibrary()
        openCard("app:440")
        rule.onNodeWithText(text(R.string.game_tab_install)).performScrollTo().performClick()
        rule.onNodeWithTag("game-remove").performScrollTo().performClick()
        // More than one node shows this text; the last is the one tapped to confirm.
        rule.onAllNodesWithText(text(R.string.store_remove)).onLast().performClick()
        waitFor { !shows("card:app:440") && shows("card:app:570") }
        assertFalse(File(steam, "steamapps/common/Team Fortress 2").exists())
        assertFalse(File(steam, "steamapps/appmanifest_440.acf").exists())
        // Only the removed game's manifest and folder go; the other game's manifest stays.
        assertTrue(File(steam, "steamapps/appmanifest_570.acf").exists())
    }

    @Test
    fun theFeaturedShelfShowsSteamsPicksAndOpensTheirStorePage() {
        web.answer(
            "https://store.steampowered.com/api/featuredcategories?cc=US&l=english",
            """{"top_sellers":{"items":[{"id":620,"type":0}]}}""",
        )
        // The query is URL-encoded into the path, so the answer only matches if the page sends
        // exactly this JSON.
        val input = """{"ids":[{"appid":620}],"context":{"language":"english","country_code":"US"},"data_request":{"include_assets":true}}"""
        web.answer(
            "https://api.steampowered.com/IStoreBrowseService/GetItems/v1/?input_json=" + URLEncoder.encode(input, "UTF-8"),
            """{"response":{"store_items":[{"appid":620,"name":"Portal 2","assets":{"asset_url_format":"steam/apps/620/${'$'}{FILENAME}","library_capsule":"capsule.jpg"}}]}}""",
        )
        // One installed game, so the library shows its grid and not the empty state.
        steamGame(440, "Team Fortress 2")
        openLibrary()
        waitFor { shows("featured-620") }
        rule.onNodeWithTag("featured-620").performClick()
        val page = startedNext()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://store.steampowered.com/app/620", page.dataString)
    }
}
