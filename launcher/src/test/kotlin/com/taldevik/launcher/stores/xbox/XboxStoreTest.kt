/*
 * Drives the Xbox store through FrontEndActivity under Robolectric. A local HTTPS server, reached
 * through the download proxy, answers for the Game Pass catalog, the display catalog and the
 * Microsoft Store pages. Browsing works from those answers alone, while every job that needs Xodus
 * is followed to its failure and checked against the reason shown. A signed-in account comes from
 * XboxTestData.signIn, and its library is written straight into XboxLibraryCache so the games tab
 * can render. setUp empties the shared StoresState lists, and cleanUp drops the account, the
 * install folders and the proxy.
 */
package com.taldevik.launcher.stores.xbox

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.xbox.XboxTestData.product
import com.taldevik.launcher.stores.xbox.XboxTestData.products
import com.taldevik.launcher.stores.xbox.XboxTestData.signIn
import java.io.File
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The Xbox store's jobs, reached from the stores section of FrontEndActivity. Xodus (sign-in, the account's
 * library, installs, cloud tokens) cannot start here: each of those jobs ends in the reason it gives.
 */
@RunWith(RobolectricTestRunner::class)
class XboxStoreTest {
    /**
     * Order 0 starts the server before the activity; these four hosts are all the store reaches in
     * these tests.
     */
    @get:Rule(order = 0)
    val web = LocalHttps("catalog.gamepass.com", "displaycatalog.mp.microsoft.com", "apps.microsoft.com", "store-images.s-microsoft.com")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * The exact reason every Xodus-backed job ends with, matched in toasts, notices and download
     * errors.
     */
    private val noXodus = "Install the Linux runtime before using Xbox."
    private fun text(id: Int) = activity.getString(id)
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { what() }
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The vertical position of the first node with the text, used to check on-screen order.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.y
    /**
     * Scrolls the single node with this label into view, then clicks it; onNodeWithText fails if
     * the label is on more than one node.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Cloud entries are marked cloud-only and the rest PC-only; an entry that is not owned counts
     * as a subscription entry.
     */
    private fun game(id: String, title: String, owned: Boolean, cloud: Boolean) = CatalogItem(
        Store.XBOX, id, title, owned = owned, subscription = !owned,
        extra = mapOf("pc" to if (cloud) "0" else "1", "cloud" to if (cloud) "1" else "0"),
    )

    /** What an earlier run left: the signed-in account and its library, read a moment ago. */
    private fun signedInWithLibrary() {
        signIn(activity, "Tester")
        // The cache is keyed to Tester and the current market, so for this account the games tab
        // reads it without asking Xodus.
        XboxLibraryCache.write(activity, "Tester", Xodus.market(), listOf(
            game("9ZETA0000001", "Zeta Run", owned = true, cloud = false),
            game("9CLOUD000001", "cloud Quest", owned = false, cloud = true),
            game("9MID00000001", "Mid Night", owned = true, cloud = false),
        ))
    }

    /**
     * Answers the display-catalog lookup for a comma-joined list of ids in the US market.
     */
    private fun answer(ids: String, vararg found: JSONObject) =
        web.answer("https://displaycatalog.mp.microsoft.com/v7.0/products?bigIds=$ids&market=US&languages=en-us,neutral", products(*found))

    private fun openXbox(games: Boolean = false) {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-xbox").performClick()
        if (games) rule.onNodeWithTag("stores-games").performClick()
    }

    @Before
    fun serve() {
        DownloadSource.init(activity)
        DownloadSource.setProxy(activity, web.proxy)
        // What earlier tests loaded stays in the stores' state.
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status, StoresState.found).forEach { it.clear() }
        // A Game Pass list is fetched by its id; its first entry carries the list's own siglId,
        // and the game ids follow.
        fun sigl(id: String) = "https://catalog.gamepass.com/sigls/v2?id=$id&language=en-us&market=US"
        // Ids arrive in any case: 9pcgame00001 is asked of the display catalog as 9PCGAME00001.
        web.answer(sigl("29a81209-df6f-41fd-a528-2ae6b91f719c"),
            """[{"siglId":"29a81209-df6f-41fd-a528-2ae6b91f719c"},{"id":"9CLOUD000001"},{"id":"9pcgame00001"}]""")
        web.answer(sigl("ce573635-7c18-4d0c-9d68-90b932393470"), """[{"id":"9OTHER000001"}]""")
        answer("9CLOUD000001,9PCGAME00001", product("9CLOUD000001", "Cloud Quest"),
            product("9PCGAME00001", "PC Game", listOf("0a1b2c3d-0000-4000-8000-00000000abcd")))
        answer("9PCGAME00001", product("9PCGAME00001", "PC Game", listOf("0a1b2c3d-0000-4000-8000-00000000abcd")))
        // Trending fills the front page, and the same product also answers the search for trend.
        web.answer("https://apps.microsoft.com/api/Reco/GetComputedProductsList?listName=TopTrending&pgNo=1&noItems=12" +
            "&filteredCategories=AllProducts&mediaType=Games&gl=US&hl=en-us&exp=0", """{"productsList":[{"productId":"9TREND000001"}]}""")
        answer("9TREND000001", product("9TREND000001", "Trending Wars", listOf("1a1b2c3d-0000-4000-8000-00000000abcd")))
        web.answer("https://apps.microsoft.com/api/products/search?query=trend&mediaType=games&age=all&price=all" +
            "&category=all&subscription=all&gl=US&hl=en-us", """{"productsList":[{"productId":"9TREND000001"}]}""")
    }

    @After
    fun cleanUp() {
        StoreAccounts.clear(activity, Store.XBOX)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    @Test
    fun theFrontPageShowsTrendingGamesAndTheGamePassCloudCatalogueAndSearchFindsGames() {
        openXbox()
        waitFor { shows("Trending Wars") && shows("PC Game") }
        assertTrue(shows(text(R.string.stores_shelf_trending)) && shows(text(R.string.stores_shelf_recommended)))
        // Signed out, the cloud-only game streams for no one, so the catalogue leaves it out.
        assertFalse(shows("Cloud Quest"))

        rule.onNodeWithTag("stores-search").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("trend")
        rule.onNode(hasSetTextAction()).performImeAction()
        // Search results replace the shelves, so PC Game leaves the screen.
        waitFor { !shows("PC Game") }
        assertTrue(shows("Trending Wars"))
    }

    @Test
    fun signingInOpensTheXboxSignInWhichSaysWhyItCannot() {
        openXbox()
        rule.onNodeWithText(text(R.string.stores_sign_in)).performClick()
        // Tapping sign-in only starts XboxLoginActivity; the test launches it by hand to watch it
        // fail.
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, XboxLoginActivity::class.java), login.component)
        ActivityScenario.launch<XboxLoginActivity>(login).use { scenario ->
            waitFor { ShadowToast.getTextOfLatestToast() == "Xbox sign-in is unavailable ($noXodus)." }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // No account is saved after the failed sign-in.
        assertEquals(null, StoreAccounts.signedInAs(activity, Store.XBOX))
    }

    @Test
    fun theGamesTabShowsTheAccountsLibraryAToZAndItsChipsFilterIt() {
        signedInWithLibrary()
        openXbox(games = true)
        waitFor { shows("Zeta Run") }
        // Sorting ignores case, so lower-case cloud Quest comes first, and the list order matches
        // the screen from top to bottom.
        assertEquals(listOf("cloud Quest", "Mid Night", "Zeta Run"), StoresState.library[Store.XBOX]!!.map { it.title })
        assertTrue(top("cloud Quest") < top("Mid Night") && top("Mid Night") < top("Zeta Run"))

        // Game Pass shows only the entry that is not owned, Owned shows only the owned ones, and
        // Cloud shows only the cloud entry.
        rule.onNodeWithTag("xbox-filter-gamepass").performClick()
        waitFor { !shows("Zeta Run") }
        assertTrue(shows("cloud Quest") && !shows("Mid Night"))
        rule.onNodeWithTag("xbox-filter-owned").performClick()
        waitFor { shows("Zeta Run") }
        assertTrue(shows("Mid Night") && !shows("cloud Quest"))
        rule.onNodeWithTag("xbox-filter-cloud").performClick()
        waitFor { shows("cloud Quest") }
        assertFalse(shows("Mid Night"))
        // The filter is kept for the next start.
        XboxLibraryFilter.load(activity)
        assertEquals(XboxLibraryFilter.CLOUD, XboxLibraryFilter.current)

        // Another account's library is not shown: it is asked of Xodus.
        signIn(activity, "Someone")
        // The cache belongs to Tester, so a sync for Someone has to go to Xodus and fails with the
        // generic sync message.
        StoresState.backend(Store.XBOX)!!.syncLibrary(activity, false)
        waitFor { StoresState.problems[Store.XBOX] == text(R.string.stores_sync_failed) }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun aCloudGameStreamsInTheWebPlayerWhoseMenuRestartsItInTheNativePlayerWhichSaysWhyItCannotStream() {
        signedInWithLibrary()
        openXbox(games = true)
        waitFor { shows("cloud Quest") }
        rule.onNodeWithTag("store-game-xbox:9CLOUD000001").performScrollTo().performClick()
        click(text(R.string.stores_play))
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, XboxCloudPlayerActivity::class.java), player.component)

        ActivityScenario.launch<XboxCloudPlayerActivity>(player).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity {
                val page = webViewIn(it.window.decorView)!!
                // The web player's address joins the lowercased, hyphenated title and the product
                // id, giving cloud-quest and 9CLOUD000001.
                assertEquals("https://www.xbox.com/play/launch/cloud-quest/9CLOUD000001", shadowOf(page).lastLoadedUrl)
                // Back opens the player's settings menu instead of leaving the player.
                it.onBackPressedDispatcher.onBackPressed()
            }
            click("Picture")
            rule.onNodeWithText("Brightness").assertExists()
            click("‹  Back")
            click("Stream quality")
            click("Player")
            click("Native player")
            // Choosing the native engine is saved at once, and the menu notes that a restart is
            // needed.
            assertEquals("native", XboxCloudSettings.load(activity).playerEngine)
            rule.onNodeWithText("Changed: restart the stream to use it").assertExists()
            click("‹  Back")
            // Restart finishes the web player and starts the native one with the same product id.
            click("Restart the stream with these settings")
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        val native = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, XboxNativePlayerActivity::class.java), native.component)
        assertEquals("9CLOUD000001", native.getStringExtra(XboxCloudPlayerActivity.EXTRA_ID))

        // The native player asks the main process's token service for the session, which needs Xodus.
        val service = Robolectric.setupService(XboxCloudTokenService::class.java)
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, XboxCloudTokenService::class.java), service.onBind(null))
        ActivityScenario.launch<XboxNativePlayerActivity>(native).use { scenario ->
            val why = "The stream didn't start: $noXodus"
            waitFor { shows(why) }
            // The notice's button dismisses it and leaves the player open.
            rule.onNodeWithText("完成").performClick()
            waitFor { !shows(why) }
            // Back then opens the native player's own settings menu.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click("Frame rate")
            click("Custom frame rate")
            // The custom frame-rate setting is stored as soon as it is chosen.
            assertTrue(XboxCloudSettings.load(activity).fpsCustomOn)
            click("‹  Back")
            click("Leave")
            scenario.onActivity { assertTrue(it.isFinishing) }
        }

        // Signed out, its notice offers the web player, which signs in on xbox.com itself.
        StoreAccounts.clear(activity, Store.XBOX)
        ActivityScenario.launch<XboxNativePlayerActivity>(native).use { scenario ->
            waitFor { shows("Sign in to Xbox") }
            rule.onNodeWithText("完成").performClick()
            // Its button starts the web player and closes the native one.
            assertEquals(ComponentName(activity, XboxCloudPlayerActivity::class.java), shadowOf(activity).nextStartedActivity.component)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun anInstallFromTheGamePageBeginsItsFolderAndFailsWithWhyXodusCannotStart() {
        signIn(activity, "Tester")
        // As on a device, the app's folder on the shared storage is inside that storage.
        ShadowEnvironment.setExternalStorageDirectory(File(activity.getExternalFilesDir(null)!!.path.substringBefore("/Android/")).toPath())
        openXbox()
        waitFor { shows("PC Game") }
        rule.onNodeWithTag("store-game-xbox:9PCGAME00001").performScrollTo().performClick()
        click(text(R.string.stores_install))
        // The download fails with the Xodus reason as its error, yet the install is already
        // recorded as begun and unfinished.
        waitFor { StoresState.latestDownloads.any { it.key == "xbox:9PCGAME00001" && it.state == DownloadState.FAILED } }
        assertEquals(noXodus, StoresState.latestDownloads.first { it.key == "xbox:9PCGAME00001" }.error)
        val begun = StoreInstalls.unfinished(activity).single()
        assertEquals(Store.XBOX to "9PCGAME00001", begun.store to begun.id)
    }
}
