/*
 * Shows TextEntryDialog in TaldeVikTheme on a bare ComponentActivity and checks its two exits.
 * Confirm hands the trimmed text to onSubmit and closes the dialog; cancel closes it with nothing
 * submitted. The dialog is composed only while open is true, and onDismiss clears open, so the
 * dialog leaving composition proves the dismissal ran. The ComposeHost rule is ordered outside the
 * compose rule.
 */
package com.taldevik.launcher.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.taldevik.launcher.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextEntryDialogTest {
    @get:Rule(order = 0)
    val host = ComposeHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val submitted = mutableListOf<String>()
    /**
     * Because open is snapshot state, clearing it recomposes show()'s content without the dialog.
     */
    private var open by mutableStateOf(true)

    private fun show() = compose.setContent {
        TaldeVikTheme("graphite") {
            if (open) TextEntryDialog("Seconds", "12", number = true, confirm = "Set",
                onSubmit = { submitted += it }, onDismiss = { open = false })
        }
    }

    @Test
    fun confirmHandsOnTheTrimmedTextAndCloses() {
        show()
        // The dialog sets this test tag itself; the caller passes no tag.
        compose.onNodeWithTag("boot-movie-entry").assertIsDisplayed()
        compose.onNodeWithText("Seconds").assertIsDisplayed()
        // The field is found by a content description equal to its label. " 34 " must reach
        // onSubmit as "34".
        compose.onNodeWithContentDescription("Seconds").performTextReplacement(" 34 ")
        compose.onNodeWithText("Set").performClick()
        compose.waitForIdle()
        assertEquals(listOf("34"), submitted)
        // Confirm also calls onDismiss, so open goes false.
        assertTrue(!open)
        compose.onNodeWithTag("boot-movie-entry").assertDoesNotExist()
    }

    @Test
    fun cancelClosesWithoutSubmitting() {
        show()
        // Cancel is the dialog's own button text, since the caller passes only the confirm label.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertTrue(submitted.isEmpty())
        assertTrue(!open)
    }
}
