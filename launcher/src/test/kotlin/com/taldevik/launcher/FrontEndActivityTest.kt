/*
 * Drives FrontEndActivity's Compose UI under Robolectric through its setup jobs: the settings
 * pages, the roms folder, runtime install and removal, download mirrors and proxy, pairing,
 * session switching, low space, and launch animations. The local HTTPS rule has order 0 and the
 * compose rule has order 1, so the server is in place and set as the default proxy before the
 * activity starts. Tests click nodes by tag or by string resource, then read the activity's public
 * state fields or the prefs. Global objects such as SessionState, StorageState, DownloadSource and
 * RailLabels keep values across tests, so they are reset after each one.
 */
package com.taldevik.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.files.InAppFilePicker
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.UsbLink
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.ui.LaunchOrigin
import com.taldevik.launcher.ui.RailLabels
import io.airlift.compress.zstd.ZstdOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/** The front end's jobs, driven through FrontEndActivity as the launcher's icon starts it. */
@RunWith(RobolectricTestRunner::class)
class FrontEndActivityTest {
    /**
     * Every host the app may download from is listed, including each host in
     * DownloadSource.MIRRORS, so that answers set through answer can cover any of them.
     */
    @get:Rule(order = 0)
    val web = LocalHttps(
        "github.com", "api.github.com", "raw.githubusercontent.com", *DownloadSource.MIRRORS.map { it.host }.toTypedArray(),
        asDefaultProxy = true,
    )

    /**
     * JUnit applies lower orders outermost, so the web rule wraps this one: it is up before the
     * activity launches and is torn down after the activity closes.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Runs block on the UI thread with the activity as receiver, then waits for Compose to settle
     * so that assertions see the recomposed state.
     */
    private fun onUi(block: FrontEndActivity.() -> Unit) {
        rule.runOnUiThread { activity.block() }
        rule.waitForIdle()
    }
    /**
     * Each call consumes one recorded launch, so a second call returns the following launch or
     * null.
     */
    private fun startedNext(): Intent? = shadowOf(activity).nextStartedActivity
    /**
     * Polls on the compose clock for up to ten seconds and fails the test on timeout; it is used
     * wherever the work finishes outside the click.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    /**
     * The scroll comes first so that rows lower down on the scrollable setup pages are brought
     * into view before the click.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Returns false instead of throwing when no node has the text, which lets it sit inside
     * waitFor.
     */
    private fun shown(label: String) = rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    /** Setup → Launcher, as a user opens it from the rail. */
    private fun openLauncherSetup() {
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
    }

    /**
     * These objects keep state in statics or prefs across tests in the same JVM, so every flag a
     * test may flip is put back here, with rail captions back on as at first launch.
     */
    @After
    fun endSession() {
        SessionState.running = false
        SessionState.stopRequested = false
        SessionState.program = null
        StorageState.lowSpaceDismissed = false
        DownloadSource.reset(activity)
        RailLabels.set(activity, true)
    }

    @Test
    fun theRootShowsTheRailAndEachSection() {
        // The apps grid is what shows at launch; Setup is reached through its rail tag.
        rule.onNodeWithTag("apps-grid").assertIsDisplayed()
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithText(text(R.string.integration_title)).assertIsDisplayed()
    }

    @Test
    fun theSlowUsbNoticeNamesTheDriveAndCanBeTurnedOff() {
        // The drive's key string is stored unchanged in the dismissed set, which is why the
        // assertion below compares against the same literal.
        onUi { showSlowUsb(UsbLink.SlowDrive("7/usb1/sdb@480.0", "Stick", 480.0, 5000.0)) }
        rule.onNodeWithText(text(R.string.slow_usb_title)).assertIsDisplayed()
        // Ticking "never" before dismissing does two things: it turns the warning off and it
        // records this drive as dismissed.
        rule.onNodeWithContentDescription(text(R.string.slow_usb_never)).performClick()
        rule.onNodeWithText(text(R.string.slow_usb_dismiss)).performClick()
        rule.waitForIdle()
        assertNull(activity.slowUsb)
        assertTrue(SessionPrefs.slowUsbWarningOff(activity))
        assertEquals(setOf("7/usb1/sdb@480.0"), SessionPrefs.slowUsbDismissed(activity))
    }

    @Test
    fun theSettingsPagesOpenFromSetupWithTheirSettings() {
        openLauncherSetup()
        click(text(R.string.page_performance))
        // A settings page covers the whole screen, so the rail is gone while a page is open.
        rule.onNodeWithTag("rail-apps").assertDoesNotExist()
        rule.onNodeWithTag("thread-hints").performClick()
        assertTrue(SessionPrefs.gameThreadHints(activity))
        Espresso.pressBack()
        click(text(R.string.page_components))
        rule.onNodeWithText(text(R.string.components_none)).assertIsDisplayed()
        Espresso.pressBack()
        // The key is planted first because the mapping page's reset must delete it outright, not
        // just write a default value.
        ControllerPrefs.prefs(activity).edit().putBoolean("joyConSwap", true).commit()
        click(text(R.string.page_mapping))
        rule.onNodeWithText(text(R.string.reset_settings_confirm)).performClick()
        assertFalse(ControllerPrefs.prefs(activity).contains("joyConSwap"))
        Espresso.pressBack()
        // Back from a page returns to the launcher tab of Setup rather than to its first tab.
        rule.onNodeWithTag("setup-tab-launcher").assertIsSelected()
    }

    @Test
    fun theRomsFolderIsPickedInTheAppsOwnPickerAndCanBeCleared() {
        openLauncherSetup()
        click(text(R.string.roms_title))
        // While no folder is set, the "none" text appears twice; after picking, the same count of
        // 2 is checked for the path.
        rule.onAllNodesWithText(text(R.string.roms_none)).assertCountEquals(2)
        rule.onNodeWithText(text(R.string.roms_pick)).performClick()
        rule.waitForIdle()
        // Picking closes the roms dialog and starts the app's own InAppFilePicker for a result.
        assertFalse(activity.showRoms)
        val picker = startedNext()!!
        assertEquals(InAppFilePicker::class.java.name, picker.component!!.className)

        val dir = File(activity.cacheDir, "roms").apply { mkdirs() }
        // A file Uri returned as the picker's result is stored as a plain path, both in the
        // activity field and in SessionPrefs.
        onUi { shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dir))) }
        assertEquals(dir.path, activity.romsDir)
        assertEquals(dir.path, SessionPrefs.romsDir(activity))

        click(text(R.string.roms_title))
        rule.onAllNodesWithText(dir.path).assertCountEquals(2)
        rule.onNodeWithText(text(R.string.roms_clear)).performClick()
        rule.waitForIdle()
        assertNull(activity.romsDir)
        // Clearing writes an empty string to the prefs and sets the activity field to null.
        assertEquals("", SessionPrefs.romsDir(activity))
    }

    /** The newest runtime release served by the test: its archive holds root/hello. */
    private fun runtimeRelease() {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(ZstdOutputStream(out)).use { tar ->
            val bytes = "hi".toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("root/hello").apply { size = bytes.size.toLong() })
            tar.write(bytes)
            tar.closeArchiveEntry()
        }
        val archive = out.toByteArray()
        val url = "https://github.com/example-org/runtime/releases/download/v1/rootfs.tar.zst"
        web.answer(url, MockResponse().setBody(Buffer().write(archive)))
        DownloadSource.setMode(activity, DownloadSource.MODE_DIRECT)
        // Each digest byte is formatted as two lowercase hex digits, for example 0x0a becomes
        // "0a", to match the "sha256:" digest form in the answer.
        val sha = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        web.answer("https://api.github.com/repos/Droid-Deck/TaldeVik/releases/latest", """{"tag_name": "v1", "assets": [
            {"name": "TaldeVik.apk", "browser_download_url": "https://github.com/x/TaldeVik.apk", "size": 1},
            {"name": "rootfs.tar.zst", "browser_download_url": "$url", "size": 250000000, "digest": "sha256:$sha"}]}""")
    }

    @Test
    fun aNonAdrenoGpuAsksFirstThenTheRuntimeInstalls() {
        // The proot pack is on the device already: no served pack can pass its fixed sha256.
        FakeGuest.install(activity, emptyMap())
        runtimeRelease()
        // The attention marker shows while the runtime is missing; it is looked up in the unmerged
        // tree, where it is a node of its own.
        rule.onNodeWithTag("rail-attention-setup", useUnmergedTree = true).assertIsDisplayed()
        openLauncherSetup()
        click(text(R.string.install))
        // Install first raises the GPU dialog, and the install waits for the user's answer.
        waitFor { activity.showNonAdreno != null }
        rule.onNodeWithText(text(R.string.main_non_adreno_title)).assertIsDisplayed()
        // The asset size of 250000000 bytes is shown as 250.0 (millions of bytes), and exactly one
        // node may contain that text.
        rule.onAllNodesWithText("250.0", substring = true).fetchSemanticsNodes().single()
        rule.onNodeWithText(text(R.string.main_install_anyway)).performClick()
        val hello = File(LinuxRuntime.rootDir(activity), "root/hello")
        // The install is done once the file is unpacked and runtimeProgress has gone back to null.
        waitFor { hello.isFile && activity.runtimeProgress == null }
        assertEquals("hi", hello.readText())
        rule.onNodeWithTag("rail-attention-setup", useUnmergedTree = true).assertDoesNotExist()
        // With the runtime installed, the Setup button reads Update instead of Install.
        rule.onNodeWithText(text(R.string.common_update)).assertIsDisplayed()
    }

    @Test
    fun theRuntimeInstallFetchesTheProotPackAndABadPackLeavesItNotReady() {
        // Plain text is served at the pack's address, so the pack step cannot succeed.
        val pack = "github.com/example-org/addon-packs/releases/download/pack-proot-5e7d846a7a5dd6c1/proot.tar.zst"
        web.answer(pack, "not the pack")
        runtimeRelease()
        openLauncherSetup()
        click(text(R.string.install))
        waitFor { activity.showNonAdreno != null }
        rule.onNodeWithText(text(R.string.main_install_anyway)).performClick()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text(R.string.runtime_install_failed) }
        assertTrue(pack in web.requests)
        // A bad pack leaves the runtime not installed, and Setup keeps its attention marker.
        assertFalse(LinuxRuntime.isInstalled(activity))
        rule.onNodeWithTag("rail-attention-setup", useUnmergedTree = true).assertIsDisplayed()
    }

    @Test
    fun aReleaseThatCannotBeHadIsToldAndNothingOpens() {
        // No release answer is set in this test, so looking up the release cannot succeed.
        openLauncherSetup()
        click(text(R.string.install))
        // The toast is posted to the main looper, which the compose clock does not run.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text(R.string.runtime_unavailable) }
        // The GPU dialog never opens when there is nothing to install.
        assertNull(activity.showNonAdreno)
        assertFalse(LinuxRuntime.isInstalled(activity))
    }

    @Test
    fun theRuntimeIsRemovedOnlyAfterASecondConfirmAndNotUnderASession() {
        // A root directory under rootDir is enough for Setup to treat the runtime as present and
        // to offer Update.
        val root = LinuxRuntime.rootDir(activity).apply { File(this, "root").mkdirs() }
        runtimeRelease()
        // The user leaves the launcher and comes back to it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        openLauncherSetup()
        // With a runtime present, Update opens the runtime actions dialog; its Remove button asks
        // a second time before anything is deleted.
        click(text(R.string.common_update))
        waitFor { activity.showRuntimeActions != null }
        rule.onNodeWithText(text(R.string.store_remove)).performClick()
        rule.onNodeWithText(text(R.string.main_remove_runtime_title)).assertIsDisplayed()
        assertTrue(root.exists())
        // While a session is running, calling removeRuntime directly must leave the directory in
        // place.
        SessionState.running = true
        onUi { removeRuntime() }
        assertTrue(root.exists())
        SessionState.running = false
        // Once no session is running, the second confirm deletes the directory; the test waits
        // because the deletion need not finish inside the click.
        rule.onNodeWithText(text(R.string.store_remove)).performClick()
        waitFor { !root.exists() }
        assertFalse(activity.showRemove)
        // Without the runtime, the Setup attention marker comes back.
        rule.onNodeWithTag("rail-attention-setup", useUnmergedTree = true).assertIsDisplayed()
    }

    @Test
    fun railCaptionsCanBeTurnedOff() {
        // Captions are on by default and show as text under each rail icon.
        rule.onNodeWithText(text(R.string.rail_apps)).assertIsDisplayed()
        openLauncherSetup()
        rule.onNodeWithTag("rail-labels").performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.rail_apps)).assertDoesNotExist()
        // With captions off, the label lives on as the icon's content description.
        rule.onNodeWithContentDescription(text(R.string.rail_apps)).assertIsDisplayed()
        assertFalse(SessionPrefs.railLabels(activity))
    }

    @Test
    fun downloadsGoThroughThePickedMirrorAndProxy() {
        val url = "https://github.com/a/b/releases/download/v1/x.tar.zst"
        openLauncherSetup()
        // The download-mode control opens the mode choice, and choosing a mirror reveals the
        // mirror selector.
        rule.onNodeWithTag("download-mode").performScrollTo().performClick()
        click(text(R.string.setup_download_mirror))
        rule.onNodeWithTag("download-mirror").performScrollTo().performClick()
        click("ghproxy.net")
        // In mirror mode, the first candidate is the mirror's prefix followed by the whole
        // original URL.
        assertEquals("https://ghproxy.net/$url", DownloadSource.candidates(url).first())
        click(text(R.string.setup_download_proxy))
        rule.onNodeWithContentDescription(text(R.string.setup_download_proxy)).performTextReplacement("http://proxy.lan:8080/")
        rule.onNodeWithText(text(R.string.common_ok)).performClick()
        rule.waitForIdle()
        assertEquals("proxy.lan:8080", DownloadSource.proxyHostPort(activity))
    }

    @Test
    fun theMirrorProbeMovesTheFastestAnsweringMirrorFirst() {
        val url = "https://github.com/a/b/releases/download/v1/x.tar.zst"
        // Only this one mirror gets an answer to the probe request, so it is the only one that can
        // move up.
        web.answer("https://ghfast.top/https://raw.githubusercontent.com/Droid-Deck/TaldeVik/main/README.md", "# TaldeVik")
        // Before the probe, the default order puts a different mirror at index 1; after the probe,
        // the answering mirror takes that place.
        assertEquals("https://gh-proxy.com/$url", DownloadSource.candidates(url)[1])
        openLauncherSetup()
        click(text(R.string.setup_download_probe_run))
        waitFor { DownloadSource.candidates(url)[1] == "https://ghfast.top/$url" }
        // requests confirms that the probe asked for this file through the mirror.
        assertTrue("raw.githubusercontent.com/Droid-Deck/TaldeVik/main/README.md" in web.requests)
    }

    @Test
    fun wirelessDebuggingPairingStartsWithItsGuide() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        openLauncherSetup()
        click(text(R.string.setup_adb_pairing))
        // Pairing starts the pairing service and opens the guide activity.
        assertEquals(WirelessAdbPairingService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(PairingGuideActivity::class.java.name, startedNext()!!.component!!.className)
    }

    @Test
    fun aSwitchStopsTheRunningSessionBeforeTheNextStarts() {
        // With a session running, a pending switch shows the running program's name and a stop
        // control instead of launching.
        SessionState.running = true
        SessionState.program = "Portal"
        val next = Intent(activity, SessionActivity::class.java)
        onUi { pendingSwitch = next }
        rule.onNodeWithText("Portal").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.drawer_stop)).performClick()
        rule.waitForIdle()
        // Stop only raises stopRequested; nothing launches while running stays true.
        assertTrue(SessionState.stopRequested)
        assertNull(startedNext())
        SessionState.running = false
        // Once running is cleared, the pending switch goes ahead; peek waits for the launch
        // without consuming it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(next.component, startedNext()!!.component)
    }

    @Test
    fun lowSpaceOffersTheStoragePageOrPlayingAnyway() {
        // Writing a byte count to lowSpace raises the low space dialog.
        onUi { lowSpace = 1_500_000_000 }
        val requests = StorageState.openRequests
        rule.onNodeWithText(text(R.string.low_space_free)).performClick()
        rule.waitForIdle()
        // The free-space choice adds one to StorageState.openRequests, clears lowSpace and opens
        // the storage page.
        assertEquals(requests + 1, StorageState.openRequests)
        assertNull(activity.lowSpace)
        rule.onNodeWithText(text(R.string.page_storage)).assertIsDisplayed()
        Espresso.pressBack()

        onUi { lowSpace = 1_500_000_000 }
        // Play anyway sets lowSpaceDismissed and then starts SessionActivity with the mode extra
        // checked below.
        rule.onNodeWithText(text(R.string.low_space_play)).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(StorageState.lowSpaceDismissed)
        val session = startedNext()!!
        assertEquals(SessionActivity::class.java.name, session.component!!.className)
        assertEquals("steam", session.getStringExtra("mode"))
    }

    @Test
    fun thePlacementCheckCanBeSkippedIntoTheLaunch() {
        // lowSpaceDismissed is set first so that the low space dialog does not come between the
        // skip and the launch.
        StorageState.lowSpaceDismissed = true
        onUi { placementCheck = true }
        rule.onNodeWithTag("hand-camera-check").assertIsDisplayed()
        // Skipping clears placementCheck and starts SessionActivity.
        rule.onNodeWithTag("hand-camera-skip").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertNull(activity.placementCheck)
        assertEquals(SessionActivity::class.java.name, startedNext()!!.component!!.className)
    }

    @Test
    fun resetTakesTheSettingsAndClosesTheDialog() {
        // Reset must turn rail captions back on but keep the roms folder, so both are changed
        // first.
        SessionPrefs.setRailLabels(activity, false)
        SessionPrefs.setRomsDir(activity, "/roms")
        openLauncherSetup()
        click(text(R.string.reset_settings_confirm))
        rule.onNodeWithText(text(R.string.reset_settings_title)).assertIsDisplayed()
        // The confirm text is on both the Setup row and the dialog button; onLast picks the last
        // match, the dialog's.
        rule.onAllNodesWithText(text(R.string.reset_settings_confirm)).onLast().performClick()
        rule.waitForIdle()
        assertFalse(activity.showResetSettings)
        // Reset removes the railLabels key rather than writing its default, and the test waits
        // because it happens after the click.
        waitFor { !SessionPrefs.sessionPrefs(activity).contains("railLabels") }
        assertEquals("/roms", SessionPrefs.romsDir(activity))
    }

    @Test
    fun aResetShowsTheDefaultCaptionsAndDownloadSourceAtOnce() {
        openLauncherSetup()
        rule.onNodeWithTag("rail-labels").performScrollTo().performClick()
        rule.onNodeWithTag("download-mode").performScrollTo().performClick()
        click(text(R.string.setup_download_direct))
        click(text(R.string.reset_settings_confirm))
        rule.onAllNodesWithText(text(R.string.reset_settings_confirm)).onLast().performClick()
        // Both show their defaults on the same tab, the rail with its captions.
        waitFor { shown(text(R.string.rail_apps)) && shown(text(R.string.setup_download_auto)) }
    }

    @Test
    fun aLaunchFloodsBeforeItStartsAndAReturnDrawsBack() {
        val game = Intent(activity, SessionActivity::class.java)
        // A Press carries the touch point and the intent; setting flood runs the flood, launches
        // the intent and then sets flood back to null.
        onUi { flood = FrontEndActivity.Press(Offset(20f, 30f), game) }
        waitFor { activity.flood == null }
        assertEquals(game.component, startedNext()!!.component)
        // After the launch, the progress stays at 1 and the touch point stays published in
        // LaunchOrigin.flooding.
        assertEquals(1f, activity.floodProgress)
        assertEquals(Offset(20f, 30f), LaunchOrigin.flooding)

        // A Return with a colour and a point runs the flood in reverse, ending with the progress
        // at 0 and the origin cleared.
        onUi { returning = FrontEndActivity.Return(0xFF3366FF.toInt(), Offset(20f, 30f)) }
        waitFor { activity.returning == null }
        assertEquals(0f, activity.floodProgress)
        assertNull(LaunchOrigin.flooding)
    }

    @Test
    fun aCompatibilityLaunchShowsItsProgressAndCanBeReloadedOrCancelled() {
        var reloads = 0
        // The third value, 3_000, is shown as "3 s" after the hint text, so it is displayed in
        // whole seconds.
        val loading = FrontEndActivity.CompatLaunch.Loading("Unpacking", 40, 3_000, null, false, false)
        onUi { compatLaunch = FrontEndActivity.CompatLaunch(loading) { reloads++ } }
        rule.onNodeWithText(text(R.string.load_compat_title)).assertIsDisplayed()
        rule.onNodeWithText("Unpacking").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.load_compat_hint) + " 3 s").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.load_reload)).performClick()
        // Each tap on Reload calls the lambda given to CompatLaunch once.
        assertEquals(1, reloads)
        // Back closes the compat launch and sets compatLaunch to null.
        Espresso.pressBack()
        rule.waitForIdle()
        assertNull(activity.compatLaunch)

        val ended = FrontEndActivity.CompatLaunch.Loading("Ready", 100, 9_000, null, false, true)
        onUi {
            // With the last Loading flag true and compatFlood set, the flood runs until
            // compatFlood is null again; Cancel still closes the launch after that.
            compatLaunch = FrontEndActivity.CompatLaunch(ended, null)
            compatFlood = Color.Red
        }
        waitFor { activity.compatFlood == null }
        rule.onNodeWithText(text(R.string.common_cancel)).performClick()
        rule.waitForIdle()
        assertNull(activity.compatLaunch)
    }
}
