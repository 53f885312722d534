/*
 * Builds a Steam root on disk with one installed game and one leftover prefix, lets StorageState
 * scan it, and then walks the front end to the storage page to remove the leftover. The scan is
 * shared process state, so it is forced fresh before the page opens. waitFor idles the main looper
 * between polls so that results posted there arrive. cleanUp removes the root and clears
 * SessionState.running so later tests start from nothing.
 */
package com.taldevik.launcher

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.RealLstat
import com.taldevik.launcher.storage.StorageState
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The storage page, opened from Setup → Launcher, with a game and a leftover under the app's Steam root. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealLstat::class])
class StoragePageTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * The Steam root for arm64; every file in this test is written under it.
     */
    private val steam get() = SessionPrefs.steamRoot(activity, "arm64")
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()
    }

    /**
     * Creates the parent folders and fills the file with 8192 bytes, so the scan sees a non-zero
     * size.
     */
    private fun file(rel: String) = File(steam, rel).apply { parentFile?.mkdirs(); writeBytes(ByteArray(8192) { 1 }) }

    @After
    fun cleanUp() {
        SessionState.running = false
        steam.deleteRecursively()
    }

    @Test
    fun thePageShowsTheScanAndRemovesALeftover() {
        // A manifest for appid 100 with installdir GameA makes Game A installed, and
        // compatdata/100 is its prefix. compatdata/200 has no manifest, so it becomes the
        // leftover.
        File(steam, "steamapps/appmanifest_100.acf").apply {
            parentFile?.mkdirs()
            writeText("\"AppState\"\n{\n\t\"appid\"\t\t\"100\"\n\t\"name\"\t\t\"Game A\"\n\t\"StateFlags\"\t\t\"4\"\n" +
                "\t\"installdir\"\t\t\"GameA\"\n}\n")
        }
        file("steamapps/common/GameA/game.bin")
        file("steamapps/compatdata/100/pfx/user.reg")
        // 200 was uninstalled after it was played: its prefix holds a save.
        val save = file("steamapps/compatdata/200/pfx/drive_c/save.dat")
        // A scan another test left in this process would be reused by the page.
        StorageState.refresh(activity, force = true)
        waitFor { !StorageState.scanning }

        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        rule.onNodeWithText(text(R.string.page_storage)).performScrollTo().performClick()
        rule.onNodeWithText("Game A").performScrollTo()
        rule.onNodeWithText(text(R.string.storage_leftover, 200)).performScrollTo()
        // The first remove button only asks. The last node with the same text is the
        // confirmation's button.
        rule.onAllNodesWithText(text(R.string.storage_remove)).onFirst().performScrollTo().performClick()
        // Nothing goes before the confirmation.
        assertTrue(save.exists())
        rule.onAllNodesWithText(text(R.string.storage_remove)).onLast().performClick()
        waitFor { !StorageState.cleaning }
        // Only the leftover's prefix is deleted; the installed game's prefix stays.
        assertFalse(File(steam, "steamapps/compatdata/200").exists())
        assertTrue(File(steam, "steamapps/compatdata/100/pfx/user.reg").exists())
        rule.onNodeWithText(text(R.string.storage_leftover, 200)).assertDoesNotExist()
        Espresso.pressBack()
        // Back leaves the storage page for Setup with its Launcher tab still selected.
        rule.onNodeWithTag("setup-tab-launcher").assertIsSelected()
    }
}
