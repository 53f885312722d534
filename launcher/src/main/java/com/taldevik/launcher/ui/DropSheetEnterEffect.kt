/*
 * Launches the sheet's opening animations as sibling coroutines in the caller's scope and returns
 * without waiting for them; chip focus is requested only when input comes from the keyboard.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the opening animations and, in keyboard mode, the chip focus. */
internal suspend fun CoroutineScope.dropSheetEnterEffect(
    state: DropSheetState,
    inputMode: InputModeManager,
    chipFocus: List<FocusRequester>
) {
    launch { dropSheetPhase1(state) }
    launch { dropSheetPhase2(state) }
    launch { dropSheetStartAnimations(state) }
    // Each piece gets its own coroutine, and the fade-in delay grows by index, so piece 2 waits
    // Motion.ms(380 + 2 * 55), which is Motion.ms(490).
    state.pieces.forEachIndexed { i, p -> launch { dropSheetPieceFadeIn(i, p) } }
    if (inputMode.inputMode == InputMode.Keyboard) {
        launch { dropSheetFocusChip(chipFocus, state) }
    }
}
