/*
 * Compose controls for itch game updates, all driven by the shared ItchUpdates object. The check
 * button reads ItchUpdates.checkingKey to decide whether it is enabled, and calls checkGame. The
 * update button appears only when ItchUpdates.available has an entry for the game's key, and then
 * calls start. A replaced upload instead sets a local flag that opens ReplacedDialog. Starting the
 * update from that dialog calls the same start method.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.itch.ItchUpdate
import com.taldevik.launcher.stores.itch.ItchUpdates

/** Button that re-checks this game for updates. Disabled while
 * a check is in flight. */
@Composable
fun ItchCheckButton(installed: InstalledStoreGame) {
    val context = LocalContext.current
    // checkingKey is compared with null, not with this game's key, so a check running for any game
    // disables this button too.
    IconAction(
        icon = Icons.Filled.Refresh,
        label = stringResource(R.string.store_check_updates),
        tag = "game:check-updates",
        enabled = ItchUpdates.checkingKey == null,
        onClick = { ItchUpdates.checkGame(context, installed) },
    )
}

/** Update button for one installed game. Renders nothing when
 * no update is available. A replaced upload asks for
 * confirmation first; otherwise the update starts immediately. */
@Composable
fun ItchUpdateButton(installed: InstalledStoreGame, enabled: Boolean) {
    val context = LocalContext.current
    // The early return leaves the composable empty, and the remember below runs only while an
    // update exists for this key.
    val update = ItchUpdates.available[installed.key] ?: return
    // Kept across recompositions, so the dialog stays open until onDismiss clears the flag.
    var confirmReplace by remember { mutableStateOf(false) }
    SecondaryButton(
        text = stringResource(R.string.common_update),
        enabled = enabled,
        onClick = {
            if (update.replaced) confirmReplace = true
            else ItchUpdates.start(context, installed, update)
        },
    )
    // onDismiss resets the flag, which removes the dialog from the composition.
    if (confirmReplace) {
        ReplacedDialog(installed, update, onDismiss = { confirmReplace = false })
    }
}

@Composable
private fun ReplacedDialog(
    installed: InstalledStoreGame,
    update: ItchUpdate,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val shown = rememberShown(onDismiss)
    // Close only sets shown.targetState to false and never calls onDismiss directly; onDismiss is
    // passed to rememberShown instead.
    val close = { shown.targetState = false }
    AppDialog(shown = shown, onDismiss = close, testTag = "itchUpdate", false, maxWidth = 460.dp) {
        DialogTitleRow(installed.sidecar.title, close)
        Text(
            stringResource(
                R.string.stores_itch_update_replaced,
                // Fall back to the upload id when the filename is blank.
                update.filename.ifBlank { update.uploadId },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // close() runs before start, so the dialog is already closing when the update begins.
            PrimaryButton(
                text = stringResource(R.string.common_update),
                onClick = {
                    close()
                    ItchUpdates.start(context, installed, update)
                },
            )
            // Cancel only closes the dialog, so no update starts.
            SecondaryButton(text = stringResource(R.string.common_cancel), onClick = { close() })
        }
    }
}
