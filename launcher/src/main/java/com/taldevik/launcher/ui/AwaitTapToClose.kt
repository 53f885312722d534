package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Waits for an unconsumed down; a tap already taken by a child does not close.
 */
internal suspend fun AwaitPointerEventScope.awaitTapToClose(close: () -> Unit) {
    // Consume the tap so it isn't handled again underneath, then close.
    awaitFirstDown().consume()
    close()
}
