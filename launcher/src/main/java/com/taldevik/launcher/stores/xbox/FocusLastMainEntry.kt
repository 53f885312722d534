package com.taldevik.launcher.stores.xbox

import androidx.compose.ui.focus.FocusRequester

/** Request focus on the last main menu entry while the menu shows its main page. */
private suspend fun XboxCloudPlayerActivity.focusLastMainEntry(
    entries: List<FocusRequester>,
) {
    if (menuPage == "") {
        // Index is clamped to 0..5; runCatching swallows failures, such as shorter lists or
        // requesters not yet attached.
        runCatching { entries[lastMainEntry.coerceIn(0, 5)].requestFocus() }
    }
}
