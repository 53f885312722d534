/*
 * Routes a Compose text field's input either to the DualScreenPanel or to the fallback service,
 * choosing each time startInput runs by whether the panel is attached at that moment. The session
 * field records the choice: non-null means the fallback owns input, otherwise the panel gets the
 * calls. The keyboard show/hide and state updates follow that field, so they depend on startInput
 * having run first.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession

/**
 * Sends text input to the [DualScreenPanel] while it is attached, and otherwise to the
 * [fallback] text input service.
 */
class BottomScreenTextInput(private val fallback: TextInputService) : PlatformTextInputService {
    // The fallback keyboard session backing this focus session, if any.
    private var session: TextInputSession? = null

    override fun startInput(
        value: TextFieldValue,
        imeOptions: ImeOptions,
        onEditCommand: (List<EditCommand>) -> Unit,
        onImeActionPerformed: (ImeAction) -> Unit,
    ) {
        // Ends any earlier fallback session first, so switching to the panel does not leave the
        // old keyboard session running.
        session?.let { fallback.stopInput(it) }
        session = null
        if (DualScreenPanel.attached) {
            // The panel's callback value is turned into an edit list by TypingRequest.editsFor
            // before reaching the field.
            DualScreenPanel.startTyping(
                TypingRequest(value, imeOptions, { onEditCommand(TypingRequest.editsFor(it)) }, onImeActionPerformed),
            )
        } else {
            session = fallback.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
        }
    }

    override fun stopInput() {
        session?.let { fallback.stopInput(it) }
        session = null
        // The panel is stopped even when the fallback held the session.
        DualScreenPanel.stopTyping()
    }

    override fun showSoftwareKeyboard() {
        // The local copy lets Kotlin smart-cast the mutable property to non-null.
        val session = session
        if (session != null) session.showSoftwareKeyboard() else DualScreenPanel.showTyping()
    }

    override fun hideSoftwareKeyboard() {
        val session = session
        if (session != null) session.hideSoftwareKeyboard() else DualScreenPanel.hideTyping()
    }

    override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) {
        val session = session
        if (session != null) session.updateState(oldValue, newValue) else DualScreenPanel.updateTyping(newValue)
    }
}
