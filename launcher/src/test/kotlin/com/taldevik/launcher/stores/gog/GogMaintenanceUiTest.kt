/*
 * Drives GogMaintenanceActions for an installed Witcher copy under Robolectric, with every GOG
 * host answered by a local HTTPS server that acts as the default proxy. setUp signs an account in,
 * writes the game's sidecar and installed.json for build 100, and serves the builds list and the
 * zlib-compressed build and depot manifests. Each test then calls show, clicks a menu entry and
 * polls with waitForTag until the maintenance screen is composed. cleanUp drops the account, the
 * install root and the download source settings, so no test sees another's files.
 */
package com.taldevik.launcher.stores.gog

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taldevik.launcher.ComposeHost
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.ui.GogMaintenanceActions
import com.taldevik.launcher.ui.TaldeVikTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A GOG game's maintenance menu: the operations it proposes, with their sizes, before anything is queued. */
@RunWith(RobolectricTestRunner::class)
class GogMaintenanceUiTest {
    /**
     * Order 0 puts the local HTTPS answers and proxy in place before the Compose host and the
     * activity rules start.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("auth.gog.com", "content-system.gog.com", "api.gog.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val host = ComposeHost()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val activity get() = compose.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private val folder get() = File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.GOG), "Witcher")
    /**
     * Its build and version must agree with the sidecar's installVersion "100" and the builds list
     * below; the resume test copies it into the target record.
     */
    private val installed = GogInstallRecord("1", "depot", 2, "100", "1.0")

    @Before
    fun setUp() {
        DownloadSource.init(activity)
        // Routes downloads through net.proxy, so the real GOG URLs reach the local server.
        DownloadSource.setProxy(activity, net.proxy)
        // An expires_at of half of Long.MAX_VALUE lies far in the future, so the token counts as
        // valid and no token request is expected.
        StoreAccounts.write(activity, Store.GOG, JSONObject().put("access_token", "AT").put("refresh_token", "RT")
            .put("user_id", "u9").put("username", "Gamer").put("expires_at", Long.MAX_VALUE / 2))
        // Witcher (GOG 1) installed from depot build 100; build 200 (2.0) is out, its one file 2 KB, 1 KB to download.
        StoreGameSidecar(Store.GOG, "1", "Witcher", exe = "bin/witcher.exe", installVersion = "100").write(folder)
        // The .taldevik-gog directory is created first because writeText does not create missing
        // parents.
        File(folder, ".taldevik-gog/installed.json").apply { parentFile!!.mkdirs() }.writeText(installed.json().toString())
        net.answer("https://content-system.gog.com/products/1/os/windows/builds?generation=2", """{"items":[
            {"build_id":"200","version_name":"2.0","branch":"","link":"https://content-system.gog.com/content-system/v2/meta/b2/00/b200"},
            {"build_id":"100","version_name":"1.0","branch":"","link":"https://content-system.gog.com/content-system/v2/meta/b1/00/b100"}]}""")
        // The manifest URL path repeats the first two and next two characters of the id, so b200
        // is served at meta/b2/00/b200; both builds name the same depot manifest.
        for (build in listOf("b200", "b100")) {
            zlib("https://content-system.gog.com/content-system/v2/meta/${build.take(2)}/${build.substring(2, 4)}/$build",
                """{"clientId":"cid","clientSecret":"csec","depots":[{"productId":"1","manifest":"d1e2f3","languages":["*"]}]}""")
        }
        // One file of a single chunk, 2048 bytes unpacked and 1024 compressed, is what the screen
        // shows as 2.0 KB and 1.0 KB; the directory entry carries no size.
        zlib("https://content-system.gog.com/content-system/v2/meta/d1/e2/d1e2f3", """{"depot":{"items":[
            {"type":"DepotFile","path":"bin/witcher.exe","chunks":[{"md5":"m1","size":2048,"compressedMd5":"c1","compressedSize":1024}]},
            {"type":"DepotDirectory","path":"saves"}]}}""")
    }

    @After
    fun cleanUp() {
        StoreAccounts.clear(activity, Store.GOG)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    /**
     * Serves the text deflated in zlib form; use closes the DeflaterOutputStream, which finishes
     * the stream before its bytes are taken.
     */
    private fun zlib(url: String, text: String) = net.answer(url, MockResponse().setBody(Buffer().write(
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray(),
    )))

    private fun show() {
        // Reads the sidecar back from disk, as the launcher would; the !! fails the test if setUp
        // did not write it.
        val game = InstalledStoreGame(StoreGameSidecar.read(folder)!!, folder)
        compose.setContent { TaldeVikTheme { Column { GogMaintenanceActions(game) } } }
    }

    private fun waitForTag(tag: String) {
        // Polls for up to 20 seconds, idling the main looper each turn so results posted there are
        // applied; on timeout the message lists the requests the server saw.
        val end = System.nanoTime() + 20_000_000_000
        while (compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()) {
            check(System.nanoTime() < end) { "no $tag; asked for ${net.requests} " }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun anAvailableUpdateIsProposedWithItsSizes() {
        show()
        // The update entry appears once the builds check has found build 200 after the installed
        // 100.
        waitForTag("gog-update")
        compose.onNodeWithText(text(R.string.gog_update, "2.0")).performClick()
        waitForTag("gogMaintenance")
        compose.onNodeWithText("1.0 KB").assertExists()
        compose.onNodeWithText("2.0 KB").assertExists()
        // The chunked update is proposed, so the full-files label is absent.
        compose.onNodeWithText(text(R.string.gog_full_files)).assertDoesNotExist()
    }

    @Test
    fun anOfflinePatchIsPickedFromTheListAndProposed() {
        // The patch file's 3072 bytes are what the proposal shows as 3.0 KB.
        net.answer("https://api.gog.com/products/1?expand=downloads", """{"downloads":{"installers":[],"patches":[
            {"id":"p1","name":"Witcher Patch 1.1","os":"windows","version":"1.1","language":"en","files":[
              {"id":"f1","size":3072,"downlink":"https://api.gog.com/products/1/downlink/patch/p1","filename":"patch_1.1.exe","md5":"x"}]}]}}""")
        net.answer("https://api.gog.com/products/1/downlink/patch/p1", """{"downlink":"https://api.gog.com/files/patch_1.1.exe"}""")
        show()
        compose.onNodeWithTag("gog-maintenance").performClick()
        compose.onNodeWithTag("gog-patches").performClick()
        waitForTag("gogPatches")
        compose.onNodeWithText("Witcher Patch 1.1").performClick()
        waitForTag("gogMaintenance")
        // The open-patch label appears twice, once as the screen's title and once as its button.
        compose.onAllNodesWithText(text(R.string.gog_open_patch)).fetchSemanticsNodes().size.let { check(it == 2) { "title and button" } }
        compose.onNodeWithText("3.0 KB").assertExists()
        compose.onNodeWithText(text(R.string.gog_patch_installer_note)).assertExists()
    }

    @Test
    fun anUnfinishedUpdateIsResumedTowardsTheBuildItStarted() {
        val target = installed.copy(build = "200", version = "2.0")
        // An UPDATE left in its download phase, recorded with the build before and the build 200
        // it was heading for.
        File(folder, ".taldevik-gog/operation.json").writeText(JSONObject().put("schema", 1).put("folder", folder.canonicalPath)
            .put("operation", "UPDATE").put("before", installed.json()).put("target", target.json()).put("phase", "download").toString())
        show()
        // With an operation unfinished, the plain update action is not offered; resume is.
        compose.onNodeWithText(text(R.string.common_update)).assertDoesNotExist()
        compose.onNodeWithTag("gog-resume").performClick()
        waitForTag("gogMaintenance")
        // Resuming aims at the recorded target version 2.0 and its 1.0 KB download rather than
        // asking the builds list again.
        compose.onNodeWithText("2.0").assertExists()
        compose.onNodeWithText("1.0 KB").assertExists()
    }
}
