/*
 * Hosts HandCameraHost on its own and checks the camera placement check it opens. play is Compose
 * state, so setting it recomposes the host. The callbacks count their calls and set play back to
 * null, which lets the tests tell a Play from a Close. One test opens the check through play; the
 * other opens it through HandTracking.requestCheck with play left null.
 */
package com.taldevik.launcher.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.taldevik.launcher.ComposeHost
import com.taldevik.launcher.R
import com.taldevik.launcher.handtracking.HandTracking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandCameraHostTest {
    @get:Rule(order = 0)
    val host = ComposeHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * null means no play is asked for; true asks to play and opens the check.
     */
    private var play by mutableStateOf<Boolean?>(null)
    private var played = 0
    private var closed = 0

    private fun show() = compose.setContent {
        TaldeVikTheme("graphite") {
            HandCameraHost(
                play,
                onAskPermission = {},
                onPlay = { played++; play = null },
                onClose = { closed++; play = null },
            )
        }
    }

    @Test
    fun playOpensThePlacementCheckWhichSaysTheCameraFailedAndCanBeSkipped() {
        // Set before show, so the first composition already has it.
        play = true
        show()
        compose.onNodeWithTag("hand-camera-check").assertIsDisplayed()
        // This device has no camera, so the check reports it instead of advice.
        val failed = compose.activity.getString(R.string.hand_camera_failed)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(failed).fetchSemanticsNodes().isNotEmpty() }
        // With the camera failed there is no Done, so Skip is the only way on.
        compose.onNodeWithTag("hand-camera-done").assertDoesNotExist()
        compose.onNodeWithTag("hand-camera-skip").performClick()
        compose.waitForIdle()
        // Skip counts as playing, not as closing.
        assertEquals(1, played)
        assertEquals(0, closed)
        compose.onNodeWithTag("hand-camera-check").assertDoesNotExist()
    }

    @Test
    fun aCheckRequestOpensTheCheckOnceUntilDone() {
        show()
        compose.onNodeWithTag("hand-camera-check").assertDoesNotExist()
        // A request made after composition opens the check with no play pending.
        HandTracking.requestCheck()
        compose.waitForIdle()
        // Opened this way, the check has Done and no Skip.
        compose.onNodeWithTag("hand-camera-skip").assertDoesNotExist()
        compose.onNodeWithTag("hand-camera-done").performClick()
        compose.waitForIdle()
        // Done counts as closing, and nothing is played.
        assertEquals(1, closed)
        assertEquals(0, played)
        compose.onNodeWithTag("hand-camera-check").assertDoesNotExist()
    }
}
