/*
 * Robolectric tests of the Battle.net store through the real front end, with the client installer,
 * shop pages and art served by the LocalHttps proxy. setUp keeps Battle.net as the only backend
 * and clears StoresState's shared maps; the tests then stage the guest side by creating the
 * runtime root, by writing the client's launcher and config files inside BattleNet.prefix, and by
 * installing shell scripts with FakeGuest to act as guest programs. They cover launching an
 * installed game as a SessionActivity, noticing a sign-in kept in the client's own config,
 * fetching the client installer only once the runtime exists, and a headless install driven by the
 * script's output lines. cleanUp stops downloads before clearing the queue, then deletes accounts,
 * installs, runtime and cached art.
 */
package com.taldevik.launcher.stores.battlenet

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Battle.net's jobs, reached from the stores section of FrontEndActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class BattleNetStoreTest {
    /**
     * Order 0 makes the proxy the outer rule, so it is up before the activity at order 1 launches.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("downloader.battle.net", "us.shop.battle.net", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * Passes format arguments through to getString for strings with placeholders.
     */
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * performScrollTo throws for nodes outside a scrollable container, so its failure is ignored
     * and the first match is clicked anyway.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Each poll idles Robolectric's main looper so posted UI and state work runs; the limit is
     * 20_000 ms.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /**
     * The client installer's row, found by its fixed key; null until the installer has been
     * queued.
     */
    private fun client() = StoresState.latestDownloads.firstOrNull { it.key == BattleNetClient.DOWNLOAD_KEY }

    @Before
    fun setUp() {
        DownloadSource.setProxy(activity, net.proxy)
        // The launcher registered Battle.net as it started; the tests keep it alone in the section, whose tabs fit this small screen.
        assertSame(BattleNetBackend, StoresState.backend(Store.BATTLENET))
        (StoresState::class.java.getDeclaredField("backends").apply { isAccessible = true }.get(StoresState) as MutableMap<Store, Any>)
            .keys.retainAll(setOf(Store.BATTLENET))
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status).forEach { it.clear() }
    }

    @After
    fun cleanUp() {
        // Rows are cancelled and awaited first because clearing drops only finished rows.
        StoresState.latestDownloads.forEach { DownloadQueue.cancel(activity, it.key) }
        waitFor { StoresState.latestDownloads.none { it.isActive } }
        DownloadQueue.clear(activity)
        StoreAccounts.clear(activity, Store.BATTLENET)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        LinuxRuntime.rootDir(activity).deleteRecursively()
        // The store's cached art sits in its own folder under filesDir.
        File(activity.filesDir, "battlenet-art").deleteRecursively()
        DownloadSource.reset(activity)
    }

    private fun openBattleNet() {
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-battlenet").performClick()
    }

    @Test
    fun anInstalledGamePlaysThroughBattleNetInTheRuntime() {
        // Heroes of the Storm was installed by an earlier run, and the runtime is there as the launcher comes back.
        StoreGameSidecar(Store.BATTLENET, "heroes", "Heroes of the Storm")
            .write(File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.BATTLENET), "Heroes of the Storm"))
        // Creates the runtime root, so the launcher finds a runtime when it comes back.
        LinuxRuntime.rootDir(activity).mkdirs()
        // Recreating the activity makes the launcher start over, so the sidecar written above is
        // found as on a restart.
        rule.activityRule.scenario.recreate()
        openBattleNet()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { shows("Heroes of the Storm") }
        // The game list can reach past this small screen, so the card is scrolled to before it is
        // clicked.
        rule.onNodeWithTag("store-game-battlenet:heroes").performScrollTo().performClick()
        tap(text(R.string.stores_play))
        // peek leaves the intent in place, so nextStartedActivity below still returns it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val session = shadowOf(activity).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, session.component!!.className)
        // The game runs through the Battle.net program in the session's run mode, not as its own
        // exe.
        assertEquals("run" to BattleNet.PROGRAM, session.getStringExtra(SessionActivity.EXTRA_MODE) to session.getStringExtra(SessionActivity.EXTRA_PROGRAM))
        // The store id heroes reaches the client as the launch code Hero.
        assertEquals(listOf("launch", "Hero"), session.getStringArrayListExtra(SessionActivity.EXTRA_ARGS))
    }

    @Test
    fun theSignInBattleNetKeepsShowsOnceItsRefreshReadIt() {
        // Writes the client's launcher into the prefix, so the client counts as present and
        // signing in needs no client download.
        File(BattleNet.prefix(activity), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net Launcher.exe").apply { parentFile!!.mkdirs() }.writeText("MZ")
        openBattleNet()
        waitFor { shows(text(R.string.stores_sign_in)) }
        // Signed in in Battle.net's own window: its config keeps the account and signs in at start.
        File(BattleNet.prefix(activity), "pfx/drive_c/users/steamuser/AppData/Roaming/Battle.net/Battle.net.config")
            .apply { parentFile!!.mkdirs() }.writeText("""{"Client":{"AutoLogin":"true","SavedAccountNames":"gamer@example.com"}}""")
        // Leaving the tab and coming back makes it refresh, and the refresh reads the config
        // written above.
        rule.onNodeWithTag("stores-tab-downloads").performClick()
        rule.onNodeWithTag("stores-tab-battlenet").performClick()
        // Both checks must hold, so the wait ends only once the button has swapped.
        waitFor { shows(text(R.string.stores_sign_out)) && !shows(text(R.string.stores_sign_in)) }
    }

    @Test
    fun signingInWithoutTheClientDownloadsItsInstallerOnceTheRuntimeIsThere() {
        // The body starts with MZ and is two bytes longer than MIN_SETUP, so the installer it
        // saves passes setupReady at the end.
        net.answer(BattleNetClient.INSTALLER_URL, MockResponse().setBody(Buffer().write("MZ".toByteArray() + ByteArray(BattleNetClient.MIN_SETUP.toInt()))))
        openBattleNet()
        tap(text(R.string.stores_sign_in))
        // No runtime root exists yet, so the client download fails instead of installing.
        waitFor { client()?.state == DownloadState.FAILED }
        // The failure message is the shared no-runtime string that the Epic client also uses.
        assertEquals(text(R.string.epic_client_no_runtime), client()!!.error)

        // Once the runtime root is in place, the same tap downloads and installs the client.
        LinuxRuntime.rootDir(activity).mkdirs()
        openBattleNet()
        tap(text(R.string.stores_sign_in))
        waitFor { client()?.state == DownloadState.INSTALLED }
        // The installer is checked at the path setup gives for it.
        assertTrue(BattleNetClient.setupReady(BattleNetClient.setup(activity)))
    }

    @Test
    fun theStorefrontShowsOfficialArtAndAGameInstallsHeadlessThroughTheClientsUpdater() {
        // The product page's og:image meta tag gives the game's art URL.
        net.answer("https://us.shop.battle.net/en-us/product/heroes-of-the-storm",
            """<html><meta property="og:image" content="https://us.shop.battle.net/art/hots.jpg"></html>""")
        net.answer("https://us.shop.battle.net/art/hots.jpg", "JPEG")
        // As on a device, the games' volume is the shared storage the guest is given.
        ShadowEnvironment.setExternalStorageDirectory(generateSequence(StoreInstallRoot.internalRoot(activity)) { it.parentFile }.first { it.name == "external-files" }.toPath())
        // The client is present, so the install goes to its updater rather than first fetching the
        // client.
        File(BattleNet.prefix(activity), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net Launcher.exe").apply { parentFile!!.mkdirs() }.writeText("MZ")
        // The script exits with an error unless called as install with code hero; otherwise it
        // prints one progress line, creates the game folder under GUEST_ROOT from its third
        // argument, leaves a marker named after the code beside itself and prints the done line.
        // ${'$'} keeps $GUEST_ROOT for the shell, while $1, $2, $* and $0 pass through because no
        // Kotlin template starts with a digit or symbol.
        FakeGuest.install(activity, mapOf("/usr/local/bin/taldevik-battlenet" to """
            [ "$1" = install ] && [ "$2" = hero ] || { echo "BNET_ERROR agent bad request $*"; exit 1; }
            echo "BNET_PROGRESS 2 1 5 10"
            mkdir -p "${'$'}GUEST_ROOT$3" 2>/dev/null; echo game > "$(dirname "$0")/installed-$2"
            echo "BNET_DONE ok"
        """.trimIndent()))
        openBattleNet()
        // Waits until the recommended heroes card has an image.
        waitFor { StoresState.shelves[Store.BATTLENET]?.recommended?.firstOrNull { it.id == "heroes" }?.imageUrl != null }
        val heroes = StoresState.shelves[Store.BATTLENET]!!.recommended.first { it.id == "heroes" }
        // The image URL points at a local copy whose contents are the bytes the proxy served.
        assertEquals("JPEG", File(Uri.parse(heroes.imageUrl).path!!).readText())

        rule.onNodeWithTag("store-game-battlenet:heroes").performScrollTo().performClick()
        tap(text(R.string.stores_install))
        waitFor { StoresState.installedGame(Store.BATTLENET, "heroes") != null }
        // The marker exists only if the script got hero as its second argument and ran to its last
        // step; it sits in usr/local/bin under the runtime root because the script lives there.
        assertTrue(File(LinuxRuntime.rootDir(activity), "usr/local/bin/installed-hero").isFile)
    }
}
