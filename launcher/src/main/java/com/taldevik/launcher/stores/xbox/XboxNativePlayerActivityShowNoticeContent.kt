package com.taldevik.launcher.stores.xbox

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.DialogProperties

import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.focusGlide
import com.taldevik.launcher.ui.GlideAlertDialog

/**
 * Holds the values the notice dialog shows; webPlayer is passed through to the confirm action
 * unchanged.
 */
private class XboxNativePlayerActivityShowNoticeContent(
    private val activity: XboxNativePlayerActivity,
    private val webPlayer: Boolean,
    private val title: String,
    private val text: String,
) {
    @Composable
    fun Content() {
        TaldeVikTheme {
            val openFocus = remember { FocusRequester() }
            // runCatching keeps the dialog from crashing if focus is requested before the button's
            // focusRequester is attached; the confirm button then simply starts unfocused.
            LaunchedEffect(Unit) { runCatching { openFocus.requestFocus() } }
            // Clicking outside does not dismiss; only back or an explicit button press closes the
            // notice, and back finishes the activity.
            GlideAlertDialog(
                onDismissRequest = remember(activity) { { activity.finish() } },
                confirmButton = { noticeButton("完成", openFocus) { noticeConfirmButton(activity, openFocus, webPlayer) } },
                dismissButton = { noticeButton("离开试玩", null) { noticeDismissButton(activity) } },
                title = { noticeTitle(title) },
                text = { noticeText(text) },
                properties = DialogProperties(dismissOnClickOutside = false),
            )
        }
    }

    @Composable
    private fun noticeButton(label: String, focusRequester: FocusRequester?, onClick: () -> Unit) {
        // Only the confirm button receives the requester, so initial focus lands on it rather than
        // on the leave button.
        val buttonModifier = if (focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        TextButton(
            onClick = onClick,
            modifier = buttonModifier
                .onKeyEvent(
                    remember(onClick) {
                        // The gamepad A button also triggers the click
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.ButtonA) {
                                // Consuming ButtonA key-down here means the click runs once per
                                // press, and returning true keeps the event from reaching other
                                // handlers.
                                onClick()
                                true
                            } else {
                                false
                            }
                        }
                    },
                )
                .focusGlide(shape = CircleShape),
        ) {
            Text(label)
        }
    }

}
