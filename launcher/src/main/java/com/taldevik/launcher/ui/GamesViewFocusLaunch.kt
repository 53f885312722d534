/*
 * Moves focus to the launch requester once, ignoring any requestFocus failure.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
private fun GamesViewFocusLaunch(ok: FocusRequester) {
    LaunchedEffect(Unit) {
        runCatching { ok.requestFocus() }
    }
}
