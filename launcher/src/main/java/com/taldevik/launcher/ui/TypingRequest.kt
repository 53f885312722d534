/*
 * A text field value is kept as Compose state, while edits, the IME action and closing are
 * forwarded to callbacks supplied by the owner. send stores the new value before calling onValue,
 * so code reading value inside the callback already sees it. editsFor turns any target value into
 * edit commands that rebuild a buffer to match it.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.DeleteAllCommand
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.SetSelectionCommand
import androidx.compose.ui.text.input.TextFieldValue

/** Editable text state with callbacks for value changes, IME actions and closing. */
class TypingRequest(
    initial: TextFieldValue,
    val imeOptions: ImeOptions,
    private val onValue: (TextFieldValue) -> Unit,
    private val onImeAction: (ImeAction) -> Unit,
    private val onClose: () -> Unit = {},
) {
    // Compose reads of value are tracked, so readers recompose after send changes it.
    var value by mutableStateOf(initial)

    fun send(next: TextFieldValue) {
        value = next
        onValue(next)
    }

    // This reports the configured imeAction, whichever key triggered it.
    fun action() = onImeAction(imeOptions.imeAction)

    fun close() = onClose()

    // editsFor's order matters. Deleting everything first lets the commit insert the full text,
    // with the cursor placed after it; the selection command then overrides that cursor with
    // next's selection.
    companion object {
        /** Edit commands that replace the whole text with [next] and apply its selection. */
        internal fun editsFor(next: TextFieldValue): List<EditCommand> =
            listOf(
                DeleteAllCommand(),
                CommitTextCommand(next.text, 1),
                SetSelectionCommand(next.selection.start, next.selection.end),
            )
    }
}
