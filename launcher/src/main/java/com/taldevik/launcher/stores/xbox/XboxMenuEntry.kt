/*
 * Draws one focusable, clickable menu line that also answers the controller's confirm button; the
 * settings panel uses it for its reset entry.
 */
package com.taldevik.launcher.stores.xbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.ui.controllerConfirm
import com.taldevik.launcher.ui.focusGlide

/**
 * One entry of a player's in-stream menu: [label] over its [summary]. A tap or the gamepad's A
 * runs [onPick]; [requester] lets the menu move focus to it, and [onFocused] runs when it gets focus.
 */
@Composable
internal fun XboxMenuEntry(
    label: String,
    summary: String?,
    requester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onPick: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocused?.invoke() }
            .focusGlide()
            .controllerConfirm(onClick = onPick)
            .clickable(onClick = onPick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        Text(label, color = c.onSurface, style = MaterialTheme.typography.bodyLarge)
        summary?.let { Text(it, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}
