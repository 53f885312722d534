/*
 * Exercises the GOG backend as FrontEndActivity registers it: sign-in through StoreLoginActivity's
 * WebView, library sync with token renewal and update checks, achievements, the Comet helper
 * during a session, recovery of an interrupted patch, and uninstall from the game page. Every GOG
 * host is answered by LocalHttps acting as the default proxy, and tests poll with net.waitFor
 * because the backend's work finishes off the test thread. StoresState is shared across tests, so
 * setUp empties its maps, and cleanUp removes the account, install root, runtime directory and
 * proxy setting. signedIn, installed and builds lay down the account, Witcher's records for build
 * 100 and a builds list offering build 200.
 */
package com.taldevik.launcher.stores.gog

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.download.SavedQueue
import com.taldevik.launcher.ui.Steps
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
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
import org.robolectric.android.controller.ActivityController

/** GOG's jobs, reached through the backend the launcher registers when it starts. */
@RunWith(RobolectricTestRunner::class)
class GogStoreTest {
    /**
     * Order 0 lets the local hosts answer before FrontEndActivity is launched by the next rule.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("auth.gog.com", "embed.gog.com", "content-system.gog.com", "api.gog.com", "gameplay.gog.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * Read after the activity has started, since the backend is registered then; the !! fails the
     * test if GOG has none.
     */
    private val gog get() = StoresState.backend(Store.GOG)!!

    private fun waitFor(check: () -> Boolean) = net.waitFor(check)

    @Before
    fun setUp() {
        DownloadSource.setProxy(activity, net.proxy)
        // What earlier tests loaded stays in the stores' state.
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status).forEach { it.clear() }
    }

    @After
    fun cleanUp() {
        StorageState.lowSpaceDismissed = false
        StoreAccounts.clear(activity, Store.GOG)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        LinuxRuntime.rootDir(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    @Test
    fun signingInOnGogsPageSavesTheAccount() {
        // The authorization-code exchange: code G1 is the one carried by the landing URL below,
        // and the redirect_uri is sent encoded.
        net.answer("https://auth.gog.com/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=authorization_code&code=G1" +
            "&redirect_uri=" + Uri.encode("https://embed.gog.com/on_login_success?origin=client"),
            """{"access_token":"AT","refresh_token":"RT","expires_in":3600,"user_id":"u9"}""")
        net.answer("https://embed.gog.com/userData.json", """{"username":"Gamer"}""")
        gog.signIn(activity)
        // signIn only starts StoreLoginActivity; its intent is taken from the shadow and built
        // here so the WebView exists.
        val login = Robolectric.buildActivity(StoreLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val web = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl!!.startsWith("https://auth.gog.com/auth?"))
        val landing = "https://embed.gog.com/on_login_success?origin=client&code=G1"
        // True means the login client took over the landing URL instead of loading it, and goes on
        // to exchange its code.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(landing)))
        waitFor { login.isFinishing }
        assertEquals("Gamer", StoreAccounts.signedInAs(activity, Store.GOG))
        assertEquals("AT", GogAuth.validToken(activity))
        // The last request is userData.json, which has to carry the freshly received access token.
        assertEquals("Bearer AT", net.received.last().getHeader("Authorization"))
    }

    /**
     * A minimal request for shouldOverrideUrlLoading; only the URL and main-frame flag bear on the
     * landing page.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun theLibraryListsTheOwnedGamesAndTheInstalledOnesAreCheckedForUpdates() {
        signedIn()
        installed()
        StoresState.notifyLibraryChanged(activity)
        // Waits until the scan has found the installed Witcher, so the sync's update check has a
        // game to look at.
        waitFor { StoresState.installedGame(Store.GOG, "1") != null }
        // totalPages 2 makes the sync ask page 2 as well; the products are joined in page order,
        // giving Witcher then Gothic.
        net.answer("https://embed.gog.com/account/getFilteredProducts?mediaType=1&page=1",
            """{"totalPages":2,"products":[{"id":1,"title":"Witcher","image":"//images.gog.com/w","url":"/game/witcher"}]}""")
        net.answer("https://embed.gog.com/account/getFilteredProducts?mediaType=1&page=2",
            """{"totalPages":2,"products":[{"id":2,"title":"Gothic","image":"//images.gog.com/g","url":"/game/gothic"}]}""")
        builds()
        gog.syncLibrary(activity, true)
        waitFor { StoresState.library[Store.GOG] != null }
        val library = StoresState.library[Store.GOG]!!
        assertEquals(listOf("1" to "Witcher", "2" to "Gothic"), library.map { it.id to it.title })
        // The protocol-relative //images.gog.com/w gains an https: scheme and a .jpg suffix.
        assertEquals("https://images.gog.com/w.jpg", library[0].imageUrl)
        // The installed build 100 has build 200 (version 2.0) after it on its branch.
        waitFor { GogMaintenance.checks["1"]?.state == GogMaintenance.State.AVAILABLE }
        assertEquals("2.0", GogMaintenance.checks["1"]!!.version)
    }

    @Test
    fun anExpiredTokenIsRenewedWithTheRefreshTokenBeforeTheLibraryIsAsked() {
        signedIn()
        // An expires_at of 1 lies long past, so the next request has to renew the token first.
        StoreAccounts.write(activity, Store.GOG, StoreAccounts.read(activity, Store.GOG)!!.put("expires_at", 1L))
        net.answer("https://auth.gog.com/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=refresh_token&refresh_token=RT",
            """{"access_token":"AT2","refresh_token":"RT2","expires_in":3600,"user_id":"u9"}""")
        net.answer("https://embed.gog.com/account/getFilteredProducts?mediaType=1&page=1", """{"totalPages":1,"products":[]}""")
        gog.syncLibrary(activity, true)
        waitFor { StoresState.library[Store.GOG] != null }
        // The library request goes out with the renewed token, not the stored AT.
        assertEquals("Bearer AT2", net.received.last().getHeader("Authorization"))
        val account = StoreAccounts.read(activity, Store.GOG)!!
        // The refresh token is replaced, while the username from the earlier sign-in is kept.
        assertEquals(listOf("RT2", "Gamer"), listOf(account.getString("refresh_token"), account.getString("username")))
    }

    @Test
    fun aPatchInterruptedBeforeARestartIsShownAsNeedingRecovery() {
        signedIn()
        val folder = installed()
        // The operation stopped in its patch-applying phase, as if the app ended mid-patch.
        File(folder, ".taldevik-gog/operation.json").writeText(JSONObject().put("schema", 1).put("folder", folder.canonicalPath)
            .put("operation", "PATCH").put("phase", "patch-applying").toString())
        // The extras mark this queue entry as patch maintenance on that folder, not an install.
        val item = CatalogItem(Store.GOG, "1", "Witcher", extra = mapOf(GogMaintenance.OPERATION to "PATCH", GogMaintenance.FOLDER to folder.path))
        SavedQueue.remember(activity, item, null)
        // The app starts again: the saved maintenance comes back paused, and resuming it restores it.
        DownloadQueue.restore(activity)
        // The key joins the store and game id; a restored entry starts paused until resumed.
        waitFor { StoresState.latestDownloads.any { it.key == "gog:1" && it.state == DownloadState.PAUSED } }
        DownloadQueue.resume(activity, "gog:1")
        waitFor { StoresState.latestDownloads.any { it.key == "gog:1" && it.state == DownloadState.FAILED } }
        // Resuming a patch caught while applying does not rerun it; it fails with a pointer to the
        // offline patches screen.
        assertEquals("The patch result needs recovery; open Offline patches", StoresState.latestDownloads.first { it.key == "gog:1" }.error)
    }

    @Test
    fun achievementsComeFromTheGameplayServiceWithTheGamesOwnToken() {
        signedIn()
        val link = "https://content-system.gog.com/content-system/v2/meta/aa/bb/build"
        // The build's manifest link is where the game's own client id and secret are read from.
        net.answer("https://content-system.gog.com/products/1/os/windows/builds?generation=2", """{"items":[{"build_id":"200","link":"$link"}]}""")
        net.answer(link, MockResponse().setBody(Buffer().write(zlib("""{"clientId":"cid","clientSecret":"csec"}"""))))
        // The game token comes from a refresh grant made with the game's client credentials and
        // without_new_session=1.
        net.answer("https://auth.gog.com/token?client_id=cid&client_secret=csec&grant_type=refresh_token&refresh_token=RT&without_new_session=1",
            """{"access_token":"GT","user_id":"u9"}""")
        net.answer("https://gameplay.gog.com/clients/cid/users/u9/achievements", """{"items":[
            {"achievement_key":"k1","name":"First","description":"Start","visible":true,"date_unlocked":"2024-05-01T10:00:00+0000","image_url_unlocked":"https://i/1.png","image_url_locked":"https://i/1l.png"},
            {"achievement_key":"k2","name":"Last","visible":false,"date_unlocked":null,"image_url_locked":"https://i/2l.png"}]}""")
        val result = StoreAchievements.forSource(Store.GOG.id)!!.fetch(activity, StoreAchievements.Game(Store.GOG.id, "1"))
        val found = (result as StoreAchievements.Result.Found).list
        // date_unlocked becomes seconds since the epoch, and a null date gives 0, meaning still
        // locked.
        assertEquals(listOf("k1" to 1714557600L, "k2" to 0L), found.map { it.id to it.unlockedAt })
        // visible false turns into hidden true.
        assertEquals(listOf(false, true), found.map { it.hidden })
        // k2 is locked and has only a locked image, which becomes its icon.
        assertEquals("https://i/2l.png", found[1].icon)
        assertEquals("Bearer GT", net.received.last().getHeader("Authorization"))
    }

    /** Flips the "GOG achievements" switch in Setup → Launcher → store settings. */
    private fun flipGogAchievements() {
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        rule.onNodeWithText(activity.getString(R.string.stores_settings_eyebrow)).performScrollTo().performClick()
        rule.onNodeWithContentDescription(activity.getString(R.string.stores_gog_achievements)).performScrollTo().performClick()
        Steps.fold()
    }

    /** Plays Witcher from its store page: the session it starts. */
    private fun playWitcher(): ActivityController<SessionActivity> {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-gog").performClick()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { rule.onAllNodesWithTag("store-game-gog:1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("store-game-gog:1").performScrollTo().performClick()
        rule.onNodeWithText(activity.getString(R.string.stores_play)).performClick()
        // When space is low, a warning asks first, and its play button has to be pressed to
        // continue.
        if (activity.lowSpace != null) rule.onNodeWithText(activity.getString(R.string.low_space_play)).performClick()
        // The launch floods the screen first, on Compose's clock.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent is built into a running SessionActivity so the test can later pause,
        // stop and destroy it.
        return Robolectric.buildActivity(SessionActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    @Test
    fun aGogSessionShowsTheHelpersUnlockWhileTheSwitchIsOn() {
        signedIn()
        // clientId 123 is the one the helper's unlock line names, tying the unlock to this game.
        File(installed(), "goggame-1.info").writeText("""{"clientId":"123"}""")
        // The Comet pack, and the helper in it: it keeps the credentials, says it is ready and reports an unlock.
        val pack = AddonPack.COMET.dir(activity).apply { mkdirs() }
        File(pack, "version").writeText("1\n")
        // Each ${'$'} writes a literal dollar, so the shell sees $XDG_DATA_HOME and $$; the script
        // saves its stdin as the credentials file, prints the ready line with its process id,
        // reports one unlock and stays alive.
        File(pack, "comet").writeText("""
            #!/bin/sh
            cat > "${'$'}XDG_DATA_HOME.credentials"
            echo "TALDEVIK_COMET_READY:${'$'}${'$'}"
            echo 'TALDEVIK_COMET_UNLOCKED:{"client_id":"123","id":"a1","name":"First blood"}'
            exec sleep 30
        """.trimIndent())
        File(pack, ".complete").writeText("")
        FakeGuest.install(activity, mapOf(SessionActivity.SESSION_PROGRAM to "exec sleep 30"))
        // Recreating the activity lets it start again with the pack and fake guest now on disk.
        rule.activityRule.scenario.recreate()
        flipGogAchievements()
        var session = playWitcher()
        waitFor { rule.onAllNodesWithText("First blood").fetchSemanticsNodes().isNotEmpty() }
        // The credentials handed to the helper are the signed-in account's user id and access
        // token.
        val sent = JSONObject(File(activity.filesDir, "gog-achievements/data.credentials").readText())
        assertEquals("u9" to "AT", sent.getString("user_id") to sent.getString("access_token"))
        session.pause().stop().destroy()
        // Ending the session stops the helper, and the test waits for both before switching off.
        waitFor { !SessionState.running && GogComet.status == "stopped" }

        // The second flip turns the switch off, so the next session runs no helper and shows no
        // notification.
        flipGogAchievements()
        session = playWitcher()
        waitFor { GogComet.status == "off" }
        assertTrue(rule.onAllNodesWithTag("achievement-notification").fetchSemanticsNodes().isEmpty())
        session.pause().stop().destroy()
        waitFor { !SessionState.running }
    }

    private fun openWitcher() {
        StoresState.notifyLibraryChanged(activity)
        waitFor { StoresState.installedGame(Store.GOG, "1") != null }
        rule.onNodeWithTag("rail-library").performClick()
        waitFor { rule.onAllNodesWithTag("card:app:gog:1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("card:app:gog:1").performClick()
    }

    @Test
    fun anInstalledGamesPageChecksForItsUpdateAndOffersIt() {
        signedIn()
        installed()
        builds()
        openWitcher()
        waitFor { rule.onAllNodesWithTag("gog-update").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(activity.getString(R.string.gog_update, "2.0")).assertExists()
        rule.onNodeWithTag("gog-maintenance").assertExists()
    }

    @Test
    fun anInstalledGameIsUninstalledFromItsPage() {
        val folder = installed()
        openWitcher()
        rule.onNodeWithText(activity.getString(R.string.game_tab_install)).performScrollTo().performClick()
        rule.onNodeWithTag("game-remove").performScrollTo().performClick()
        rule.onAllNodesWithText(activity.getString(R.string.store_remove)).onLast().performClick()
        // Both must clear: the game leaves the installed list and its gog:1 entry leaves
        // uninstalling.
        waitFor { StoresState.installedGame(Store.GOG, "1") == null && !StoresState.uninstalling.containsKey("gog:1") }
        assertFalse(folder.exists())
    }

    /**
     * Far-future expiry means the stored token AT is used without renewal.
     */
    private fun signedIn() = StoreAccounts.write(activity, Store.GOG, JSONObject().put("access_token", "AT").put("refresh_token", "RT")
        .put("user_id", "u9").put("username", "Gamer").put("expires_at", Long.MAX_VALUE / 2))

    /** Witcher (GOG 1) installed from depot build 100 by an earlier run. */
    private fun installed(): File {
        val folder = File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.GOG), "Witcher")
        StoreGameSidecar(Store.GOG, "1", "Witcher", exe = "bin/witcher.exe", installVersion = "100").write(folder)
        File(folder, ".taldevik-gog/installed.json").apply { parentFile!!.mkdirs() }.writeText(
            GogInstallRecord("1", "depot", 2, "100", "1.0").json().toString())
        return folder
    }

    /**
     * A single build 200, version 2.0, with a null branch, which the update check treats as
     * following build 100.
     */
    private fun builds() = net.answer("https://content-system.gog.com/products/1/os/windows/builds?generation=2",
        """{"items":[{"build_id":"200","version_name":"2.0","branch":null,"generation":2,"link":"https://content-system.gog.com/content-system/v2/meta/aa/bb/build"}]}""")

    /**
     * zlib-deflates text for manifest bodies; use finishes the deflater before the bytes are read.
     */
    private fun zlib(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        DeflaterOutputStream(out).use { it.write(text.toByteArray()) }
    }.toByteArray()
}
