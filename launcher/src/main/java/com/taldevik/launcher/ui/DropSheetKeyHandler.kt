/*
 * Handles key events for the open drop sheet. A D-pad down press closes it through dropSheetClose,
 * and both the press and the release of that key are reported as consumed.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.KeyEvent

private class DropSheetKeyHandler(
    private val state: DropSheetState,
    private val inputMode: InputModeManager,
    private val thisDropSheet: BoxWithConstraintsScope,
    private val buttonFocus: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(k: KeyEvent): Boolean {
        val e = k.nativeKeyEvent
        // Any other key returns false, so it goes on to other handlers.
        if (e.keyCode != android.view.KeyEvent.KEYCODE_DPAD_DOWN) return false
        // Close on press; the key is consumed on release as well.
        if (e.action == android.view.KeyEvent.ACTION_DOWN) {
            dropSheetClose(state, inputMode, thisDropSheet, buttonFocus)
        }
        return true
    }
}
