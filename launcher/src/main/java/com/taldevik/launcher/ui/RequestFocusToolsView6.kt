package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for this requester; any exception thrown by the request is swallowed.
 */
private suspend fun requestFocusToolsView6(requester: FocusRequester) {
    // A failing focus request is ignored.
    runCatching { requester.requestFocus() }
}
