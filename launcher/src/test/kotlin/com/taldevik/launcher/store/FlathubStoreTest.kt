/*
 * Drives the Flathub store UI of FrontEndActivity against a local HTTPS server posing as
 * flathub.org and a shell script posing as the guest's flatpak. start() prepares the guest root,
 * the fake flatpak, the canned collection answers and the proxy, then launches the activity and
 * opens Flathub. Tests tap through the UI, and waitFor pumps the main looper while polling either
 * the UI or StoreState. The fake flatpak leaves its effects as files under the guest's flatpak
 * folder, which the tests read back. StoreState is one object for the whole process, so cleanUp
 * resets it and flushes the main looper.
 */
package com.taldevik.launcher.store

import android.app.Application
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Flathub's jobs, reached from the desktop section of FrontEndActivity, against a local Flathub and a guest flatpak. */
@RunWith(RobolectricTestRunner::class)
class FlathubStoreTest {
    /**
     * Order 0 makes the server the outer rule, so it is up before the compose rule starts and
     * still serving while that rule tears down. As the default proxy it takes the app's requests
     * to flathub.org.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("flathub.org", asDefaultProxy = true)

    /**
     * An empty compose rule, because start() launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<FrontEndActivity>? = null
    private val flatpak get() = File(LinuxRuntime.rootDir(app), "root/.local/share/flatpak")
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first node with this text. The scroll is attempted inside runCatching because
     * nodes outside a scrollable container refuse performScrollTo.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Idles the main looper on every poll. Otherwise work posted from background jobs never runs
     * under Robolectric and the condition never turns true.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * One search or collection hit in Flathub's API shape, with a null icon.
     */
    private fun hit(id: String, name: String) = """{"app_id":"$id","name":"$name","summary":"$name summary","icon":null}"""
    private fun hits(vararg apps: String) = """{"hits":[${apps.joinToString(",")}]}"""
    private val gimp = hit("org.gimp.GIMP", "GIMP")
    private val krita = hit("org.kde.krita", "Krita")

    /** The guest's flatpak: its user installation under /root, Flathub's remote, apps, and updates named in a file. */
    private val guestFlatpak = """
        store="${'$'}GUEST_ROOT/root/.local/share/flatpak"
        case "$1" in
          remote-add) mkdir -p "${'$'}store/repo"; printf '[remote "%s"]\nurl=%s\n' "$4" "$5" > "${'$'}store/repo/config" ;;
          install) echo "Installing $6 40%"; d="${'$'}store/app/$6/current/active/export/share/applications"; mkdir -p "${'$'}d"
                   printf '[Desktop Entry]\nName=Installed %s\n' "$6" > "${'$'}d/$6.desktop" ;;
          uninstall) rm -rf "${'$'}store/app/$5" ;;
          update) echo "$5" >> "${'$'}store/updated" ;;
          remote-ls) cat "${'$'}store/updates" 2>/dev/null ;;
        esac
    """.trimIndent()

    /**
     * With flathub false there is no remote config, so the store should offer setup. Each entry in
     * installed becomes a bare app folder with no desktop entry.
     */
    private fun start(flathub: Boolean = true, vararg installed: String) {
        LinuxRuntime.rootDir(app).mkdirs()
        FakeGuest.install(app, mapOf("/usr/bin/flatpak" to guestFlatpak))
        if (flathub) File(flatpak, "repo/config").apply { parentFile!!.mkdirs() }.writeText("[remote \"flathub\"]\n")
        installed.forEach { File(flatpak, "app/$it/current/active").mkdirs() }
        DownloadSource.setProxy(app, net.proxy)
        // Trending holds GIMP, popular holds Krita, and recently updated is empty, so the shelves
        // can be told apart by name.
        net.answer("https://flathub.org/api/v2/collection/trending", hits(gimp))
        net.answer("https://flathub.org/api/v2/collection/popular", hits(krita))
        net.answer("https://flathub.org/api/v2/collection/recently-updated", hits())
        scenario = ActivityScenario.launch(FrontEndActivity::class.java)
        rule.onNodeWithTag("rail-desktop").performClick()
        tap(text(R.string.flathub_name))
    }

    /**
     * Answers the appstream and summary calls for one app. The runtime is given for x86_64 while
     * the summary lists both x86_64 and aarch64.
     */
    private fun details(id: String, name: String) {
        net.answer("https://flathub.org/api/v2/appstream/$id", """{"name":"$name","summary":"Paint","developer_name":"KDE",
            "description":"<p>A painting program.</p>","project_license":"GPL-3.0",
            "screenshots":[{"sizes":{"224x126":"https://flathub.org/shots/small.png","1248x702":"https://flathub.org/shots/big.png"}}],
            "releases":[{"version":"5.2"}],"bundle":{"runtime":"org.kde.Platform/x86_64/6.7"}}""")
        net.answer("https://flathub.org/api/v2/summary/$id", """{"arches":["x86_64","aarch64"],"download_size":1048576,"installed_size":2097152}""")
    }

    @After
    fun cleanUp() {
        scenario?.close()
        LinuxRuntime.rootDir(app).deleteRecursively()
        // The store is one object for the process: the next test starts from a guest without Flathub or apps.
        StoreState.refresh(app)
        StoreState.sections.clear()
        StoreState.details.clear()
        StoreState.detailsFailed.clear()
        StoreState.clearSearch()
        DownloadSource.reset(app)
        // Those writes queue Compose's snapshot notice on the main looper: run it before Robolectric drops the queue,
        // or Compose's main dispatcher stays stuck for every later test in this process.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRunSetsFlathubUpInTheGuest() {
        start(flathub = false)
        tap(text(R.string.flathub_setup))
        waitFor { StoreState.ready }
        // The fake remote-add writes its fifth argument as the url, so this shows which repo file
        // the setup passes.
        assertTrue(File(flatpak, "repo/config").readText().contains("url=https://dl.flathub.org/repo/flathub.flatpakrepo"))
        waitFor { shows("GIMP") }
    }

    @Test
    fun sectionsAndACategoryList() {
        // Registered before start(), because the category list is fetched only after the tap.
        net.answer("https://flathub.org/api/v2/collection/category/Game", hits(hit("org.supertuxproject.SuperTux", "SuperTux")))
        start()
        waitFor { shows("GIMP") && shows("Krita") }
        rule.onAllNodesWithText(text(R.string.stores_shelf_trending)).onFirst().assertExists()
        tap(text(R.string.flathub_cat_game))
        waitFor { shows("SuperTux") }
        // Opening a category replaces the shelves, so popular's Krita is gone.
        assertFalse(shows("Krita"))
    }

    @Test
    fun searchListsWhatFlathubFinds() {
        net.answer("https://flathub.org/api/v2/search", hits(hit("org.inkscape.Inkscape", "Inkscape")))
        start()
        rule.onNode(hasSetTextAction()).performTextReplacement("inkscape")
        waitFor { shows("Inkscape") }
        // The search goes out as a POST whose JSON body carries only the query.
        assertEquals("""{"query":"inkscape"}""", net.received.last { it.path == "/api/v2/search" }.body.readUtf8())
    }

    @Test
    fun installedAppsAndTheirUpdates() {
        start(true, "org.kde.krita", "org.gimp.GIMP")
        // The fake remote-ls prints this file, so Krita is the one update on offer.
        File(flatpak, "updates").writeText("org.kde.krita\n")
        tap(text(R.string.store_tab_installed))
        // Bare app folders have no desktop entry, and the list is expected to show names taken
        // from the ids: "krita" and "GIMP".
        waitFor { shows("krita") && shows("GIMP") }
        tap(text(R.string.store_check_updates))
        waitFor { StoreState.updates == setOf("org.kde.krita") }
        tap(text(R.string.store_updates))
        tap(text(R.string.store_update_all))
        // busy returning to null marks the job's end. The fake update appends each id it gets to
        // updated, so the check below also shows GIMP was left alone.
        waitFor { File(flatpak, "updated").isFile && StoreState.busy == null }
        assertEquals("org.kde.krita\n", File(flatpak, "updated").readText())
    }

    @Test
    fun anAppsPageShowsItsDetailsAndScreenshots() {
        details("org.gimp.GIMP", "GIMP")
        start()
        waitFor { shows("GIMP") }
        tap("GIMP")
        waitFor { shows("A painting program.") }
        rule.onNodeWithContentDescription(text(R.string.store_open_screenshot, 1)).performScrollTo()
        rule.onAllNodesWithText("KDE · v5.2", substring = true).onFirst().assertExists()
        // The runtime is expected with aarch64 in place of the x86_64 the appstream answer named.
        rule.onAllNodesWithText("org.kde.Platform/aarch64/6.7").onFirst().performScrollTo()
    }

    @Test
    fun anAppInstallsUpdatesAndIsRemoved() {
        details("org.gimp.GIMP", "GIMP")
        start()
        waitFor { shows("GIMP") }
        tap("GIMP")
        waitFor { shows(text(R.string.install)) }
        tap(text(R.string.install))
        waitFor { StoreState.installed.any { it.id == "org.gimp.GIMP" } && StoreState.busy == null }
        Espresso.pressBack()
        File(flatpak, "updates").writeText("org.gimp.GIMP\n")
        tap(text(R.string.store_tab_installed))
        tap(text(R.string.store_check_updates))
        waitFor { StoreState.updates.isNotEmpty() }
        // The fake install wrote a desktop entry named "Installed org.gimp.GIMP", and that name is
        // what the installed tab lists.
        tap("Installed org.gimp.GIMP")
        // The card under the app's page also reads "Update"; the page's button comes last.
        rule.onAllNodesWithText(text(R.string.shortcut_action_update)).onLast().performClick()
        // Updating clears the app from the pending updates.
        waitFor { File(flatpak, "updated").isFile && StoreState.updates.isEmpty() }
        tap(text(R.string.uninstall))
        waitFor { !File(flatpak, "app/org.gimp.GIMP").exists() && StoreState.installed.isEmpty() }
        // After uninstalling, the page offers Install again.
        waitFor { shows(text(R.string.install)) }
    }

    @Test
    fun anInstalledAppGoesOnTheHomeScreenAndItsShortcutOpensItsPage() {
        details("org.kde.krita", "Krita")
        start(true, "org.kde.krita")
        tap(text(R.string.store_tab_installed))
        tap("krita")
        waitFor { shows("A painting program.") }
        tap(text(R.string.store_add_home_screen))
        // Robolectric's ShortcutManager keeps the pin request, so exactly one pinned shortcut
        // exists.
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Krita", pinned.shortLabel)
        // The home screen opens the shortcut: the launcher starts on the app's page.
        scenario!!.close()
        // Launching a fresh activity from the shortcut's intent must land on Krita's page.
        scenario = ActivityScenario.launch(pinned.intent)
        waitFor { shows("A painting program.") }
    }
}
