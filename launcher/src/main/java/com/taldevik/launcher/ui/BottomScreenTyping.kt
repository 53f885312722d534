/*
 * Shows a full-screen panel that edits the text of a TypingRequest. The panel keeps a local
 * TextFieldValue and forwards each edit through the request, and it re-syncs only when the
 * request's text differs. When a request appears, it waits briefly, focuses the field and shows
 * the soft keyboard. Any IME action runs the request's action and then onDone, while the header
 * button calls only onDone.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlinx.coroutines.delay

/**
 * Reads false unless a provider supplies another value; because it is a static local, changing the
 * provided value recomposes the whole subtree under the provider.
 */
val LocalBottomTyping = staticCompositionLocalOf { false }

/**
 * Full-screen typing panel for a [TypingRequest]. Each text change is sent
 * through the request; the keyboard action runs the request's action and
 * then [onDone].
 */
@Composable
fun TypingPanel(
    request: TypingRequest, onDone: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Local copy of the editable text, re-created when the request changes.
    val tf = remember(request) { mutableStateOf(request.value) }
    // Pick up changes to the request's text made elsewhere.
    LaunchedEffect(request.value) {
        // Only the text is compared, so a request value with the same text but a different
        // selection leaves the local cursor alone. For example, "abc" with the cursor at 3 does
        // not replace "abc" with the cursor at 1.
        if (request.value.text != tf.value.text) {
            tf.value = request.value
        }
    }
    // Remembered without a key, so the same requester survives request changes, while the effect
    // below refocuses for each new request.
    val focus = remember { FocusRequester() }
    val kbc = LocalSoftwareKeyboardController.current
    // Focus the field and show the IME shortly after the panel appears.
    LaunchedEffect(request) {
        delay(120)
        // runCatching absorbs any exception from requestFocus, such as one raised when the
        // requester is not yet attached, so the keyboard is still shown.
        runCatching { focus.requestFocus() }
        kbc?.show()
    }
    // Both password keyboard types mask the field through PasswordVisualTransformation below.
    val isPassword = request.imeOptions.keyboardType == androidx.compose.ui.text.input.KeyboardType.Password || request.imeOptions.keyboardType == androidx.compose.ui.text.input.KeyboardType.NumberPassword
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.dual_typing_title),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                color = colors.onSurfaceVariant
            )
            // Closes without calling request.action, unlike the IME action below.
            Button(
                onClick = onDone,
                modifier = Modifier.testTag("dual-typing-done")
            ) {
                Text(stringResource(R.string.dual_typing_done))
            }
        }
        OutlinedTextField(
            value = tf.value,
            onValueChange = { newValue ->
                tf.value = newValue
                request.send(newValue)
            },
            modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("dual-typing-field"),
            singleLine = request.imeOptions.singleLine,
            maxLines = if (request.imeOptions.singleLine) 1 else 4,
            textStyle = MaterialTheme.typography.titleLarge,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = request.imeOptions.capitalization, autoCorrect = request.imeOptions.autoCorrect, keyboardType = request.imeOptions.keyboardType, imeAction = request.imeOptions.imeAction
            ),
            keyboardActions = KeyboardActions(
                onAny = {
                    request.action()
                    onDone()
                }
            )
        )
    }
}
