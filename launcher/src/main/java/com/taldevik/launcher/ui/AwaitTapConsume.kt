package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Consume the first down of a gesture, whether or not it was already consumed. */
internal suspend fun AwaitPointerEventScope.awaitTapConsume() {
    // Taking consumed downs too means a child's handled tap is still swallowed here.
    awaitFirstDown(requireUnconsumed = false).consume()
}
