/*
 * Drives the front end under Robolectric, with GOG's hosts answered by local HTTPS servers and,
 * before each test, an installed Witcher sidecar and a signed-in GOG account. The achievement
 * lookup the tests expect runs in four steps: the game's builds list, then the build manifest for
 * a client id and secret, then a token refresh for that client, then the achievements list read
 * with the game's token. The page tests open the game from the stores rail or the library rail and
 * read the count and the list. The last test steps the unlock queue under a paused Compose clock.
 */
package com.taldevik.launcher.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.AchievementNotifications
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import okhttp3.mockwebserver.MockResponse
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

/** A store game's achievements on its page in the stores section, and the unlock toast over the front end. */
@RunWith(RobolectricTestRunner::class)
class AchievementsTest {
    /**
     * Order 0 wraps the activity rule. The hosts answer, and act as the default proxy, before the
     * front end starts and until it is gone.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("auth.gog.com", "embed.gog.com", "content-system.gog.com", "api.gog.com", "gameplay.gog.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * The list URL for client cid and user u9, the ids that setUp's manifest and account give.
     */
    private val achievements = "https://gameplay.gog.com/clients/cid/users/u9/achievements"
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper running, for what the stores' threads post to it. */
    private fun waitFor(check: () -> Boolean) {
        // Fifteen seconds from now, in nanoseconds. On timeout the message lists the requests seen
        // so far.
        val end = System.nanoTime() + 15_000_000_000
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out; asked for ${net.requests}")
            Thread.sleep(5)
            // Runs what the stores' background threads posted to the main looper, then lets
            // Compose settle, before the check is made again.
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
        }
    }

    @Before
    fun setUp() {
        // Downloads go through the local servers' proxy; cleanUp resets it.
        DownloadSource.setProxy(activity, net.proxy)
        // An expiry of half of Long.MAX_VALUE lies far in the future.
        StoreAccounts.write(activity, Store.GOG, JSONObject().put("access_token", "AT").put("refresh_token", "RT")
            .put("user_id", "u9").put("username", "Gamer").put("expires_at", Long.MAX_VALUE / 2))
        // Witcher (GOG 1) is installed, its client is found from its build's manifest, and the game's token from it.
        StoreGameSidecar(Store.GOG, "1", "Witcher", exe = "bin/witcher.exe", installVersion = "100")
            .write(File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.GOG), "Witcher"))
        val link = "https://content-system.gog.com/content-system/v2/meta/aa/bb/build"
        // One build, whose link is the manifest answered on the next line.
        net.answer("https://content-system.gog.com/products/1/os/windows/builds?generation=2", """{"items":[{"build_id":"200","link":"$link"}]}""")
        net.answer(link, """{"clientId":"cid","clientSecret":"csec"}""")
        // The refresh is asked with the manifest's client id and secret and the account's refresh
        // token. GT is the game's token it returns.
        net.answer("https://auth.gog.com/token?client_id=cid&client_secret=csec&grant_type=refresh_token&refresh_token=RT&without_new_session=1",
            """{"access_token":"GT","user_id":"u9"}""")
        // Two achievements: k1 is visible and unlocked, k2 is hidden and locked, so the page
        // counts 1 / 2.
        net.answer(achievements, """{"items":[
            {"achievement_key":"k1","name":"First","description":"Start","visible":true,"date_unlocked":"2024-05-01T10:00:00+0000"},
            {"achievement_key":"k2","name":"Last","visible":false,"date_unlocked":null}]}""")
    }

    @After
    fun cleanUp() {
        // Removes the account, the installed files and the proxy, so the next test starts with
        // none of them.
        StoreAccounts.clear(activity, Store.GOG)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    private fun openWitcher() {
        // The library is read again in the background. The game must be known as installed before
        // its tile can be found.
        StoresState.notifyLibraryChanged(activity)
        waitFor { StoresState.installedGame(Store.GOG, "1") != null }
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-gog").performClick()
        rule.onNodeWithTag("stores-games").performClick()
        // Tags take the form store-game-<store>:<id>. The tile is scrolled into view before the
        // click.
        rule.onNodeWithTag("store-game-gog:1").performScrollTo().performClick()
    }

    @Test
    fun aStoreGamesPageShowsItsAchievementsAndOpensTheirList() {
        openWitcher()
        // The show-all button carries the total, 2, once the list has come back.
        rule.waitUntil(15_000) { shows(text(R.string.achievements_show_all, 2)) }
        assertTrue(shows("1 / 2"))
        rule.onNodeWithText(text(R.string.achievements_show_all, 2)).performScrollTo().performClick()
        // The list: the unlocked one by its name, the hidden locked one masked.
        rule.waitUntil(5_000) { shows("First") }
        assertTrue(shows(text(R.string.achievements_hidden)) && !shows("Last"))
    }

    @Test
    fun aLibraryGamesPageHasItsAchievementsTab() {
        StoresState.notifyLibraryChanged(activity)
        waitFor { StoresState.installedGame(Store.GOG, "1") != null }
        rule.onNodeWithTag("rail-library").performClick()
        // The library card appears only after the background read, so it is waited for.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("card:app:gog:1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("card:app:gog:1").performClick()
        // The tab's label counts the unlocked ones where there is room.
        val tab = hasText(text(R.string.achievements_title), substring = true) and hasClickAction()
        // The tab's label holds the title plus a count where there is room, so it is matched as a
        // substring on a clickable node.
        rule.waitUntil(15_000) { rule.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(tab).performScrollTo().performClick()
        rule.waitUntil(15_000) { shows("First") }
        assertTrue(shows(text(R.string.achievements_hidden)) && !shows("Last"))
    }

    @Test
    fun aRefreshThatCannotReachTheStoreKeepsTheListReadBefore() {
        val game = StoreAchievements.Game(Store.GOG.id, "1")
        // A first fetch succeeds and fills the cache that the page reads from.
        assertTrue(StoreAchievements.forSource(Store.GOG.id)!!.fetch(activity, game) is StoreAchievements.Result.Found)
        // From here on, every ask for the list gets a 503.
        net.answer(achievements, MockResponse().setResponseCode(503))
        openWitcher()
        // Two asks of the achievements host: the direct fetch above and the page's refresh.
        waitFor { net.requests.count { it.startsWith("gameplay.gog.com") } == 2 }
        // The refresh's failure comes back within moments; the list read from the cache stays.
        val answered = System.nanoTime() + 1_000_000_000
        waitFor { System.nanoTime() > answered }
        rule.waitForIdle()
        assertTrue(shows("1 / 2") && shows(text(R.string.achievements_show_all, 2)))
        // The unreachable note must not take the place of the cached list.
        assertFalse(shows(text(R.string.achievements_unreachable, Store.GOG.shortLabel)))
    }

    @Test
    fun eachUnlockIsShownOnceAndTheNextAfterIt() {
        val first = AchievementNotifications.Unlock("1", "a1", "First blood", "", null, "Witcher")
        val second = AchievementNotifications.Unlock("1", "a2", "Second wind", "", null, "Witcher")
        // The Compose clock moves only when advanced, so the toasts' timing is stepped exactly.
        rule.mainClock.autoAdvance = false
        // Unlocks are taken only for the session begun here.
        AchievementNotifications.begin("s1")
        AchievementNotifications.unlock("s1", first)
        // An equal copy of first adds nothing. s2 was never begun, so its unlock is not queued
        // either, as the pending check shows.
        AchievementNotifications.unlock("s1", first.copy())
        AchievementNotifications.unlock("s2", first.copy(id = "a3"))
        AchievementNotifications.unlock("s1", second)
        // Runs the posts that queue the unlocks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(first, second), AchievementNotifications.pending)
        // One second in, the first toast is up.
        rule.mainClock.advanceTimeBy(1_000)
        assertTrue(shows("First blood") && !shows("Second wind"))
        // Five seconds shown, then it slides out and the next takes its place.
        rule.mainClock.advanceTimeBy(5_000)
        assertTrue(shows("Second wind") && !shows("First blood"))
        // Six more seconds let the second toast leave too, which empties the queue.
        rule.mainClock.advanceTimeBy(6_000)
        assertTrue(AchievementNotifications.pending.isEmpty())
        // Ends session s1 so that later tests start without it.
        AchievementNotifications.end("s1")
    }
}
