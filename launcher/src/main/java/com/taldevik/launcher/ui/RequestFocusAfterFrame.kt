package com.taldevik.launcher.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusAfterFrame(first: FocusRequester) {
    // Wait for the next frame before requesting focus.
    withFrameNanos {}
    // Failure is swallowed, since the target may still be absent.
    runCatching { first.requestFocus() }
}
