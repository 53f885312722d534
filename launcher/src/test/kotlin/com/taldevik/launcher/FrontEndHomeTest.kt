/*
 * Launches FrontEndActivity through ActivityScenario with the intents it can receive, a zip to
 * view, the integration setup action or a plain start, and checks the home screen's duties:
 * folders, hidden apps, pinned shortcuts, widgets, system settings links and wireless debugging
 * pairing. An empty compose rule attaches to whatever activity the scenario starts. Apps,
 * accessibility services, widget providers and shortcuts are put into Robolectric shadows before
 * start so the front end finds them. After each test the scenario closes, the folder, hidden,
 * filter, shortcut and widget stores are emptied, and the snapshot write observer is disposed.
 */
package com.taldevik.launcher

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.appwidget.AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL
import android.appwidget.AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.Adbd
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.input.HomeButtonService
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.ui.enabledCount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The home app's duties and the jobs started by an intent, through FrontEndActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PinnedShortcuts::class])
class FrontEndHomeTest {
    /**
     * The rule is empty because each test picks its own launch intent in start; the rule only
     * finds the composed content and waits on it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null until start runs, and close skips it in that case.
     */
    private var scenario: ActivityScenario<FrontEndActivity>? = null
    private lateinit var activity: FrontEndActivity

    private fun start(intent: Intent = Intent(app, FrontEndActivity::class.java)) {
        // onActivity runs on the main thread after launch and keeps the instance so tests can read
        // its fields.
        scenario = ActivityScenario.launch<FrontEndActivity>(intent).onActivity { activity = it }
        rule.waitForIdle()
    }

    // Compose applies state written outside a composition (a view's callback, a posted result) through a dispatcher
    // that an earlier test's teardown can leave stalled in this JVM; this applies such writes on the main looper.
    private val applier = Snapshot.registerGlobalWriteObserver {
        // Posting moves the apply onto the main looper, which Robolectric runs whenever the test
        // idles.
        Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
    }

    private fun text(id: Int) = app.getString(id)
    /**
     * The wait runs inside also, before the caller acts on the node, because tiles can appear a
     * while after launch; it allows up to 20 s.
     */
    private fun tile(tag: String) = rule.onNodeWithTag(tag).also {
        rule.waitUntil(20_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    @After
    fun close() {
        scenario?.close()
        // Each store is emptied through its own delete, set or remove, so that the next test
        // starts with none.
        HomeFolders.folders.forEach { HomeFolders.delete(app, it.id) }
        HomeHidden.keys.forEach { HomeHidden.set(app, it, false) }
        com.taldevik.launcher.ui.AppsView.setFilter(app, com.taldevik.launcher.ui.AppsView.ALL)
        PinnedShortcuts.pinned.clear()
        HomeWidgets.widgets.forEach { HomeWidgets.remove(app, it.id) }
        // Every test instance registers a new observer, so this one is disposed to keep it from
        // firing in later tests.
        applier.dispose()
    }

    /**
     * Registers a labelled package with a Main activity that answers MAIN with the LAUNCHER
     * category, which is what the grid lists; its tile tag is then app:<pkg>/.Main.
     */
    private fun installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun aDeckyPluginZipIsUnpackedIntoTheRuntimeOnlyAfterInstall() {
        val zip = File(app.cacheDir, "plugin.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("MyPlugin/main.py"))
            it.write("print(1)".toByteArray())
            // The second entry's name climbs out of the target directory with ../.
            it.putNextEntry(ZipEntry("../escape.txt"))
            it.write("no".toByteArray())
        }
        // Viewing the zip opens a confirm dialog, and nothing is written before Install is tapped.
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(zip), app, FrontEndActivity::class.java))
        rule.onNodeWithText(text(R.string.decky_zip_title)).assertIsDisplayed()
        val plugins = Decky.pluginDir(app)
        assertTrue(!plugins.exists())
        rule.onNodeWithText(text(R.string.install)).performClick()
        waitFor { File(plugins, "MyPlugin/main.py").isFile }
        assertNull(activity.decky.deckyPendingZip)
        // Only MyPlugin/main.py is written; the ../ entry must not end up beside the plugins
        // directory.
        assertTrue(!File(plugins.parentFile, "escape.txt").exists())
    }

    @Test
    fun theIntegrationIntentOpensTheModeSheetOnItsFeature() {
        // The feature extra is the enum's name, and it arrives as focus in the mode sheet's extras
        // on the integration tab.
        start(Intent(SteamIntegration.ACTION_SETUP).setClass(app, FrontEndActivity::class.java)
            .putExtra(SteamIntegration.EXTRA_FEATURE, "BRIGHTNESS"))
        assertEquals("integration", activity.modeSheet!!.tab)
        assertEquals(SteamIntegration.Feature.BRIGHTNESS, activity.modeSheet!!.extras.focus)
        rule.onNodeWithTag("integration-action-brightness").performClick()
        rule.waitForIdle()
        // This feature's action opens the screen for changing system settings.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theSetupSectionSendsEachFeatureToItsSystemSettings() {
        start()
        rule.onNodeWithTag("rail-setup").performClick()
        // The home action opens home settings, and the shortcuts action opens accessibility
        // settings.
        rule.onNodeWithTag("integration-action-home").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        rule.onNodeWithTag("integration-action-shortcuts").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun wirelessAdbPairsFromTheFrontEnd() {
        start()
        Adbd.reset()
        Adbd.setWirelessDebugging(true)
        // After a reset, wireless debugging and pairing with a code are switched on, so
        // pairingEndpoint is not null.
        Adbd.openPairing("246810")
        val port = Adbd.pairingEndpoint(app)!!
        // The code is passed with spaces around it and pairing still succeeds.
        runBlocking { pairWirelessAdb(activity, port.host, port.port, " 246810 ") }
        // The shell command only answers once pairing has succeeded; a setting with no value
        // prints null.
        assertEquals("null\n", WirelessAdbFix.shell(app, "device_config get activity_manager max_cached_processes"))
    }

    @Test
    fun appsGoIntoFoldersNamedOnTheSpot() {
        installApp("com.example.chess", "Chess")
        installApp("com.example.maps", "Maps")
        start()
        // A long press opens the tile's menu, where the new-folder item asks for a name.
        tile("app:com.example.chess/.Main").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.apps_new_folder)).performClick()
        rule.onNodeWithTag("folder-name").assertIsDisplayed()
        rule.onNodeWithContentDescription(text(R.string.apps_rename_folder)).performTextReplacement("Games")
        rule.onNodeWithText(text(R.string.common_ok)).performClick()
        rule.waitForIdle()
        val folder = HomeFolders.folders.single()
        assertEquals("Games", folder.name)
        // Folder entries are the tile tag without its app: prefix.
        assertEquals(listOf("com.example.chess/.Main"), folder.apps)
        rule.onNodeWithTag("folder").assertIsDisplayed()
        // A second app joins the folder from its own menu.
        Espresso.pressBack()
        tile("app:com.example.maps/.Main").performTouchInput { longClick() }
        // The add-to-folder item names the existing folder through a format argument.
        rule.onNodeWithText(app.getString(R.string.apps_add_to_folder, "Games")).performClick()
        rule.waitForIdle()
        // Apps are kept in the order they were added.
        assertEquals(listOf("com.example.chess/.Main", "com.example.maps/.Main"), HomeFolders.folders.single().apps)
    }

    @Test
    fun wifiDiscoveryIsSwitchedOnceLocationAllowsIt() {
        // Location permission and location on are both set before start, so the toggle works
        // without opening settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        start()
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("integration-action-wifi").performScrollTo().performClick()
        waitFor { SessionPrefs.wifiDiscoveryEnabled(app) }
        rule.onNodeWithText(text(R.string.integration_wifi_on)).assertExists()
        rule.onNodeWithTag("integration-action-wifi").performClick()
        waitFor { !SessionPrefs.wifiDiscoveryEnabled(app) }
        // No activity is started, since location already allowed the toggle.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theSetupSectionReadsTheIntegrationAgainOnResume() {
        start()
        rule.onNodeWithTag("rail-setup").performClick()
        val on = SteamIntegration.read(app).enabledCount()
        // integration_count is filled with the number of features on and a total of 4.
        rule.onAllNodesWithText(app.getString(R.string.integration_count, on, 4)).onFirst().assertExists()
        // The accessibility service is turned on in system settings, away from the launcher.
        val service = AccessibilityServiceInfo().apply {
            // setResolveInfo is not public, so it is called by reflection to tie the service info
            // to HomeButtonService.
            javaClass.getDeclaredMethod("setResolveInfo", ResolveInfo::class.java).invoke(this, ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = HomeButtonService::class.java.name }
            })
        }
        // The list changes while the activity is only started, and the count must go up by one
        // once it resumes.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor { rule.onAllNodesWithText(app.getString(R.string.integration_count, on + 1, 4)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun hiddenAppsLeaveTheGridForTheHiddenFilter() {
        installApp("com.example.maps", "Maps")
        start()
        tile("app:com.example.maps/.Main").performTouchInput { longClick() }
        // Hide takes the tile off the grid and adds its key to HomeHidden; the hidden filter shows
        // it again.
        rule.onNodeWithText(text(R.string.apps_hide)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Maps").assertDoesNotExist()
        assertEquals(setOf("com.example.maps/.Main"), HomeHidden.keys)
        rule.onNodeWithText(text(R.string.apps_filter_all)).performClick()
        rule.onNodeWithText(text(R.string.apps_filter_hidden)).performClick()
        rule.onNodeWithText("Maps").assertIsDisplayed()
    }

    @Test
    fun shortcutsPinnedToTheLauncherShowOnTheHomeGrid() {
        installApp("com.example.maps", "Maps")
        // The shortcut host permission lets the launcher query pinned shortcuts.
        shadowOf(app.getSystemService(LauncherApps::class.java)).setHasShortcutHostPermission(true)
        val shortcut = ShortcutInfo.Builder(app, "home").setShortLabel("Drive home")
            .setActivity(ComponentName("com.example.maps", "com.example.maps.Main"))
            .setIntent(Intent(Intent.ACTION_VIEW)).build()
        ShortcutInfo::class.java.getMethod("addFlags", Int::class.java).invoke(shortcut, 2 /* FLAG_PINNED */)
        // PinnedShortcuts, installed as a shadow through @Config, returns this list.
        PinnedShortcuts.pinned += shortcut
        start()
        // The tile key is built from HomePins.Pinned with the shortcut and the app's label.
        tile(HomePins.Pinned(shortcut, null, "Maps", 0).key).assertIsDisplayed()
        rule.onNodeWithText("Drive home").assertIsDisplayed()
    }

    /** A finger held on [tag] past the long-press timeout, then lifted. */
    private fun longPress(tag: String) {
        rule.onNodeWithTag(tag).performTouchInput { down(center) }
        // Advancing the main looper by one second while the finger is down passes the long-press
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithTag(tag).performTouchInput { up() }
    }

    @Test
    fun widgetsArePickedThenMovedResizedAndRemovedOnTheAppsPage() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Of the two providers, only Alarm list is reconfigurable, and its configure step is
        // optional, so adding it opens no configure screen.
        listOf("Clock face", "Alarm list").forEach { label ->
            manager.addInstalledProvider(AppWidgetProviderInfo().apply {
                // The class name is the label's letters only, for example "Clock face" becomes
                // ClockFace.
                provider = ComponentName("com.example.clock", "com.example.clock.${label.filter(Char::isLetter)}")
                providerInfo = ActivityInfo().apply {
                    packageName = "com.example.clock"
                    nonLocalizedLabel = label
                    applicationInfo = ApplicationInfo().apply { packageName = "com.example.clock" }
                }
                if (label == "Alarm list") {
                    configure = ComponentName("com.example.clock", "com.example.clock.Configure")
                    widgetFeatures = WIDGET_FEATURE_RECONFIGURABLE or WIDGET_FEATURE_CONFIGURATION_OPTIONAL
                }
            })
        }
        start()
        // Robolectric's host hands out the one id it is told; a real host a fresh one each time.
        val host = HomeWidgets::class.java.getDeclaredField("host").apply { isAccessible = true }
        // Ids 7 and 8 go to the two widgets in the order they are added.
        listOf("Clock face" to 7, "Alarm list" to 8).forEach { (label, id) ->
            shadowOf(host.get(null) as AppWidgetHost).setAppWidgetIdToAllocate(id)
            rule.onNodeWithText(text(R.string.apps_add_widget)).performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(label).performClick()
            // Adding a widget asks for bind permission through an activity result.
            val bind = shadowOf(activity).nextStartedActivityForResult
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
            // The system's bind screen binds the id before it answers.
            manager.bindAppWidgetId(id, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
            // An OK result with no data finishes adding the widget under the allocated id.
            shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, null)
        }
        tile("widget:8").assertIsDisplayed()
        // A quick tap is no long-press, also where nothing in the widget takes it.
        rule.onNodeWithTag("widget:7").performTouchInput { click(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a plain tap, no widget menu is open.
        rule.onNodeWithText(text(R.string.apps_widget_move_down)).assertDoesNotExist()
        longPress("widget:7")
        // The first widget offers no move up, and since Clock face is not reconfigurable it offers
        // no reconfigure either.
        rule.onNodeWithText(text(R.string.apps_widget_move_up)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.apps_widget_reconfigure)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.apps_widget_move_down)).performClick()
        rule.waitForIdle()
        // Move down swaps the two widgets, so the order becomes 8, 7.
        assertEquals(listOf(8, 7), HomeWidgets.widgets.map { it.id })
        longPress("widget:7")
        rule.onNodeWithText(text(R.string.apps_widget_resize)).performClick()
        // Dragging far left and down clamps the width at MIN_WIDTH_DP while the height grows past
        // MIN_HEIGHT_DP.
        rule.onNodeWithTag("widget-resize").performTouchInput { swipe(center, center + Offset(-2000f, 300f)) }
        rule.waitForIdle()
        val resized = HomeWidgets.widgets.last()
        assertEquals(HomeWidgets.MIN_WIDTH_DP, resized.widthDp)
        assertTrue(resized.heightDp > HomeWidgets.MIN_HEIGHT_DP)
        longPress("widget:8")
        // Widget 8 is reconfigurable, so its menu shows Reconfigure.
        rule.onNodeWithText(text(R.string.apps_widget_reconfigure)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.apps_widget_remove)).performClick()
        rule.waitForIdle()
        // Remove leaves only 7 and takes widget 8's tile away.
        assertEquals(listOf(7), HomeWidgets.widgets.map { it.id })
        rule.onNodeWithTag("widget:8").assertDoesNotExist()
    }
}
