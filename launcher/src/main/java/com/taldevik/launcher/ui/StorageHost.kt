/*
 * Builds the storage settings page from the shared StorageState. On entry the page asks for a
 * refresh once, then reads the report, the scanning and cleaning flags and the last error from
 * that state, so it recomposes as a scan fills them in. The default-storage group always shows.
 * The clean-up, game-data, leftover, component and desktop groups appear only once a report
 * exists. Each removable row stores a remembered pending item; a ConfirmDialog shows while that
 * item is non-null, clears it, then calls the matching StorageState action, while dismissing only
 * clears it.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.files.InAppFilePicker
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.storage.ComponentUsage
import com.taldevik.launcher.storage.FlatpakUsage
import com.taldevik.launcher.storage.GameUsage
import com.taldevik.launcher.storage.Leftover
import com.taldevik.launcher.storage.StorageReport
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.StoreInstallRoot
import java.io.File

/** The storage page: where new games go, the safe clean-up, each game's data, leftovers and components. */
@Composable
fun StorageHost(onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, the refresh runs once each time the page enters composition, so reopening the
    // page rescans but recompositions do not.
    LaunchedEffect(Unit) { StorageState.refresh(context) }
    val report = StorageState.report
    // True while either a scan or a clean-up runs; handed to every group below so their rows see
    // the same flag.
    val busy = StorageState.scanning || StorageState.cleaning
    SettingsPage(
        rememberMenuHost(), stringResource(R.string.page_storage), onBack = onClose,
        lede = report?.let { stringResource(R.string.storage_free, gb(it.free), gb(it.total)) },
    ) {
        DefaultStorageGroup()
        // The last error shows above the groups even when there is no report yet, such as after a
        // failed scan.
        StorageState.lastError?.let { Note(it) }
        if (report != null) {
            SettingsGroup(stringResource(R.string.storage_clean)) {
                ActionRow(
                    stringResource(R.string.storage_clean),
                    stringResource(R.string.storage_clean_hint, gb(StorageState.safeBytes(report))),
                    stringResource(R.string.storage_clean),
                    { StorageState.clean(context, StorageState.SAFE) {} },
                )
            }
            // Game data, components and desktop apps all come from the same report, so one refresh
            // updates all three groups together.
            GameDataView(report, busy, context)
            ComponentsView(report.components, busy, context)
            DesktopView(report.flatpakApps, busy, context)
        }
    }
}

/** Each game's prefix, shaders and workshop data, then what uninstalled games left behind. */
@Composable
private fun GameDataView(report: StorageReport, busy: Boolean, ctx: Context) {
    // Each kind of removal has its own pending state, so a prefix reset and a leftover removal
    // have separate dialogs.
    val confirmPrefix = remember { mutableStateOf<GameUsage?>(null) }
    val confirm = remember { mutableStateOf<Leftover?>(null) }
    SettingsGroup(stringResource(R.string.storage_game_data)) {
        GameDataViewContent(report.games, busy, ctx, confirmPrefix)
    }
    if (report.leftovers.isNotEmpty()) {
        SettingsGroup(stringResource(R.string.storage_leftovers)) {
            report.leftovers.forEachIndexed { i, leftover ->
                ItemRow(
                    label = stringResource(R.string.storage_leftover, leftover.appId),
                    detail = (leftover.prefix ?: leftover.shaders)?.path.orEmpty(),
                    bytes = leftover.bytes,
                    last = i == report.leftovers.lastIndex,
                    action = { GameDataViewRemoveButton(busy, leftover, confirm) },
                )
            }
            // The bulk clean-up row appears only when at least one leftover is flagged safe; if
            // none are, each must be removed on its own.
            if (report.leftovers.any { it.safe }) {
                SettingsRow(stringResource(R.string.storage_leftovers_safe), null) { GameDataViewCleanButton(busy, ctx) }
            }
        }
    }
    // gameName names the game in the dialog, so a game the scan found no name for shows its app
    // id. Clearing the pending item before the reset closes the dialog on the next recomposition.
    confirmPrefix.value?.let { g ->
        ConfirmDialog(
            stringResource(R.string.storage_reset_prefix), gameName(g), stringResource(R.string.storage_reset_prefix),
            onConfirm = {
                confirmPrefix.value = null
                StorageState.resetPrefix(ctx, g)
            },
            onDismiss = { confirmPrefix.value = null },
        )
    }
    // Uses the same pattern as the prefix dialog: clear the pending leftover, then ask
    // StorageState to remove it.
    confirm.value?.let { leftover ->
        ConfirmDialog(
            stringResource(R.string.storage_remove), stringResource(R.string.storage_leftover, leftover.appId),
            stringResource(R.string.storage_remove),
            onConfirm = {
                confirm.value = null
                StorageState.removeLeftover(ctx, leftover)
            },
            onDismiss = { confirm.value = null },
        )
    }
}

/** The downloaded components, then the Proton originals they replaced; unused ones can be removed. */
@Composable
private fun ComponentsView(components: List<ComponentUsage>, busy: Boolean, ctx: Context) {
    val confirm = remember { mutableStateOf<ComponentUsage?>(null) }
    // partition puts the matches first, so originals are the entries with a protonId and packages
    // are the rest.
    val (originals, packages) = components.partition { it.protonId != null }
    val palette = LocalPalette.current
    SettingsGroup(stringResource(R.string.page_components)) {
        // The note shows only when there are no components at all; a list holding only originals
        // still shows them, without the note.
        if (components.isEmpty()) Note(stringResource(R.string.components_none))
        packages.forEachIndexed { i, usage ->
            ItemRow(
                label = componentLabel(usage),
                detail = usage.version,
                bytes = usage.bytes,
                last = i == packages.lastIndex && originals.isEmpty(),
                tags = { ComponentsViewTagLambda(usage, palette)() },
                action = { ComponentsViewRemoveLambda(usage, busy, confirm)() },
            )
        }
        // The originals are drawn by a returned composable that is invoked at once, and they share
        // the same confirm state as the packages.
        ComponentsViewRowsLambda(originals, MaterialTheme.colorScheme, busy, confirm)()
    }
    confirm.value?.let { usage ->
        ConfirmDialog(
            stringResource(R.string.storage_remove), componentLabel(usage), stringResource(R.string.storage_remove),
            onConfirm = {
                confirm.value = null
                StorageState.removeComponent(ctx, usage)
            },
            onDismiss = { confirm.value = null },
        )
    }
}

/** The desktop (Flatpak) apps and what each takes; each can be uninstalled. */
@Composable
private fun DesktopView(apps: List<FlatpakUsage>, busy: Boolean, ctx: Context) {
    val confirm = remember { mutableStateOf<FlatpakUsage?>(null) }
    // The confirm state is remembered before this return, so the remember call runs on every
    // composition; with no apps, neither the group nor a pending dialog is drawn.
    if (apps.isEmpty()) return
    SettingsGroup(stringResource(R.string.rail_desktop)) {
        apps.forEachIndexed { i, app ->
            ItemRow(app.name, app.id, app.bytes, i == apps.lastIndex) { DesktopViewUninstallButton(busy, app, confirm) }
        }
    }
    confirm.value?.let { app ->
        ConfirmDialog(
            stringResource(R.string.storage_uninstall), app.name, stringResource(R.string.storage_uninstall),
            onConfirm = {
                confirm.value = null
                StorageState.uninstallFlatpak(ctx, app.id)
            },
            onDismiss = { confirm.value = null },
        )
    }
}

/** Where new store games are installed: asked each time, internal storage, the card, or a chosen folder. */
@Composable
private fun DefaultStorageGroup() {
    val ctx = LocalContext.current
    val open = remember { mutableStateOf(false) }
    // SessionPrefs is read only on the first composition; after that, defaultStorageGroupPick
    // keeps this state and the preference in step.
    val value = remember { mutableStateOf(SessionPrefs.defaultStorage(ctx)) }
    val revision = remember { mutableIntStateOf(0) }
    // Each value keyed on revision is recomputed only when revision changes, which happens after a
    // folder is picked; otherwise the volume list is read once.
    val detected = remember(revision.intValue) { StoreInstallRoot.targets(ctx).firstOrNull { it.removable } }
    val customPath = remember(revision.intValue) { SessionPrefs.defaultStorageFolder(ctx) }
    val customTarget = remember(revision.intValue) { StoreInstallRoot.folderTarget(ctx) }
    // The chip shows only the folder's last path segment: for /storage/card/Games this is Games.
    val customLabel = File(customPath).name
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val dir = result.data?.data?.path ?: return@rememberLauncherForActivityResult
        SessionPrefs.setDefaultStorageFolder(ctx, dir)
        // Picking a folder also switches the default to "external", the kind whose chip shows the
        // saved folder.
        defaultStorageGroupPick(ctx, value, open, "external")
        // Bumping revision makes the detected volume, saved folder and folder target be read
        // again.
        revision.intValue++
    }
    val title = stringResource(R.string.storage_default_title)
    // For "external", the chip prefers the saved folder's name, then the detected removable
    // volume's label, then the generic text. "internal" has its own text, and any other value
    // shows the ask text.
    val chip = when (value.value) {
        "internal" -> stringResource(R.string.storage_default_internal)
        "external" -> if (customPath.isNotBlank()) customLabel else detected?.label ?: stringResource(R.string.storage_default_external)
        else -> stringResource(R.string.storage_default_ask)
    }
    SettingsGroup(title) {
        SettingsRow(title, null) {
            // The content composable returns a composable lambda, and the trailing () calls it
            // here, inside the row.
            DefaultStorageGroupBoxContent(
                chip, title, open, ctx, detected, customPath, pickFolder, customLabel, customTarget, value, revision,
            )()
        }
    }
}

/** Stores [kind] as the default storage and closes the menu. */
internal fun defaultStorageGroupPick(ctx: Context, value: MutableState<String>, open: MutableState<Boolean>, kind: String) {
    // The choice is saved first, then mirrored into the chip's state, then the menu is closed.
    SessionPrefs.setDefaultStorage(ctx, kind)
    value.value = kind
    open.value = false
}

/** Closes the menu and opens the folder picker at the saved folder, else at the detected volume. */
internal fun defaultStorageGroupChooseFolder(
    customPath: String,
    detected: StoreInstallRoot.Target?,
    pickFolder: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
    open: MutableState<Boolean>,
) {
    open.value = false
    // The picker starts at the saved folder when one is set; otherwise it starts at the detected
    // volume's root, or with no starting path when neither exists.
    pickFolder.launch(
        InAppFilePicker.buildDirIntent(
            ctx, ctx.getString(R.string.storage_default_choose_folder), customPath.ifBlank { null } ?: detected?.root?.path,
        ),
    )
}

/** A component's name, with the Proton build it came with for an original. */
internal fun componentLabel(usage: ComponentUsage): String =
    usage.protonName?.let { "${usage.comp} · $it" } ?: usage.comp

/** A game's name, its app id when the scan found none. */
internal fun gameName(g: GameUsage): String = g.name.ifBlank { g.appId.toString() }
