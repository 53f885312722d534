/*
 * Renders the Proton releases page from caller-supplied state: one row per release, plus at most
 * one busy operation described by busyId, stage and percent. Each row's status text and buttons
 * come from its installed and queued fields combined with busyId, runtimeReady and sessionRunning.
 * User choices go back only through the install, cancel, remove and back callbacks. The page keeps
 * no state of its own besides the menu host, so every change must arrive as new arguments.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

// Dedicated Proton surface: lists the releases with install, remove and cancel-queued actions.
@Composable
fun ProtonPage(
    rows: List<ProtonRow>,
    busyId: String?,
    stage: String?,
    percent: Int,
    runtimeReady: Boolean,
    sessionRunning: Boolean,
    onInstall: (String) -> Unit,
    onCancel: (String) -> Unit,
    onRemove: (String) -> Unit,
    onBack: () -> Unit,
) {
    val menuHost = rememberMenuHost()
    val c = MaterialTheme.colorScheme

    // The menu host created above is passed to SettingsPage as its host.
    SettingsPage(
        host = menuHost,
        title = stringResource(R.string.setup_tool_protons),
        onBack = onBack,
        eyebrow = stringResource(R.string.setup_title),
        lede = stringResource(R.string.proton_lede),
    ) {
        // The runtime note and the stop-session note are checked independently, so both can appear
        // together above the compatibility note.
        if (!runtimeReady) {
            Text(stringResource(R.string.content_needs_runtime),
                fontSize = 12.sp, color = c.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
        }
        if (sessionRunning) {
            Text(stringResource(R.string.proton_stop_first),
                fontSize = 12.sp, color = c.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
        }
        // The label is resolved once and reused both in the compatibility note and in the status
        // of every installed row.
        val steamLabel = stringResource(R.string.steam_compat_label)
        Text(stringResource(R.string.proton_compatible_note, steamLabel),
            fontSize = 12.sp, color = c.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))

        SettingsGroup(stringResource(R.string.proton_available)) {
            rows.forEach { row ->
                val status = when {
                    // Installed takes precedence over queued, so a row that is both installed and
                    // queued shows the installed text.
                    row.installed != null -> stringResource(
                        R.string.proton_installed_compatible, row.installed, steamLabel)
                    row.queued -> stringResource(R.string.proton_queued)
                    else -> stringResource(R.string.proton_not_installed)
                }
                SettingsRow(row.name, status, nav = false, trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Remove needs three things: no operation in progress, a ready runtime and
                        // no running session.
                        if (row.installed != null) {
                            SecondaryButton(stringResource(R.string.store_remove),
                                enabled = busyId == null && runtimeReady && !sessionRunning,
                                onClick = { onRemove(row.id) })
                        } else if (busyId != null) {
                            // Another Proton operation is active; this row
                            // only shows a disabled button until it ends.
                            val queuedLabel = if (busyId == row.id)
                                // While an operation is in progress, the busy row's disabled
                                // button reads installing and every other uninstalled row's reads
                                // install.
                                R.string.store_installing else R.string.store_install
                            SecondaryButton(stringResource(queuedLabel),
                                enabled = false, onClick = {})
                        } else {
                            // Install is offered only when nothing is busy, and it still needs a
                            // ready runtime and no running session.
                            SecondaryButton(
                                text = stringResource(R.string.proton_install_now),
                                enabled = runtimeReady && !sessionRunning,
                                onClick = { onInstall(row.id) })
                        }
                        // Cancel-queued appears only for uninstalled queued rows while nothing is
                        // busy, so queued rows cannot be cancelled here during an operation.
                        // Unlike install, it is gated by sessionRunning alone, not by
                        // runtimeReady.
                        if (row.queued && row.installed == null && busyId == null) {
                            SecondaryButton(stringResource(R.string.proton_cancel_queued),
                                enabled = !sessionRunning,
                                onClick = { onCancel(row.id) })
                        }
                    }
                })
                // Inline progress beneath the row of the release that is
                // currently busy; cancel lives in the queued-row button above.
                if (busyId == row.id) {
                    Column(Modifier.fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                        // A null stage shows the starting text. A non-negative percent is
                        // formatted together with the stage, for example stage Extracting with
                        // percent 40. A negative percent shows the stage text alone.
                        val label = when {
                            stage == null -> stringResource(R.string.store_starting)
                            percent >= 0 -> stringResource(R.string.store_busy_percent_short, stage, percent)
                            else -> stage
                        }
                        Text(label,
                            fontSize = 13.sp, color = c.onSurfaceVariant,
                            modifier = Modifier.padding(bottom = 5.dp))
                        // A non-negative percent drives a determinate bar, so 40 becomes 0.4. A
                        // negative percent falls through to an indeterminate bar, matching the
                        // stage-only label above.
                        if (percent >= 0) {
                            LinearProgressIndicator(progress = { percent / 100f },
                                modifier = Modifier.fillMaxWidth().height(4.dp))
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(4.dp))
                        }
                    }
                }
            }
        }
    }
}
