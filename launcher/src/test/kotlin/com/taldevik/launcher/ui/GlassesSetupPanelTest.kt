/*
 * Shows the glasses setup panel on its own in a plain activity, under the graphite theme, and
 * checks what it offers with no glasses connected. The scope and connect texts must show, and
 * neither the display tab nor the game-on group may be there.
 */
package com.taldevik.launcher.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.taldevik.launcher.ComposeHost
import com.taldevik.launcher.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlassesSetupPanelTest {
    /**
     * Order 0 sets up ComposeHost before the activity rule starts.
     */
    @get:Rule(order = 0)
    val host = ComposeHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun withNoGlassesConnectedThePanelAsksToConnectThem() {
        compose.setContent { TaldeVikTheme("graphite") { GlassesSetupPanel() } }
        compose.onNodeWithText(compose.activity.getString(R.string.setup_glasses_scope)).assertIsDisplayed()
        compose.onNodeWithText(compose.activity.getString(R.string.setup_glasses_connect)).assertIsDisplayed()
        // No glasses, no tabs or settings groups.
        compose.onNodeWithTag("setup-glasses-tab-display").assertDoesNotExist()
        compose.onNodeWithText(compose.activity.getString(R.string.glasses_game_on)).assertDoesNotExist()
    }
}
