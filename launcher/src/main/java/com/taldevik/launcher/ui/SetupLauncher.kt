/*
 * Builds the Launcher tab of Setup as a column of grouped rows, most of which set a flag on
 * FrontEndActivity that shows one of its pages or dialogs. Page rows first set
 * SetupTabs.openLauncher, so closing the page comes back to this tab. The download source group
 * and the agent toggle are rebuilt or re-read whenever activity.integrationChanged changes. Stored
 * download settings are read during composition and read again only when a local revision counter
 * is bumped after each write. The stores row records its own bounds on screen, so the step popover
 * it opens through Steps.ask can step out beside it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.PairingGuideActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.WirelessAdbPairingService

/**
 * Setup → Launcher: the launcher's own settings. Rows open the front end's pages and dialogs, the
 * runtime release, the download source, the rail captions, the stores' settings step, wireless debugging pairing and
 * the agent.
 */
@Composable
fun SetupLauncher(activity: FrontEndActivity, actions: FrontEndActions) {
    val context = LocalContext.current
    // One menu host serves every toggle and choice row in this tab, including those inside the
    // download source group.
    val host = rememberMenuHost()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsGroup(stringResource(R.string.setup_tab_launcher)) {
            // The same activity::offerRuntime action both installs and updates; only the texts
            // change with frontEnd.ready.
            ActionRow(
                stringResource(R.string.runtime_actions_title),
                stringResource(if (activity.frontEnd.ready) R.string.runtime_installed else R.string.content_needs_runtime),
                stringResource(if (activity.frontEnd.ready) R.string.common_update else R.string.install),
                activity::offerRuntime,
                activity.runtimeProgress,
            )
            // When romsDir is null, the row shows the roms_none text in its place.
            SettingsRow(
                stringResource(R.string.roms_title), activity.romsDir ?: stringResource(R.string.roms_none),
                onClick = { activity.showRoms = true },
            )
            // A page takes the place of the whole front end; closing it comes back to this tab.
            SettingsRow(stringResource(R.string.page_performance), null, onClick = {
                SetupTabs.openLauncher = true
                activity.showPerformance = true
            })
            SettingsRow(stringResource(R.string.page_components), null, onClick = {
                SetupTabs.openLauncher = true
                activity.showComponents = true
            })
            SettingsRow(stringResource(R.string.setup_tool_protons), null, onClick = {
                SetupTabs.openLauncher = true
                activity.showProtons = true
            })
            SettingsRow(stringResource(R.string.page_mapping), null, onClick = {
                SetupTabs.openLauncher = true
                activity.showMapping = true
            })
            SettingsRow(stringResource(R.string.page_storage), null, onClick = {
                SetupTabs.openLauncher = true
                activity.showStorage = true
            })
            // There is no local copy of the state: the row shows RailLabels.shown and writes any
            // change through RailLabels.set.
            ToggleRow(
                host, "rail-labels", stringResource(R.string.setup_rail_labels),
                stringResource(R.string.setup_rail_labels_hint), RailLabels.shown,
            ) { RailLabels.set(context, it) }
        }
        // Read again after a reset.
        key(activity.integrationChanged) { DownloadSourceGroup(host) }
        SettingsGroup(stringResource(R.string.rail_stores)) {
            // The stores' settings open in a step beside their row.
            val state = remember { derivedStateOf { activity.frontEnd } }
            val accent = LocalPalette.current.signal
            // Holds Rect.Zero until the first layout, then the row's bounds in root coordinates,
            // which is what StepAsk.at expects.
            var at by remember { mutableStateOf(Rect.Zero) }
            Box(Modifier.onGloballyPositioned { at = it.boundsInRoot() }) {
                SettingsRow(stringResource(R.string.stores_settings_eyebrow), null, onClick = {
                    Steps.ask(storesSettingsStep(at, state, actions, accent))
                })
            }
        }
        SettingsGroup(stringResource(R.string.setup_advanced)) {
            // The pairing service starts before the guide; if PairingGuideActivity.start returns
            // false, the service is cancelled again so it does not run without its guide.
            SettingsRow(stringResource(R.string.setup_adb_pairing), stringResource(R.string.setup_adb_pairing_hint), onClick = {
                WirelessAdbPairingService.start(context)
                if (!PairingGuideActivity.start(context, null)) WirelessAdbPairingService.cancel(context)
            })
            // Keyed on integrationChanged, so the stored flag is read again after a reset;
            // otherwise this local state carries the toggle's value.
            var agent by remember(activity.integrationChanged) { mutableStateOf(AgentAccess.commandsEnabled(context)) }
            ToggleRow(
                host, "agent-commands", stringResource(R.string.setup_agent_commands),
                stringResource(R.string.setup_agent_commands_hint), agent,
            ) {
                // The local state is set first, so the toggle flips at once; the stored flag is
                // then written to match.
                agent = it
                AgentAccess.setCommandsEnabled(context, it)
            }
            // This row only raises showResetSettings; the reset itself happens behind the
            // confirmation dialog.
            ActionRow(
                stringResource(R.string.setup_reset),
                stringResource(R.string.reset_settings_text),
                stringResource(R.string.reset_settings_confirm),
                { activity.showResetSettings = true },
            )
        }
    }
}

/** Where downloads from GitHub come from: directly, through a mirror or a custom prefix, over a proxy. */
@Composable
private fun DownloadSourceGroup(host: MenuHost) {
    val context = LocalContext.current
    // Bumped by every change, so the stored values are read again.
    var revision by remember { mutableIntStateOf(0) }
    // Names the field whose text dialog is open, "custom" or "proxy"; null means no dialog is
    // open.
    var editing by remember { mutableStateOf<String?>(null) }
    // Every stored read here is remembered against revision, so each write followed by revision++
    // makes all rows read storage again.
    val mode = remember(revision) { DownloadSource.mode(context) }
    SettingsGroup(stringResource(R.string.setup_download_source)) {
        ChoiceRow(
            host, "download-mode", stringResource(R.string.setup_download_mode), null,
            listOf(
                DownloadSource.MODE_AUTO to stringResource(R.string.setup_download_auto),
                DownloadSource.MODE_DIRECT to stringResource(R.string.setup_download_direct),
                DownloadSource.MODE_MIRROR to stringResource(R.string.setup_download_mirror),
                DownloadSource.MODE_CUSTOM to stringResource(R.string.setup_download_custom),
            ),
            mode,
        ) { DownloadSource.setMode(context, it); revision++ }
        // The mirror choice appears only in mirror mode; each mirror's host serves as both its key
        // and its label.
        if (mode == DownloadSource.MODE_MIRROR) {
            ChoiceRow(
                host, "download-mirror", stringResource(R.string.setup_download_mirror), null,
                DownloadSource.MIRRORS.map { it.host to it.host }, remember(revision) { DownloadSource.mirror(context) },
            ) { DownloadSource.setMirror(context, it); revision++ }
        }
        // The custom prefix row appears only in custom mode and opens the text dialog for
        // "custom".
        if (mode == DownloadSource.MODE_CUSTOM) {
            SettingsRow(
                stringResource(R.string.setup_download_custom), remember(revision) { DownloadSource.custom(context) },
                onClick = { editing = "custom" },
            )
        }
        // The proxy row is shown whatever the mode, because the proxy applies on top of any
        // source.
        SettingsRow(
            stringResource(R.string.setup_download_proxy), remember(revision) { DownloadSource.proxyHostPort(context) },
            onClick = { editing = "proxy" },
        )
        // The probe action runs DownloadSource::probe directly and changes no state here, so
        // revision is not bumped.
        ActionRow(
            stringResource(R.string.setup_download_probe), stringResource(R.string.setup_download_probe_hint),
            stringResource(R.string.setup_download_probe_run), DownloadSource::probe,
        )
    }
    // The dialog's initial text is read from storage when it is composed, not through revision; on
    // submit the value is written and revision is bumped, and on dismiss editing is cleared.
    editing?.let { field ->
        TextEntryDialog(
            title = stringResource(if (field == "custom") R.string.setup_download_custom else R.string.setup_download_proxy),
            initial = if (field == "custom") DownloadSource.custom(context) else DownloadSource.proxyHostPort(context),
            number = false,
            confirm = stringResource(R.string.common_ok),
            onSubmit = {
                if (field == "custom") DownloadSource.setCustom(context, it) else DownloadSource.setProxy(context, it)
                revision++
            },
            onDismiss = { editing = null },
            tag = "download-$field",
        )
    }
}
