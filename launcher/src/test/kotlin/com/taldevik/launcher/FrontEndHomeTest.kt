package com.taldevik.launcher

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.Adbd
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.core.WirelessAdbFix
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The home app's duties and the jobs started by an intent, through FrontEndActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PinnedShortcuts::class])
class FrontEndHomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<FrontEndActivity>? = null
    private lateinit var activity: FrontEndActivity

    private fun start(intent: Intent = Intent(app, FrontEndActivity::class.java)) {
        scenario = ActivityScenario.launch<FrontEndActivity>(intent).onActivity { activity = it }
        rule.waitForIdle()
    }

    private fun text(id: Int) = app.getString(id)
    private fun tile(tag: String) = rule.onNodeWithTag(tag).also {
        rule.waitUntil(20_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    @After
    fun close() {
        scenario?.close()
        HomeFolders.folders.forEach { HomeFolders.delete(app, it.id) }
        HomeHidden.keys.forEach { HomeHidden.set(app, it, false) }
        com.taldevik.launcher.ui.AppsView.setFilter(app, com.taldevik.launcher.ui.AppsView.ALL)
        PinnedShortcuts.pinned.clear()
    }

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
            it.putNextEntry(ZipEntry("../escape.txt"))
            it.write("no".toByteArray())
        }
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(zip), app, FrontEndActivity::class.java))
        rule.onNodeWithText(text(R.string.decky_zip_title)).assertIsDisplayed()
        val plugins = Decky.pluginDir(app)
        assertTrue(!plugins.exists())
        rule.onNodeWithText(text(R.string.install)).performClick()
        waitFor { File(plugins, "MyPlugin/main.py").isFile }
        assertNull(activity.decky.deckyPendingZip)
        assertTrue(!File(plugins.parentFile, "escape.txt").exists())
    }

    @Test
    fun theIntegrationIntentOpensTheModeSheetOnItsFeature() {
        start(Intent(SteamIntegration.ACTION_SETUP).setClass(app, FrontEndActivity::class.java)
            .putExtra(SteamIntegration.EXTRA_FEATURE, "BRIGHTNESS"))
        assertEquals("integration", activity.modeSheet!!.tab)
        assertEquals(SteamIntegration.Feature.BRIGHTNESS, activity.modeSheet!!.extras.focus)
        rule.onNodeWithTag("integration-action-brightness").performClick()
        rule.waitForIdle()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theSetupSectionSendsEachFeatureToItsSystemSettings() {
        start()
        rule.onNodeWithTag("rail-setup").performClick()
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
        Adbd.openPairing("246810")
        val port = Adbd.pairingEndpoint(app)!!
        runBlocking { pairWirelessAdb(activity, port.host, port.port, " 246810 ") }
        assertEquals("null\n", WirelessAdbFix.shell(app, "device_config get activity_manager max_cached_processes"))
    }

    @Test
    fun appsGoIntoFoldersNamedOnTheSpot() {
        installApp("com.example.chess", "Chess")
        installApp("com.example.maps", "Maps")
        start()
        tile("app:com.example.chess/.Main").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.apps_new_folder)).performClick()
        rule.onNodeWithTag("folder-name").assertIsDisplayed()
        rule.onNodeWithContentDescription(text(R.string.apps_rename_folder)).performTextReplacement("Games")
        rule.onNodeWithText(text(R.string.common_ok)).performClick()
        rule.waitForIdle()
        val folder = HomeFolders.folders.single()
        assertEquals("Games", folder.name)
        assertEquals(listOf("com.example.chess/.Main"), folder.apps)
        rule.onNodeWithTag("folder").assertIsDisplayed()
    }

    @Test
    fun hiddenAppsLeaveTheGridForTheHiddenFilter() {
        installApp("com.example.maps", "Maps")
        start()
        tile("app:com.example.maps/.Main").performTouchInput { longClick() }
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
        shadowOf(app.getSystemService(LauncherApps::class.java)).setHasShortcutHostPermission(true)
        val shortcut = ShortcutInfo.Builder(app, "home").setShortLabel("Drive home")
            .setActivity(ComponentName("com.example.maps", "com.example.maps.Main"))
            .setIntent(Intent(Intent.ACTION_VIEW)).build()
        ShortcutInfo::class.java.getMethod("addFlags", Int::class.java).invoke(shortcut, 2 /* FLAG_PINNED */)
        PinnedShortcuts.pinned += shortcut
        start()
        tile(HomePins.Pinned(shortcut, null, "Maps", 0).key).assertIsDisplayed()
        rule.onNodeWithText("Drive home").assertIsDisplayed()
    }

    @Test
    fun aWidgetIsPlacedWhenTheBindScreenAnswersTheActivity() {
        start()
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clock", "com.example.clock.Widget")
            providerInfo = android.content.pm.ActivityInfo().apply { applicationInfo = ApplicationInfo() }
        }
        rule.runOnUiThread { HomeWidgets.add(activity, HomeWidgets.Provider(info, "Clock", "Clock", null, 120, 120)) }
        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        val id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(id), HomeWidgets.widgets.map { it.id })
    }
}
