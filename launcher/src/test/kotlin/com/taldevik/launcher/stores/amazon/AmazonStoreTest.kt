/*
 * Robolectric tests drive the launcher's front end through its Amazon store tab, while a local
 * HTTPS rule answers for Amazon's hosts and the download host. setUp points DownloadSource at that
 * server's proxy and trims the registered backends down to Amazon alone. It also empties the
 * shared StoresState collections and queues the entitlements answer that every test relies on.
 * Each test opens the section by test tag, polls StoresState or the screen through waitFor, and
 * then inspects the requests the server received. cleanUp undoes everything the tests left behind,
 * because StoresState and the download queue are singletons that outlive a single test.
 */
package com.taldevik.launcher.stores.amazon

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Amazon Games' jobs, reached from the stores section of FrontEndActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class AmazonStoreTest {
    /**
     * As the order 0 (outer) rule, the local server wraps the compose rule at order 1, so it is
     * already answering when FrontEndActivity launches and starts syncing.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("api.amazon.com", "gaming.amazon.com", "luna.amazon.com", "download.amazon.test", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int) = activity.getString(id)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * performScrollTo fails when the node has no scrollable parent, so runCatching swallows that
     * failure and the click still happens.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Each poll first idles the Robolectric main looper so posted work runs, then evaluates the
     * check, and gives up after 20,000 ms.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    @Before
    fun setUp() {
        DownloadSource.setProxy(activity, net.proxy)
        // The launcher registered Amazon as it started; the tests keep it alone in the section, whose tabs fit this small screen.
        assertSame(AmazonBackend, StoresState.backend(Store.AMAZON))
        (StoresState::class.java.getDeclaredField("backends").apply { isAccessible = true }.get(StoresState) as MutableMap<Store, Any>)
            .keys.retainAll(setOf(Store.AMAZON))
        // These collections live on the StoresState singleton, so whatever one test filled would
        // otherwise leak into the next.
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status).forEach { it.clear() }
        // The single entitlement e1 for product p1 with sku s1 is what the later tests expect to
        // find in the installed game's extra map.
        net.answer("https://gaming.amazon.com/api/distribution/entitlements", """{"entitlements":[{"id":"e1",
            "product":{"id":"p1","title":"Cloud Race","sku":"s1","productDetail":{"details":{"backgroundUrl1":"https://img/race.jpg"}}}}]}""")
    }

    @After
    fun cleanUp() {
        // Cancels each latest download and waits until none is active, before the queue is cleared
        // and the install root deleted.
        StoresState.latestDownloads.forEach { DownloadQueue.cancel(activity, it.key) }
        waitFor { StoresState.latestDownloads.none { it.isActive } }
        DownloadQueue.clear(activity)
        StoreAccounts.clear(activity, Store.AMAZON)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    private fun openAmazon(games: Boolean = false) {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-amazon").performClick()
        if (games) rule.onNodeWithTag("stores-games").performClick()
    }

    /**
     * The token expires 3,600,000 ms (one hour) ahead, so it is still unexpired when the install
     * asks for it.
     */
    private fun signedIn() = AmazonCredentialStore.saveSignIn(activity,
        JSONObject().put("accessToken", "AT").put("expiresAt", System.currentTimeMillis() + 3_600_000).put("displayName", "Player"))

    @Test
    fun signingInOnAmazonsPageRegistersTheDeviceAndListsTheGames() {
        openAmazon()
        // Without an account, the sync records the sign-in prompt as Amazon's problem, which shows
        // that the tab has finished loading.
        waitFor { StoresState.problems[Store.AMAZON] == text(R.string.stores_sync_sign_in) }
        tap(text(R.string.stores_sign_in))
        // Tapping sign in starts StoreLoginActivity, and nextStartedActivity hands that intent to
        // buildActivity so the login screen actually runs.
        val login = Robolectric.buildActivity(StoreLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val web = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val start = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("www.amazon.com" to "S256", start.host to start.getQueryParameter("openid.oa2.code_challenge_method"))
        net.answer("https://api.amazon.com/auth/register", """{"response":{"success":{"tokens":{"bearer":{"access_token":"AT",
            "refresh_token":"RT","expires_in":"3600"}},"extensions":{"customer_info":{"name":"Player"}}}}}""")
        // This fakes the WebView reaching the maplanding redirect carrying authorization code C1,
        // which the login then exchanges at /auth/register.
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.amazon.com/ap/maplanding?openid.oa2.authorization_code=C1")
        waitFor { login.isFinishing }
        assertEquals("Player", StoreAccounts.signedInAs(activity, Store.AMAZON))
        assertEquals("AT", AmazonCredentialStore.getValidAccessToken(activity))
        // The register body nests the code and its verifier under auth_data.
        val register = JSONObject(net.received.first { it.path == "/auth/register" }.body.readUtf8()).getJSONObject("auth_data")
        assertEquals("C1", register.getString("authorization_code"))
        assertTrue(register.getString("code_verifier").isNotEmpty())
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Cloud Race") }
        // The entitlements request must carry the saved access token in the x-amzn-token header.
        assertEquals("AT", net.received.first { it.path == "/api/distribution/entitlements" }.getHeader("x-amzn-token"))
    }

    @Test
    fun theFeaturedArtComesFromTheClaimsPage() {
        // The claims page supplies csrf-key CS, which the graphql request must echo back as its
        // csrf-token header.
        net.answer("https://luna.amazon.com/claims/home", """<html><input name="csrf-key" value="CS"></html>""")
        net.answer("https://luna.amazon.com/graphql", """{"data":{"items":{"items":[{"assets":{"cardMedia":{"defaultMedia":{"src1x":"https://img/a1.jpg","src2x":"https://img/a2.jpg"}}}}]}}}""")
        openAmazon()
        waitFor { StoresState.shelves[Store.AMAZON] != null }
        // Of src1x and src2x, only the 2x URL ends up in heroes.
        assertEquals(listOf("https://img/a2.jpg"), StoresState.shelves[Store.AMAZON]!!.heroes)
        assertEquals("CS", net.received.first { it.path == "/graphql" }.getHeader("csrf-token"))
    }

    @Test
    fun anOwnedGameInstallsItsBuildAndHowItStarts() {
        signedIn()
        net.answer("https://gaming.amazon.com/api/distribution/v2/public", """{"downloadUrl":"https://download.amazon.test/b1/","versionId":"v1"}""")
        net.answer("https://download.amazon.test/b1/manifest.json", """{"files":[{"path":"Bin/Race.exe","size":6},{"path":"fuel.json","size":50}]}""")
        net.answer("https://download.amazon.test/b1/Bin/Race.exe", "MZrace")
        // fuel.json names the launch command with a backslash path and lists the arguments under
        // Main.
        net.answer("https://download.amazon.test/b1/fuel.json", """{"Main":{"Command":"Bin\\Race.exe","Args":["-fast"]}}""")
        openAmazon(games = true)
        waitFor { shows("Cloud Race") }
        rule.onNodeWithTag("store-game-amazon:p1").performClick()
        tap(text(R.string.stores_install))
        waitFor { StoresState.installedGame(Store.AMAZON, "p1") != null }
        val game = StoresState.installedGame(Store.AMAZON, "p1")!!.sidecar
        // The exe comes from fuel.json's command with forward slashes (Bin\Race.exe becomes
        // Bin/Race.exe), the version v1 from the v2/public answer, and -fast from Args.
        assertEquals(listOf("Bin/Race.exe", "v1", "-fast"), listOf(game.exe, game.installVersion) + game.args)
        assertEquals(mapOf("entitlementId" to "e1", "sku" to "s1"), game.extra)
        val ask = net.received.first { it.path == "/api/distribution/v2/public" }
        // The build request names entitlement e1, taken from setUp's entitlements answer.
        assertEquals("e1", JSONObject(ask.body.readUtf8()).getString("entitlementId"))
    }

    @Test
    fun aCancelWhileTheBuildDownloadsLeavesNoFolderBehind() {
        signedIn()
        net.answer("https://gaming.amazon.com/api/distribution/v2/public", """{"downloadUrl":"https://download.amazon.test/b1/","versionId":"v1"}""")
        // The manifest comes late: the cancel lands while the install still asks for it.
        net.answer("https://download.amazon.test/b1/manifest.json", MockResponse().setHeadersDelay(1, TimeUnit.SECONDS)
            .setBody("""{"files":[{"path":"Bin/Race.exe","size":6}]}"""))
        net.answer("https://download.amazon.test/b1/Bin/Race.exe", "MZrace")
        openAmazon(games = true)
        waitFor { shows("Cloud Race") }
        rule.onNodeWithTag("store-game-amazon:p1").performClick()
        tap(text(R.string.stores_install))
        // Once the manifest has been requested, its one-second header delay holds the install
        // mid-flight.
        waitFor { "download.amazon.test/b1/manifest.json" in net.requests }
        DownloadQueue.cancel(activity, "amazon:p1")
        // single() also asserts that exactly one download was recorded.
        waitFor { StoresState.latestDownloads.single().state == DownloadState.CANCELLED }
        // After the cancel, no game folder may remain under the install root.
        assertEquals(emptyList<File>(), StoreInstallRoot.gameFolders(activity))
    }
}
