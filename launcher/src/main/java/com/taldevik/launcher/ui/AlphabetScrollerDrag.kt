package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Follows one pointer from its first down: jumps to its y position on the press and on every
 * following event, consuming each change, until the pointer is lifted or gone; then clears
 * the dragging state.
 */
suspend fun AwaitPointerEventScope.alphabetScrollerDrag(jump: (Float) -> Unit, dragging: MutableState<String?>) {
    val down = awaitFirstDown()
    down.consume()
    jump(down.position.y)
    while (true) {
        val event = awaitPointerEvent()
        // No change for the first pointer means it left the stream, so the loop ends as if it were
        // lifted.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()
        jump(change.position.y)
    }
    // Runs after either break, passing null for the dragging state.
    dragging.value = null
}
