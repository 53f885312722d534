/*
 * Dialogs of the front end, all built on the private FrontEndDialog. FrontEndDialog lays out the
 * given (label, action) pairs in order as the confirm row and always adds a Cancel button that
 * calls onDismiss. Each public dialog only supplies its strings and callbacks. The buttons call
 * their own action and never onDismiss, so closing the dialog after an action is left to the
 * caller's callbacks.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/** A dialog of the front end: [title], [text] and its buttons, the first of them as the confirming one. */
@Composable
private fun FrontEndDialog(
    title: String,
    text: @Composable () -> Unit,
    onDismiss: () -> Unit,
    buttons: List<Pair<String, () -> Unit>>,
) {
    // Every button runs just its own action. Only Cancel and a dismiss request call onDismiss.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The buttons appear in list order, so the first pair given is the one shown
                // first.
                buttons.forEach { (label, onClick) ->
                    TextButton(onClick = onClick, modifier = Modifier.focusGlide(CircleShape)) { Text(label) }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                // Every dialog has this same Cancel button, separate from its own buttons.
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(title) },
        text = text,
    )
}

/** The folder the ROMs live in: [current] (null for none), to pick anew or to clear. */
@Composable
fun RomsDialog(current: String?, onPick: () -> Unit, onClear: () -> Unit, onDismiss: () -> Unit) {
    // listOfNotNull drops Clear while no folder is set, so only Pick is offered. With a folder,
    // Clear comes before Pick.
    FrontEndDialog(
        stringResource(R.string.roms_title),
        { Text(current ?: stringResource(R.string.roms_none)) },
        onDismiss,
        listOfNotNull(
            current?.let { stringResource(R.string.roms_clear) to onClear },
            stringResource(R.string.roms_pick) to onPick,
        ),
    )
}

/** What to do with the installed Linux runtime: update it, or remove it. */
@Composable
fun RuntimeActionsDialog(onUpdate: () -> Unit, onRemove: () -> Unit, onDismiss: () -> Unit) {
    // Remove is listed before Update, so it is the first button.
    FrontEndDialog(
        stringResource(R.string.runtime_actions_title),
        { Text(stringResource(R.string.runtime_actions_text)) },
        onDismiss,
        listOf(stringResource(R.string.store_remove) to onRemove, stringResource(R.string.common_update) to onUpdate),
    )
}

/** Before a launch: only [free] bytes are left on the games storage. */
@Composable
fun LowSpaceDialog(free: Long, onFreeSpace: () -> Unit, onPlayAnyway: () -> Unit, onDismiss: () -> Unit) {
    // gb receives the raw byte count. Free Space comes before Play Anyway.
    FrontEndDialog(
        stringResource(R.string.low_space_title),
        { Text(stringResource(R.string.low_space_text, gb(free))) },
        onDismiss,
        listOf(stringResource(R.string.low_space_free) to onFreeSpace, stringResource(R.string.low_space_play) to onPlayAnyway),
    )
}

/** Asks before all settings go back to their defaults; [onConfirm] gets whether the per-game profiles go too. */
@Composable
fun ResetSettingsDialog(onConfirm: (Boolean) -> Unit, onDismiss: () -> Unit) {
    // The switch state is local to this dialog's composition, so each time the dialog opens it
    // starts off.
    var profiles by remember { mutableStateOf(false) }
    // The confirm lambda reads profiles at tap time, so onConfirm gets the switch's current
    // position.
    FrontEndDialog(
        stringResource(R.string.reset_settings_title),
        {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.reset_settings_text))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The weight makes the caption take the spare width, which pushes the switch
                    // to the row's end.
                    Text(stringResource(R.string.reset_settings_profiles), Modifier.weight(1f))
                    ToggleSwitch(profiles, label = stringResource(R.string.reset_settings_profiles)) { profiles = it }
                }
            }
        },
        onDismiss,
        listOf(stringResource(R.string.reset_settings_confirm) to { onConfirm(profiles) }),
    )
}

/** Warns before a Decky plugin is installed from a ZIP file. */
@Composable
fun DeckyZipWarningDialog(onInstall: () -> Unit, onCancel: () -> Unit) {
    // onCancel serves both as the dismiss request and as the Cancel button's action.
    FrontEndDialog(
        stringResource(R.string.decky_zip_title),
        { Text(stringResource(R.string.decky_zip_text)) },
        onCancel,
        listOf(stringResource(R.string.install) to onInstall),
    )
}
