package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Initial focus for the confirm dialog lands on cancel, so a stray press does not confirm.
 */
private class ConfirmDialogFocusLambda(
    private val cancel: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Move focus to the cancel button; a failed request is ignored.
        runCatching { cancel.requestFocus() }
    }
}
