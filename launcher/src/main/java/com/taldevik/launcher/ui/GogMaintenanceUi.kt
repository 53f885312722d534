/*
 * Renders the GOG maintenance controls for one installed game: a state-dependent action row, a
 * menu of maintenance operations, a patch picker dialog and a confirmation dialog for a prepared
 * proposal. Menu and dialog choices pass through a local prepare step that asks GogMaintenance for
 * a Proposal on the IO dispatcher. A non-null proposal opens the confirmation dialog, and its
 * apply button hands the proposal to GogMaintenance.enqueue. Shared UI state lives in remembered
 * MutableState holders, and the busy flag is raised before the background steps here so buttons
 * stay disabled while they run. Download progress and update-check results come from StoresState
 * and GogMaintenance.checks, keyed by the game's sidecar id.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.GameSource
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gog.GogFiles
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import com.taldevik.launcher.stores.gog.GogOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each call keeps its UI state in remember blocks, so values survive recomposition but reset when
 * the composable leaves the composition. Download and check state is read from StoresState and
 * GogMaintenance, not kept here.
 */
@Composable
fun GogMaintenanceActions(game: InstalledStoreGame) {
    val ctx = LocalContext.current
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    val patches = remember { mutableStateOf<List<GogOfflineDownload>?>(null) }
    val proposal = remember { mutableStateOf<GogMaintenance.Proposal?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val resumePatch = remember { mutableStateOf(false) }
    // Download entries are keyed by store and id, so a sidecar id of 42 reads the entry "gog:42".
    // The apply failure path below builds the same string.
    val key = "gog:${game.sidecar.id}"
    val active = StoresState.download(key)
    // A missing entry counts as idle. Only an entry whose isActive is true switches the action row
    // to download controls and disables the maintenance button.
    val busyDown = active?.isActive == true
    // Null until GogMaintenance has a result for this id. Every read below goes through a safe
    // call, so a missing check shows no update button and no reason text.
    val check = GogMaintenance.checks[game.sidecar.id]
    // Keyed on the folder path, so the background check runs once when the row first appears and
    // again only if that path changes, not on every recomposition.
    LaunchedEffect(game.folder.path) {
        GogMaintenance.check(ctx, game)
    }

    // Look for an interrupted patch each time the menu opens.
    LaunchedEffect(menu.value, busyDown) {
        // The effect also restarts when busyDown flips, so Recover is rechecked if a download
        // starts or stops while the menu is open. Closing the menu ends the effect here without
        // touching resumePatch.
        if (!menu.value) return@LaunchedEffect
        // Hides Recover while the IO check runs, so a true left from an earlier opening is not
        // offered before the new result arrives.
        resumePatch.value = false
        // isPatchInProgress returns a Result, so a failure becomes the inline error text instead
        // of throwing out of the effect.
        val result = withContext(Dispatchers.IO) { isPatchInProgress(game) }
        result.onSuccess { resumePatch.value = it }
        result.onFailure { error.value = it.message }
    }

    // Shared by the menu, the update button and both dialogs. It closes the menu and the patch
    // picker, raises busy, clears any old error, then asks GogMaintenance for a proposal on the IO
    // dispatcher. A success stores the proposal, which opens the confirmation dialog, and a
    // failure only sets the error. busy is lowered after either outcome. A selected download is
    // passed only by the PATCH rows of the picker.
    fun prepare(operation: GogOperation, selected: GogOfflineDownload? = null) {
        menu.value = false
        patches.value = null
        busy.value = true
        error.value = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    GogMaintenance.prepare(ctx, game, operation, selected)
                }
            }.onSuccess {
                proposal.value = it
            }.onFailure {
                error.value = it.message
            }
            busy.value = false
        }
    }

    when {
        // Branches are tried in order and only the first match renders. An active download
        // therefore hides the resume and update buttons even when a journal exists or an update is
        // available.
        busyDown -> {
            // The `busyDown` branch is only taken when `active?.isActive == true`, so `active`
            // is non-null here.
            val entry = active!!
            ActionChip(downloadLabel(entry), false)
            // Entries that cannot be interrupted get no pause control, only the in-session note.
            if (entry.interruptible) {
                SecondaryButton(
                    text = stringResource(
                        if (entry.state == DownloadState.PAUSED) {
                            R.string.stores_dl_resume
                        } else {
                            R.string.stores_dl_pause
                        }
                    ),
                    onClick = {
                        if (entry.state == DownloadState.PAUSED) {
                            DownloadQueue.resume(ctx, key)
                        } else {
                            DownloadQueue.pause(key)
                        }
                    },
                )
            } else {
                Text(
                    stringResource(R.string.gog_patch_in_session),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Either an uninstalled sidecar or an existing journal file in the game folder shows the
        // resume button. Its click handler comes from GogResumeAction with the same state holders
        // as this composable.
        !game.sidecar.isInstalled() || GogFiles.journal(game.folder).exists() -> {
            SecondaryButton(
                text = stringResource(R.string.gog_resume),
                onClick = GogResumeAction(scope, proposal, ctx, game, error, busy),
                modifier = Modifier.testTag("gog-resume"),
            )
        }

        check?.state == GogMaintenance.State.AVAILABLE -> {
            // check is non-null here because its state matched. A null or blank version falls back
            // to the title: null becomes "" and then the game title, so the label never shows an
            // empty version.
            val target = check.version.orEmpty().ifBlank { game.sidecar.title }
            SecondaryButton(
                text = stringResource(R.string.gog_update, target),
                onClick = { prepare(GogOperation.UPDATE) },
                enabled = !busy.value,
                modifier = Modifier.testTag("gog-update"),
            )
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // LocalPillButtons chooses between an icon action and a text button. Both toggle the same
        // menu flag and show the checking label while busy. Both are disabled while busy or while
        // a download is active.
        if (LocalPillButtons.current) {
            Box(
                Modifier.testTag("gog-maintenance"),
                contentAlignment = Alignment.TopStart,
            ) {
                IconAction(
                    icon = Icons.Outlined.Build,
                    label = stringResource(
                        if (busy.value) R.string.common_checking else R.string.gog_maintenance
                    ),
                    tag = "game:gog-maintenance",
                    onClick = { menu.value = !menu.value },
                    enabled = !busy.value && !busyDown,
                )
            }
        } else {
            SecondaryButton(
                text = stringResource(
                    if (busy.value) R.string.common_checking else R.string.gog_maintenance
                ),
                onClick = { menu.value = !menu.value },
                enabled = !busy.value && !busyDown,
                modifier = Modifier.testTag("gog-maintenance"),
            )
        }
        // The menu sits in the same top-start Box as its button, so it anchors there. Closing it
        // only clears the menu flag.
        AnchoredMenu(
            open = menu.value,
            onClose = { menu.value = false },
            ariaLabel = stringResource(R.string.gog_maintenance),
        ) { first ->
            MenuItem(stringResource(R.string.common_update)) {
                prepare(GogOperation.UPDATE)
            }
            // The menu's focus requester is attached to this Check item. Unlike the launch-time
            // check, this call passes true and does not raise busy, so the maintenance button
            // stays enabled while it runs.
            MenuItem(stringResource(R.string.gog_check), focusRequester = first) {
                menu.value = false
                GogMaintenance.check(ctx, game, true)
            }
            MenuItem(
                stringResource(R.string.gog_repair),
                modifier = Modifier.testTag("gog-repair"),
            ) {
                prepare(GogOperation.REPAIR)
            }
            MenuItem(
                stringResource(R.string.gog_patches),
                modifier = Modifier.testTag("gog-patches"),
            ) {
                // busy is raised before launching so the button shows the checking label at once.
                // loadOfflinePatches receives the patches, error and busy holders and updates them
                // from the coroutine.
                menu.value = false
                busy.value = true
                scope.launch {
                    loadOfflinePatches(ctx, game, patches, error, busy)
                }
            }
            MenuItem(stringResource(R.string.gog_refresh)) {
                prepare(GogOperation.REFRESH)
            }
            // Offered only after the menu-open effect has found an interrupted patch.
            if (resumePatch.value) {
                MenuItem(
                    stringResource(R.string.gog_recover),
                    modifier = Modifier.testTag("gog-recover"),
                ) {
                    menu.value = false
                    busy.value = true
                    scope.launch {
                        // Only a failure is reported. A successful recovery leaves no message
                        // here, and busy is lowered either way.
                        runCatching { withContext(Dispatchers.IO) { recoverPatchAction(ctx, game) } }
                            .onFailure { error.value = it.message }
                        busy.value = false
                    }
                }
            }
        }
    }
    // Only FAILED and UNKNOWN checks show a reason, and only when it is not blank. The state
    // comparison succeeding makes check non-null inside.
    if (check?.state == GogMaintenance.State.FAILED || check?.state == GogMaintenance.State.UNKNOWN) {
        check.reason?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = c.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    // The picker opens whenever patches is non-null, including an empty list, which then shows the
    // no-patches text.
    patches.value?.let { choices ->
        val shown = rememberShown { patches.value = null }
        // Closing only sets the shown target to false. The patches state is cleared by the
        // callback given to rememberShown, not by close itself.
        val close = { shown.targetState = false }
        AppDialog(
            shown = shown,
            onDismiss = close,
            testTag = "gogPatches",
            maxWidth = 460.dp,
        ) {
            DialogTitleRow(stringResource(R.string.gog_patches), close)
            Text(
                game.sidecar.title,
                color = c.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                stringResource(R.string.gog_patch_requirements),
                color = c.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            if (choices.isEmpty()) {
                Text(
                    stringResource(R.string.gog_no_patches),
                    color = c.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row closes the picker and prepares a PATCH with that download. prepare also
                // sets patches to null.
                choices.forEach { item ->
                    ListRow(onClick = { close(); prepare(GogOperation.PATCH, item) }) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                item.name,
                                color = c.onBackground,
                                fontSize = 14.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                item.version,
                                color = c.onSurfaceVariant,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // A size of 0 or less hides the size label, so only positive sizes reach
                        // formatBytes.
                        item.size.takeIf { it > 0 }?.let {
                            Text(formatBytes(it), color = c.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
            // Refresh goes through prepare, which sets patches to null, so the picker is removed
            // without calling close.
            SecondaryButton(
                stringResource(R.string.gog_refresh),
                onClick = { prepare(GogOperation.REFRESH) },
            )
        }
    }
    // A non-null proposal opens the confirmation dialog. As with the picker, closing clears it
    // through the rememberShown callback.
    proposal.value?.let { value ->
        val shown = rememberShown { proposal.value = null }
        val close = { shown.targetState = false }
        AppDialog(
            shown = shown,
            onDismiss = close,
            testTag = "gogMaintenance",
            maxWidth = 460.dp,
        ) {
            DialogTitleRow(
                stringResource(
                    when (value.operation) {
                        GogOperation.UPDATE -> R.string.common_update
                        GogOperation.REPAIR -> R.string.gog_repair_action
                        GogOperation.PATCH -> R.string.gog_open_patch
                        GogOperation.REFRESH -> R.string.gog_refresh_action
                    }
                ),
                close,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Blank parts are dropped before joining. Title "Foo" with an empty version shows
                // "Foo", and with version "1.2" it shows "Foo · 1.2".
                Text(
                    listOf(
                        game.sidecar.title,
                        value.before.version,
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = c.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Repair shows no target line. For the other operations the patch name wins, then
                // the target version, then the build. With no patch and a null or blank version,
                // the build string is shown.
                if (value.operation != GogOperation.REPAIR) {
                    Text(
                        value.patch?.name
                            ?: value.target.version.orEmpty().ifBlank { value.target.build },
                        color = c.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(shape12)
                    .background(c.surface.copy(alpha = 0.65f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GogMetric(
                    stringResource(R.string.gog_download_label),
                    formatBytes(value.downloadBytes),
                    Modifier.weight(1f),
                )
                // PATCH and REFRESH label diskBytes as an estimate, while UPDATE and REPAIR use
                // the plain space label.
                GogMetric(
                    stringResource(
                        if (
                            value.operation == GogOperation.PATCH ||
                            value.operation == GogOperation.REFRESH
                        ) {
                            R.string.gog_space_estimate_label
                        } else {
                            R.string.gog_space_label
                        }
                    ),
                    formatBytes(value.diskBytes),
                    Modifier.weight(1f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.gog_managed_files),
                    color = c.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // Extra notes depend on the proposal: fullFiles adds the full-files note, and a
                // PATCH adds the installer note.
                if (value.fullFiles) {
                    Text(
                        stringResource(R.string.gog_full_files),
                        color = c.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (value.operation == GogOperation.PATCH) {
                    Text(
                        stringResource(R.string.gog_patch_installer_note),
                        color = c.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PrimaryButton(
                    text = stringResource(
                        when (value.operation) {
                            GogOperation.UPDATE -> R.string.common_update
                            GogOperation.REPAIR -> R.string.gog_repair_action
                            GogOperation.PATCH -> R.string.gog_open_patch
                            GogOperation.REFRESH -> R.string.gog_refresh_action
                        }
                    ),
                    onClick = {
                        busy.value = true
                        close()
                        scope.launch {
                            // busy is raised and the dialog closed before the coroutine starts, so
                            // the apply action cannot be repeated while enqueue runs.
                            runCatching {
                                // Every operation is queued with its journal written first, so
                                // an interrupted one can be resumed or, for a patch, recovered.
                                // The proposal's operation and target carry the difference.
                                withContext(Dispatchers.IO) {
                                    GogMaintenance.enqueue(ctx, game, value)
                                }
                            }.onFailure {
                                // Failures are reported to shared store state under the same
                                // `gog:<id>` key used for the download entry. They are also
                                // shown inline here.
                                StoresState.fail(
                                    ctx,
                                    "gog:${game.sidecar.id}",
                                    game.sidecar.title,
                                    GameSource.GOG,
                                    it.message,
                                )
                                error.value = it.message
                            }
                            // busy is lowered on both paths, so a failed enqueue leaves the
                            // maintenance button usable again.
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.testTag("gog-apply"),
                )
                SecondaryButton(stringResource(R.string.common_cancel), onClick = close)
            }
        }
    }
    // The inline error stays until the next prepare clears it or a later failure replaces it.
    error.value?.let {
        Text(it, color = c.error, fontSize = 12.sp)
    }

}

/**
 * Stacks a small label over a bold value. Callers pass Modifier.weight(1f), so the two metrics
 * share the row equally.
 */
@Composable
private fun GogMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 15.sp)
        Text(value, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    }
}

/** Resumes the game's unfinished GOG operation: its proposal is rebuilt from the journal and shown. */
internal fun launchResume(
    scope: CoroutineScope,
    proposalState: MutableState<GogMaintenance.Proposal?>,
    context: Context,
    game: InstalledStoreGame,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // busy is set before launching, so buttons disable in the same frame instead of waiting for
    // the coroutine. resumeGogMaintenance receives the proposal, error and busy holders to report
    // back through.
    busyState.value = true
    scope.launch { resumeGogMaintenance(context, game, proposalState, errorState, busyState) }
}

