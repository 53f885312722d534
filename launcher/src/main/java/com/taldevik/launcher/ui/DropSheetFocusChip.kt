package com.taldevik.launcher.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Keyboard: after a delay and one frame, focus the chip of the selected tab. */
internal suspend fun dropSheetFocusChip(chipFocus: List<FocusRequester>, state: DropSheetState) {
    delay(Motion.ms(300))
    // Waiting one frame lets the chips be laid out before focus is requested.
    withFrameNanos { }
    // Failures are swallowed, so an out-of-range tab or unattached requester leaves focus
    // unchanged.
    runCatching { chipFocus[state.tab].requestFocus() }
}
