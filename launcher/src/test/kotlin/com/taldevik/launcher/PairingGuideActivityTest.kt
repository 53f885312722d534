/*
 * Drives the pairing guide with both developer toggles off. It checks that the guide first opens
 * the device-info settings at the build number entry, then, once developer settings read as on,
 * moves to the developer settings at the wireless debugging entry. The guide is started through
 * its start helper, caught from the application's started-activity queue and launched in an
 * ActivityScenario. Each settings page it opens is read back from that same queue, so the reads
 * must come in the order the guide opens the pages.
 */
package com.taldevik.launcher

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The pairing guide leads through the settings one step at a time, as the device's toggles change. */
@RunWith(RobolectricTestRunner::class)
class PairingGuideActivityTest {
    /**
     * An empty compose rule, because the activity is launched by hand from the intent the start
     * helper produces.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachToggleTurnedOnMovesTheGuideToTheNextSettingsPage() {
        // Both toggles are off, so the guide has to begin at the build number step.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        assertTrue(PairingGuideActivity.start(app, settingsDisplay = 0))
        val guide = shadowOf(app).nextStartedActivity
        ActivityScenario.launch<PairingGuideActivity>(guide).use { scenario ->
            rule.waitForIdle()
            rule.onNodeWithText(app.getString(R.string.pairguide_build_number)).assertIsDisplayed()
            // Opening the guide also opened the device-info page, with build_number passed as the
            // fragment argument key so that entry is highlighted.
            var opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, opened.action)
            assertEquals("build_number", opened.getStringExtra(":settings:fragment_args_key"))

            Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
            // The guide only shows the next step after the compose clock moves on, and one second
            // is enough here.
            rule.mainClock.advanceTimeBy(Duration.ofSeconds(1).toMillis())
            rule.waitForIdle()
            rule.onNodeWithText(app.getString(R.string.pairguide_wireless)).assertIsDisplayed()
            opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, opened.action)
            assertEquals("toggle_adb_wireless", opened.getStringExtra(":settings:fragment_args_key"))
            scenario.onActivity { }
        }
    }
}
