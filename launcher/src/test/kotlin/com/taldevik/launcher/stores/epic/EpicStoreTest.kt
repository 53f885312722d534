/*
 * Checks the Epic Games Store backend from end to end under Robolectric. Each test primes
 * LocalHttps with canned answers for Epic's hosts, drives the backend, the login activity or a
 * helper such as EpicSaveSync, then waits on StoresState or on files and checks what was stored or
 * sent. The net rule is ordered before the activity rule, so its proxy is up before
 * FrontEndActivity starts and registers the backends. setUp points DownloadSource at that proxy
 * and clears the shared StoresState maps. cleanUp drops the account, the install root, the runtime
 * directory and the proxy setting, so no test sees another's files or sign-in.
 */
package com.taldevik.launcher.stores.epic

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.NoSteamLaunch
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
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Epic Games Store's jobs, reached through the backend the launcher registers when it starts. */
@RunWith(RobolectricTestRunner::class)
class EpicStoreTest {
    /**
     * Order 0 makes this the outer rule, so its server starts before the activity rule and stops
     * after it.
     */
    @get:Rule(order = 0)
    val net = LocalHttps(
        "www.epicgames.com", "account-public-service-prod.ol.epicgames.com", "library-service.live.use1a.on.epicgames.com",
        "catalog-public-service-prod06.ol.epicgames.com", "launcher-public-service-prod06.ol.epicgames.com",
        "epicgames-download1.akamaized.net", "store.epicgames.com", "datastorage-public-service-liveegs.live.use1a.on.epicgames.com",
        "repo.steampowered.com",
        asDefaultProxy = true,
    )

    /**
     * Order 1 nests the activity inside the net rule, so FrontEndActivity starts with the local
     * hosts already in place.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * The `!!` fails a test at once if the Epic backend was not registered when the launcher
     * started.
     */
    private val epic get() = StoresState.backend(Store.EPIC)!!
    /**
     * Shares net's polling, so every wait in this class behaves the same way.
     */
    private fun waitFor(check: () -> Boolean) = net.waitFor(check)

    @Before
    fun setUp() {
        // This has to run before any request, so that downloads the backend starts go through
        // net's proxy; cleanUp resets it.
        DownloadSource.setProxy(activity, net.proxy)
        // What earlier tests loaded stays in the stores' state.
        listOf(StoresState.library, StoresState.shelves, StoresState.problems, StoresState.status).forEach { it.clear() }
    }

    @After
    fun cleanUp() {
        // Clearing the account comes first and the deletes are recursive, so the next test starts
        // signed out, with no installed game and no Linux runtime.
        StoreAccounts.clear(activity, Store.EPIC)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        LinuxRuntime.rootDir(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    /**
     * TOKEN's expiry is far off, so getValidAccessToken gives "AT" as it stands; the `!!` fails
     * the test if TokenResult.from rejects the JSON.
     */
    private fun signedIn() = EpicCredentialStore.save(activity, EpicCredentialStore.TokenResult.from(JSONObject(TOKEN))!!, false)

    /**
     * Builds the bulk-items URL the backend should ask for: each id becomes "id=x&" in the given
     * order, followed by the fixed flags and the default locale, e.g. catalog("c1","c2") on en-US
     * ends
     * "id=c1&id=c2&includeDLCDetails=true&includeMainGameDetails=true&country=US&locale=en-US".
     */
    private fun catalog(vararg ids: String) = "https://catalog-public-service-prod06.ol.epicgames.com/catalog/api/shared/namespace/ns1/bulk/items?" +
        ids.joinToString("") { "id=$it&" } + "includeDLCDetails=true&includeMainGameDetails=true&country=${Locale.getDefault().country}&locale=${Locale.getDefault().toLanguageTag()}"

    @Test
    fun signingInOnEpicsPageSavesTheAccount() {
        // The token endpoint is answered up front, because the code exchange posts to it only once
        // the page has finished.
        net.answer("https://account-public-service-prod.ol.epicgames.com/account/api/oauth/token", TOKEN)
        epic.signIn(activity)
        // Robolectric does not launch started activities, so the test takes the intent signIn
        // fired and builds StoreLoginActivity itself.
        val login = Robolectric.buildActivity(StoreLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The login's WebView is the first child of the content view.
        val web = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The page signs the user in and lands on Epic's redirect page, which holds the code.
        val landing = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("redirectUrl")!!
        net.answer(landing, """{"authorizationCode":"C1"}""")
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself, which is
        // what makes the client read the code.
        shadowOf(web).webViewClient.onPageFinished(web, landing)
        waitFor { login.isFinishing }
        assertEquals("Player", StoreAccounts.signedInAs(activity, Store.EPIC))
        assertEquals("AT", EpicCredentialStore.getValidAccessToken(activity))
        // The first request to the token path is the exchange; its form body must carry the
        // authorization_code grant and the code C1 from the redirect page.
        val exchange = net.received.first { it.path == "/account/api/oauth/token" }.body.readUtf8()
        assertTrue(exchange, "grant_type=authorization_code" in exchange && "code=C1" in exchange)
    }

    @Test
    fun theLaunchersOwnSignInIsHandedBackToItsLoopbackListener() {
        // A MockWebServer on a free local port plays the launcher's loopback listener; the finally
        // block always shuts it down.
        val listener = MockWebServer().apply { start() }
        try {
            val callback = "http://localhost:${listener.port}/callback"
            val authorize = "https://www.epicgames.com/id/authorize?client_id=x&redirect_uri=${Uri.encode(callback)}"
            assertTrue(EpicClient.signIn(activity, authorize, auto = false))
            // Here the intent is taken from the application's shadow rather than the activity's,
            // which is where this sign-in path starts its login.
            val login = Robolectric.buildActivity(StoreLoginActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup().get()
            val web = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            assertEquals(authorize, shadowOf(web).lastLoadedUrl)
            // True means the client intercepted the callback instead of loading it, and it
            // forwards the path and query to the listener.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("$callback?code=L1")))
            waitFor { login.isFinishing }
            // takeRequest blocks until the forwarded callback arrives, so this also proves the
            // hand-off happened.
            assertEquals("/callback?code=L1", listener.takeRequest().path)
            // Only a loopback listener is handed anything.
            assertFalse(EpicClient.signIn(activity, "https://www.epicgames.com/id/authorize?redirect_uri=${Uri.encode("http://example.com/cb")}", auto = false))
        } finally {
            listener.shutdown()
        }
    }

    /**
     * A minimal main-frame GET redirect with no headers, just enough for shouldOverrideUrlLoading
     * to read the URL.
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
    fun anExpiredSignInAsksToSignInAgain() {
        // An expires_at in the past makes the saved token stale before the sync starts.
        EpicCredentialStore.save(activity, EpicCredentialStore.TokenResult.from(JSONObject(TOKEN).put("expires_at", "2020-01-01T00:00:00.000Z"))!!, false)
        epic.syncLibrary(activity, true)
        waitFor { StoresState.problems[Store.EPIC] != null }
        assertEquals(activity.getString(R.string.stores_sync_sign_in), StoresState.problems[Store.EPIC])
        // net.requests holds scheme-less host-and-path strings, so this proves the sync stopped
        // before it ever reached the library service.
        assertTrue(net.requests.none { it.startsWith("library-service") })
    }

    @Test
    fun theLibraryListsTheOwnedGamesWithoutAddOnsOrEngineContent() {
        signedIn()
        val library = "https://library-service.live.use1a.on.epicgames.com/library/api/public/items?includeMetadata=true"
        // Page one holds a game in ns1 and a record in the "ue" namespace, and its nextCursor p2
        // asks for another page.
        net.answer(library, """{"records":[{"namespace":"ns1","catalogItemId":"c1","appName":"Fortress"},
            {"namespace":"ue","catalogItemId":"u1","appName":"Rocks"}],"responseMetadata":{"nextCursor":"p2"}}""")
        // The cursor is appended to the first URL, and the empty responseMetadata ends the paging.
        net.answer("$library&cursor=p2", """{"records":[{"namespace":"ns1","catalogItemId":"c2","appName":"FortressDlc"}],"responseMetadata":{}}""")
        // The catalog is asked only for c1 and c2, so the "ue" record was dropped before the
        // lookup; c2 names c1 as its mainGameItem, which marks it as an add-on and leaves one
        // game.
        net.answer(catalog("c1", "c2"), """{"c1":{"title":"Fortress","developer":"Dev","keyImages":[{"type":"DieselGameBoxTall","url":"https://img/tall.jpg"}]},
            "c2":{"title":"Fortress DLC","mainGameItem":{"id":"c1"}}}""")
        epic.syncLibrary(activity, true)
        waitFor { StoresState.library[Store.EPIC] != null }
        val game = StoresState.library[Store.EPIC]!!.single()
        // The game's id is the record's appName, and its tall image is the DieselGameBoxTall key
        // image.
        assertEquals("Fortress" to "https://img/tall.jpg", game.id to game.tallImageUrl)
        assertEquals(mapOf("namespace" to "ns1", "catalogItemId" to "c1"), game.extra)
        assertTrue(game.owned)
        assertEquals("Bearer AT", net.received.first { it.path!!.startsWith("/library") }.getHeader("Authorization"))
        // The synced list is also written to the library cache.
        assertEquals(listOf(game), EpicLibrary.cached(activity))
    }

    @Test
    fun theShelvesComeFromTheStoreAndStayCached() {
        // The same offer is placed on both the new and the deals shelves.
        val game = """{"title":"Sky","id":"o1","namespace":"ns9","productSlug":"sky","developerDisplayName":"Dev",
            "keyImages":[{"type":"OfferImageWide","url":"https://img/wide.jpg"}],"tags":[{"name":"Action"}],"items":[{"id":"i1"}],
            "price":{"totalPrice":{"discountPrice":500,"originalPrice":1000,"fmtPrice":{"originalPrice":"10 €","discountPrice":"5 €"}}}}"""
        net.answer("https://store.epicgames.com/graphql", """{"data":{"Catalog":{"new":{"elements":[$game]},"deals":{"elements":[$game]},
            "free":{"elements":[]},"trending":{"elements":[]}}}}""")
        epic.loadShelves(activity, false)
        waitFor { StoresState.shelves[Store.EPIC] != null }
        val shelves = StoresState.shelves[Store.EPIC]!!
        val sky = shelves.deals.single()
        // The percentage comes from the two raw prices: (1000 - 500) / 1000 = 50%; the displayed
        // prices are the fmtPrice strings.
        assertEquals(listOf("Sky", "5 €", "10 €", "50"), listOf(sky.title, sky.finalPrice, sky.originalPrice, "${sky.discountPercent}"))
        // The store page URL is built from productSlug.
        assertEquals("https://store.epicgames.com/p/sky", sky.storeUrl)
        // The wide image appears once, although the offer sits on two shelves.
        assertEquals(listOf("https://img/wide.jpg"), shelves.art)
        // A second load without forcing must send no request; waitForIdle lets any queued work run
        // before the counts are compared.
        val asked = net.requests.size
        epic.loadShelves(activity, false)
        rule.waitForIdle()
        assertEquals(asked, net.requests.size)
    }

    /** Serves build [version] of Fortress: [files] (path to content) behind one manifest, "fr" data tagged. */
    private fun build(version: String, files: Map<String, String>) {
        val cdn = "https://epicgames-download1.akamaized.net/Builds/Org/o1/$version"
        net.answer("https://launcher-public-service-prod06.ol.epicgames.com/launcher/api/public/assets/v2/platform/Windows/namespace/ns1/catalogItem/c1/app/Fortress/label/Live",
            """{"elements":[{"appName":"Fortress","buildVersion":"$version","manifests":[{"uri":"$cdn/m.manifest","queryParams":[{"name":"f","value":"k"}]}]}]}""")
        val list = JSONArray(files.map { (path, text) ->
            JSONObject().put("Filename", path).put("FileSize", text.length).put("InstallTags", JSONArray(if (path.startsWith("fr/")) listOf("fr") else emptyList()))
        })
        net.answer("$cdn/m.manifest?f=k", JSONObject().put("BuildVersionString", version).put("LaunchExeString", "Bin/Fortress.exe")
            .put("FileManifestList", list).toString())
        files.forEach { (path, text) -> net.answer("$cdn/$path?f=k", text) }
    }

    @Test
    fun aGameInstallsUpdatesAndUninstallsThroughTheQueue() {
        signedIn()
        // The catalog's AdditionalCommandLine attribute is expected to end up among the installed
        // game's launch arguments.
        net.answer(catalog("c1"), """{"c1":{"customAttributes":{"AdditionalCommandLine":{"value":"-nosplash"}}}}""")
        build("1.0", mapOf("Bin/Fortress.exe" to "MZ-1", "Data/base.pak" to "base", "fr/voice.pak" to "fr"))
        val item = CatalogItem(Store.EPIC, "Fortress", "Fortress", owned = true, extra = mapOf("namespace" to "ns1", "catalogItemId" to "c1"))
        // Goes through the download queue under the key "epic:Fortress", the store's id plus the
        // appName.
        StoresState.requestInstall(activity, item)
        waitFor { StoresState.latestDownloads.any { it.key == "epic:Fortress" && it.state == DownloadState.INSTALLED } }
        val folder = StoreInstallRoot.folderFor(activity, Store.EPIC, "Fortress", "Fortress", StoreInstallRoot.internalRoot(activity))
        val installed = StoreGameSidecar.read(folder)!!
        assertEquals("Bin/Fortress.exe" to "1.0", installed.exe to installed.installVersion)
        assertTrue(installed.args.toString(), "-epicapp=Fortress" in installed.args && "-nosplash" in installed.args)
        assertEquals("base", File(folder, "Data/base.pak").readText())
        // The file tagged "fr" is left out, while the untagged files are installed.
        assertFalse(File(folder, "fr/voice.pak").exists())

        // Build 1.1 changes the exe and drops the tagged file; the same install request then acts
        // as the update.
        build("1.1", mapOf("Bin/Fortress.exe" to "MZ-2", "Data/base.pak" to "base"))
        StoresState.requestInstall(activity, item)
        waitFor { StoreGameSidecar.read(folder)?.installVersion == "1.1" }
        assertEquals("MZ-2", File(folder, "Bin/Fortress.exe").readText())

        // uninstall takes the installed game from StoresState, so the test first waits until
        // StoresState has picked up the 1.1 sidecar.
        waitFor { StoresState.installedGame(Store.EPIC, "Fortress")?.sidecar?.installVersion == "1.1" }
        epic.uninstall(activity, StoresState.installedGame(Store.EPIC, "Fortress")!!)
        // The uninstalling entry clears only when the removal has finished, so waiting on both
        // conditions avoids a race with the folder check.
        waitFor { StoresState.installedGame(Store.EPIC, "Fortress") == null && !StoresState.uninstalling.containsKey("epic:Fortress") }
        assertFalse(folder.exists())
    }

    @Test
    fun aCancelWhileTheBuildDownloadsLeavesNoFolderBehind() {
        signedIn()
        build("1.0", mapOf("Bin/Fortress.exe" to "MZ-1"))
        // The manifest comes late: the cancel lands while the install still reads it.
        val manifest = "epicgames-download1.akamaized.net/Builds/Org/o1/1.0/m.manifest?f=k"
        // Replaces the manifest answer with one whose headers arrive a second late.
        net.answer("https://$manifest", MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody(JSONObject().put("BuildVersionString", "1.0")
            .put("FileManifestList", JSONArray().put(JSONObject().put("Filename", "Bin/Fortress.exe").put("FileSize", 4))).toString()))
        StoresState.requestInstall(activity, CatalogItem(Store.EPIC, "Fortress", "Fortress", owned = true, extra = mapOf("namespace" to "ns1", "catalogItemId" to "c1")))
        // Waiting for the manifest request makes the cancel land while the install is still
        // reading it.
        waitFor { manifest in net.requests }
        DownloadQueue.cancel(activity, "epic:Fortress")
        waitFor { StoresState.latestDownloads.any { it.key == "epic:Fortress" && it.state == DownloadState.CANCELLED } }
        assertFalse(StoreInstallRoot.folderFor(activity, Store.EPIC, "Fortress", "Fortress", StoreInstallRoot.internalRoot(activity)).exists())
        // Removes the cancelled entry, so it does not linger in the queue for later tests.
        DownloadQueue.clear(activity, "epic:Fortress")
    }

    @Test
    fun theLauncherClientIsUpdatedWhenANewerOneIsOut() {
        // A client installed earlier: launcher 1.0.0 on runtime 4.0.7.
        val state = EpicClient.stateDir(activity)
        // current.json together with the ready markers makes it look as though launcher 1.0.0 on
        // runtime 4.0.7 is already installed.
        File(state, "current.json").apply { parentFile!!.mkdirs() }.writeText("""{"app":"1.0.0","runtime":"4.0.7"}""")
        File(state, "app/1.0.0/.taldevik-ready").apply { parentFile!!.mkdirs() }.writeText("")
        File(state, "runtime/4.0.7/.taldevik-ready").apply { parentFile!!.mkdirs() }.writeText("")
        // The fake program fails with exit 2 on anything but install. It takes the version from
        // $3, the runtime from $5 and the downloaded file's path from $7, copies that file into
        // app/<version>, marks it ready, rewrites current.json and prints installed true. `${'$'}`
        // keeps the shell's $ out of Kotlin templating.
        FakeGuest.install(activity, mapOf(EpicClient.PROGRAM to """
            [ "$1" = install ] || exit 2
            state="${'$'}GUEST_ROOT/root/.local/share/taldevik-epic"
            mkdir -p "${'$'}state/app/$3" && cp "${'$'}GUEST_ROOT$7" "${'$'}state/app/$3/launcher.AppImage" && touch "${'$'}state/app/$3/.taldevik-ready"
            echo '{"app":"'$3'","runtime":"'$5'"}' > "${'$'}state/current.json"
            echo '{"installed":true}'
        """.trimIndent()))
        val appImage = "https://epicgames-download1.akamaized.net/Builds/EGLv2/1.2.3/Linux/EpicGamesLauncher-x86_64.AppImage"
        // The launcher URL redirects with a 302 to a versioned AppImage, and the client takes its
        // version from that path, which ends up as 1.2.3.
        net.answer(EpicClientSources.LAUNCHER_URL, MockResponse().setResponseCode(302).setHeader("Location", appImage))
        // The published runtime is the same 4.0.7 that is already installed; only the launcher is
        // newer.
        net.answer("${EpicClientSources.RUNTIME_BASE}latest-public-stable/VERSION.txt", "4.0.7\n")
        net.answer("${EpicClientSources.RUNTIME_BASE}4.0.7/SHA256SUMS", "${"0".repeat(64)}  ${EpicClientSources.RUNTIME_FILE}\n")
        val elf = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1, 0, 'A'.code.toByte(), 'I'.code.toByte(), 2) + ByteArray(53)
        net.answer(appImage, MockResponse().setBody(Buffer().write(elf)))

        // A sync that is not forced still runs the client check.
        epic.syncLibrary(activity, false)
        // The downloads go once the guest has installed them: wait for that too.
        waitFor { EpicClient.status.version == "1.2.3" && !File(EpicClient.downloadsDir(activity), "1.2.3-EpicGamesLauncher-x86_64.AppImage").exists() }
        assertTrue(EpicClient.status.installed)
        // The guest's copy of the AppImage must match the served bytes exactly.
        assertTrue(File(state, "app/1.2.3/launcher.AppImage").readBytes().contentEquals(elf))
    }

    @Test
    fun theLauncherStartsWithoutSteamAsItsOwnProgram() {
        // An installed Status yields an entry; the default Status on the last line yields none.
        val launcher = EpicClient.launcherEntry(activity, "Epic Games Launcher", EpicClient.Status(true, "1.2.3", "4.0.7"), null)!!
        val command = NoSteamLaunch.command(launcher, null)!!
        // The entry runs as NoSteamLaunch's own EPIC program with the single argument "run".
        assertEquals(NoSteamLaunch.EPIC to listOf("run"), command.program to command.args)
        assertEquals("Epic Games Launcher", NoSteamLaunch.nameFor(command.program, command.args))
        // The launcher is scoped by EpicClient's shortcut app id.
        assertEquals(EpicClient.shortcutAppId.toString(), NoSteamLaunch.scope(launcher))
        // Without a Steam session the launcher's titles are not handed to Steam.
        assertEquals("no-steam", EpicClient.playInSteam(activity, "Fortress").optString("reason"))
        assertEquals(null, EpicClient.launcherEntry(activity, "Epic Games Launcher", EpicClient.Status(), null))
    }

    @Test
    fun achievementsShowWhatTheAccountUnlocked() {
        val game = StoreAchievements.Game(Store.EPIC.id, "Fortress", mapOf("namespace" to "ns1"))
        val achievements = StoreAchievements.forSource(Store.EPIC.id)!!
        // Signed out, the fetch fails with SIGNED_OUT.
        assertTrue((achievements.fetch(activity, game) as StoreAchievements.Result.Failed).reason == StoreAchievements.Reason.SIGNED_OUT)
        signedIn()
        // One GraphQL answer holds both the game's definitions and the player's records: a1 is
        // unlocked, and a2 is hidden and has no record.
        net.answer("https://store.epicgames.com/graphql", """{"data":{
            "Achievement":{"productAchievementsRecordBySandbox":{"achievements":[
              {"achievement":{"name":"a1","hidden":false,"unlockedDisplayName":"First","unlockedDescription":"Start","unlockedIconLink":"https://i/1.png","lockedIconLink":"https://i/1l.png"}},
              {"achievement":{"name":"a2","hidden":true,"unlockedDisplayName":"Last","unlockedDescription":"End","unlockedIconLink":"https://i/2.png","lockedIconLink":"https://i/2l.png"}}]}},
            "PlayerAchievement":{"playerAchievementGameRecordsBySandbox":{"records":[{"playerAchievements":[
              {"playerAchievement":{"achievementName":"a1","unlocked":true,"unlockDate":"2024-05-01T10:00:00.000Z"}}]}]}}}}""")
        val found = (achievements.fetch(activity, game) as StoreAchievements.Result.Found).list
        // An achievement counts as unlocked only when a player record marks it so; a2 has none and
        // stays locked.
        assertEquals(listOf("a1" to true, "a2" to false), found.map { it.id to it.unlocked })
        // unlockDate is turned into epoch seconds; the cloud-save test turns the same timestamp
        // into 1714557600000 milliseconds.
        assertEquals(1714557600L, found[0].unlockedAt)
        // The locked a2 keeps its lockedIconLink and its hidden flag.
        assertEquals("https://i/2l.png" to true, found[1].iconLocked to found[1].hidden)
        // A successful fetch fills the cache with the same list.
        assertEquals(found.map { it.id }, achievements.cached(activity, game)!!.map { it.id })
        // The query's sandboxId comes from the game's namespace and its accountId from the token's
        // account_id.
        val asked = JSONObject(net.received.last().body.readUtf8()).getJSONObject("variables")
        assertEquals("ns1" to "acc1", asked.getString("sandboxId") to asked.getString("accountId"))
    }

    @Test
    fun cloudSavesAreListedReadAndWritten() {
        // The listing URL is the account id and then the app name, ending in a slash.
        val saves = "https://datastorage-public-service-liveegs.live.use1a.on.epicgames.com/api/v1/access/egstore/savesync/acc1/Fortress/"
        net.answer(saves, """{"files":{"slot1.sav":{"hash":"h1","lastModified":"2024-05-01T10:00:00.000Z","readLink":"https://epicgames-download1.akamaized.net/s/slot1?sig=1","writeLink":"https://epicgames-download1.akamaized.net/w/slot1?sig=2"}}}""")
        net.answer("https://epicgames-download1.akamaized.net/s/slot1?sig=1", "saved")
        val file = EpicSaveSync.list("AT", "acc1", "Fortress").single()
        // lastModified is parsed into epoch milliseconds.
        assertEquals(listOf("slot1.sav", "h1", "1714557600000"), listOf(file.name, file.hash, "${file.modifiedMs}"))
        // read fetches the file's readLink; the pair's first value holds the bytes.
        assertEquals("saved", String(EpicSaveSync.read(file).first))

        net.answer("https://epicgames-download1.akamaized.net/w/slot1?sig=2", MockResponse().setResponseCode(200))
        // Writing sends a POST naming the files, then PUTs each file's bytes to its writeLink; the
        // result maps each name to -1L.
        assertEquals(mapOf("slot1.sav" to -1L), EpicSaveSync.write("AT", "acc1", "Fortress", mapOf("slot1.sav" to "new".toByteArray())))
        val put = net.received.last()
        assertEquals("PUT" to "new", put.method to put.body.readUtf8())
        assertEquals("""{"files":["slot1.sav"]}""", net.received.first { it.method == "POST" }.body.readUtf8())
    }

    private companion object {
        /**
         * acc1 is the account id the achievement and save requests use, and Player is the name
         * signedInAs reports.
         */
        const val TOKEN = """{"access_token":"AT","expires_at":"2099-01-01T00:00:00.000Z","refresh_token":"RT","account_id":"acc1","displayName":"Player"}"""
    }
}
