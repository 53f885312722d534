/*
 * Checks that resuming the front end while a second display exists starts DualScreenActivity on
 * that display, and that a tile tapped in that panel switches the front end's tab. The display is
 * added after the rule has already resumed the activity, so the test pauses and resumes it to
 * replay the launch. DualScreenPanel keeps its state outside the activity, so it is hidden after
 * every test.
 */
package com.taldevik.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.taldevik.launcher.ui.DualScreenActivity
import com.taldevik.launcher.ui.DualScreenPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The panel on a device's second screen: the front end's sections, one tap away. */
@RunWith(RobolectricTestRunner::class)
class DualScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    /**
     * Hidden on the UI thread so the next test does not begin with the panel already marked as
     * shown.
     */
    @After
    fun closePanel() = rule.runOnUiThread { DualScreenPanel.hide() }

    @Test
    fun aSecondScreenShowsTheSectionsAndATileOpensItsSectionOnTheFrontEnd() {
        val second = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        // Dropping to STARTED and back to RESUMED runs onResume again, now with the display
        // present.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(DualScreenActivity::class.java.name, started.intent.component!!.className)
        // The target display id travels in the launch options bundle under the platform's
        // launchDisplayId key.
        assertEquals(second, started.options.getInt("android.activity.launchDisplayId"))

        Robolectric.buildActivity(DualScreenActivity::class.java, started.intent).setup()
        rule.onNodeWithTag("dual-rail-stores").performClick()
        rule.waitForIdle()
        assertEquals("stores", rule.activity.frontEnd.tab)
        assertEquals(second, DualScreenPanel.shownOn)
    }
}
