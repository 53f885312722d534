package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

@Composable
fun TextEntryDialog(
    title: String,
    initial: String,
    number: Boolean,
    confirm: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    tag: String = "boot-movie-entry",
) {
    // Closing animates: setting targetState to false hides the dialog, and onDismiss is passed to
    // rememberShown rather than called directly, so callers hear of the dismissal from there.
    val shown = rememberShown(onDismiss)
    val close = remember(shown) { { shown.targetState = false } }
    // Seeded once from initial; later changes to initial are ignored while this dialog stays in
    // composition.
    val field = remember { mutableStateOf(initial) }
    // Keyboard Done and the confirm button share this lambda, so both trim the text and close the
    // dialog the same way.
    val submit = remember(onSubmit, close) { { submitText(onSubmit, close, field) } }
    AppDialog(shown, close, testTag = tag, maxWidth = 460.dp) {
        DialogTitleRow(title, close)

        val textValue = currentText(field)
        // Number only changes the keyboard shown; typed text is not filtered, so callers must
        // still parse the result.
        val keyboardType = if (number) KeyboardType.Number else KeyboardType.Text
        val onTextChange = remember { { value: String -> field.value = value } }
        AdbTextField(
            value = textValue,
            onValueChange = onTextChange,
            label = "",
            keyboardType = keyboardType,
            imeAction = ImeAction.Done,
            contentDescription = title,
            onKeyboardAction = submit,
            autoFocus = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                modifier = Modifier.weight(1F),
                onClick = close,
            )
            SecondaryButton(
                text = confirm,
                modifier = Modifier.weight(1F),
                onClick = submit,
            )
        }
    }
}

private fun currentText(field: MutableState<String>): String = field.value

// Hands the trimmed text to the caller, then closes the dialog.
private fun submitText(
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    field: MutableState<String>,
) {
    // Trimmed text is passed even when empty; onSubmit must handle blank input itself.
    onSubmit(field.value.trim())
    onDismiss()
}
