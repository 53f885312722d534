/*
 * Builds the Compose settings UI for the boot movie: a tab group that switches between installed
 * movies, file import, an online repository and sound options. Library state comes from
 * rememberMovies, which reloads a MovieSnapshot on the IO dispatcher every two seconds and reports
 * selection changes through ModeSettingsActions. Picks, removals and conversions are handed to
 * ModeSettingsActions or BootMovieLibrary and followed by a reload or a change callback. The
 * repository tab pages through SteamDeckRepo with produceState blocks keyed on its filters.
 * Installs run in a file-level scope and publish their percentage in a shared state map that
 * allows one install at a time.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SteamDeckRepo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val AFTER_INSTALL = 1

private const val AFTER_USE = 2

private const val AFTER_OPEN = 3

/**
 * Loads the boot movies and reloads them every two seconds, and calls [onChanged] when a reload
 * finds a different selection than the one shown before it.
 *
 * [onChanged] is wrapped in a [rememberUpdatedState], so a caller passing a fresh lambda every
 * recomposition does not restart the polling loop — the effect keys only on [key].
 */
@Composable
internal fun rememberMovies(key: Int, onChanged: () -> Unit): MovieSnapshot? {
    val context = LocalContext.current
    // The polling loop keeps only the application context, so it holds no reference to the
    // Activity behind LocalContext.
    val appContext = context.applicationContext
    // Remembered without a key, so the last snapshot survives a change of key and the first reload
    // after a restart still compares against it.
    var snapshot by remember { mutableStateOf<MovieSnapshot?>(null) }
    val changed by rememberUpdatedState(onChanged)
    LaunchedEffect(key) {
        // Nothing is selected before the first load, so that load never fires onChanged.
        while (true) {
            // Read before the reload so the old and new selection can be compared. Example: the
            // store switches from "a" to "b" between two polls; selected is "a", the new snapshot
            // says "b", and changed() fires once.
            val selected = snapshot?.selected
            snapshot = withContext(Dispatchers.IO) { loadMovieSnapshot(appContext) }
            if (selected != null && selected != snapshot?.selected) changed()
            // The loop ends only when the effect is cancelled: when key changes, which restarts it
            // with an immediate load, or when the caller leaves composition.
            delay(2000)
        }
    }
    return snapshot
}

/**
 * A selectable tab with a glide border, confirmable by controller as well as by click.
 */
@Composable
internal fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Hover, press and focus events for the chip go through this one source, shared by hoverable
    // and clickable, and rememberHot derives the glide highlight from it.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val shape = RoundedCornerShape(8.dp)
    // Selected chips get a tinted fill and a thicker signal-coloured border. controllerConfirm
    // gives the same onClick to controller confirmation, so a click and a controller press both
    // select the tab.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) palette.signal.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(if (selected) 2.dp else 1.dp, if (selected) palette.signal else palette.line, shape)
            .glideBorder(hot, shape, palette.signal)
            .hoverable(interactionSource = interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Tab,
                onClick = onClick,
            )
            .controllerConfirm(onClick = onClick)
            .semantics {
                // Exposes the selection and the label to accessibility services, since the chip is
                // a plain Box rather than a Material tab.
                this.selected = selected
                contentDescription = label
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun BootMovieGroup(
    settings: ModeSettings,
    actions: ModeSettingsActions,
    host: MenuHost,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and Activity re-creation.
    var tab by rememberSaveable { mutableStateOf(MovieTab.INSTALLED) }
    SettingsGroup(stringResource(R.string.boot_movie)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TabChip(stringResource(R.string.boot_movie_tab_installed), tab == MovieTab.INSTALLED, Modifier.weight(1f)) { tab = MovieTab.INSTALLED }
            TabChip(stringResource(R.string.boot_movie_tab_import), tab == MovieTab.IMPORT, Modifier.weight(1f)) { tab = MovieTab.IMPORT }
            TabChip(stringResource(R.string.boot_movie_tab_repo), tab == MovieTab.REPO, Modifier.weight(1f)) { tab = MovieTab.REPO }
            TabChip(stringResource(R.string.boot_movie_tab_sound), tab == MovieTab.SOUND, Modifier.weight(1f)) { tab = MovieTab.SOUND }
        }
        // Only the active tab is composed, so switching away drops that tab's remembered state and
        // cancels its effects, including the polling loops of InstalledTab and RepoTab.
        when (tab) {
            MovieTab.INSTALLED -> InstalledTab(actions)
            MovieTab.IMPORT -> ImportTab(settings, actions)
            MovieTab.REPO -> RepoTab(actions)
            MovieTab.SOUND -> SoundTab(settings, actions, host)
        }
    }
}

@Composable
internal fun InstalledTab(actions: ModeSettingsActions) {
    var browsing by remember { mutableStateOf(false) }
    // Key 0 never changes, so this loop runs for as long as the tab is shown.
    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    // Shows the title of the selected entry. Until the first snapshot arrives, or while the
    // selected id matches no entry, the generic working text stands in.
    val installedValue =
        snapshot?.entries?.firstOrNull { it.id == snapshot.selected }?.title
            ?: stringResource(R.string.common_working)
    SettingsRow(
        title = stringResource(R.string.boot_movie_installed),
        subtitle = installedValue,
    ) {
        SecondaryButton(stringResource(R.string.boot_movie_browse), onClick = {
            browsing = true
        })
    }
    Text(
        text = stringResource(R.string.boot_movie_note),
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Stays true from the tap until saveBootMovieReport clears it, so the button can't start a
    // second save meanwhile.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Evaluated once when the tab enters composition.
    val hasAgentCommands = remember { AgentAccess.commandsEnabled(context) }
    if (hasAgentCommands) {
        SettingsRow(
            title = stringResource(R.string.boot_movie_report),
            subtitle = stringResource(R.string.boot_movie_report_hint),
        ) {
            SecondaryButton(
                stringResource(R.string.boot_movie_report_save),
                enabled = !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // saveBootMovieReport clears saving once the write is over. If the write
                        // throws, the button stays disabled until the tab leaves composition.
                        saveBootMovieReport(context, savingState)
                    }
                },
            )
        }
    }
    if (browsing) {
        InstalledMoviesDialog(actions = actions, onClose = { browsing = false })
    }
}

/**
 * Cover for a [BootMovieLibrary.Entry], cropped to fill a 16:9 card, or an
 * empty card when there is none. The cover file is resolved off the main thread.
 */
@Composable
internal fun MovieCover(entry: BootMovieLibrary.Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Keyed on id and title, so a changed entry restarts the lookup. Until the lookup finishes,
    // cover is null and only the dark card is drawn.
    val cover by produceState<File?>(null, entry.id, entry.title) {
        value = withContext(Dispatchers.IO) {
            loadMovieCover(appContext, entry)
        }
    }
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E1218)),
        contentAlignment = Alignment.TopStart
    ) {
        val image = cover
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Maps a library source key to its label. Any key not listed, including "steam", falls back to the
 * Steam label.
 */
@Composable
internal fun movieSourceLabel(source: String): String =
    stringResource(
        when (source) {
            "import" -> R.string.boot_movie_source_import
            "taldevik" -> R.string.boot_movie_source_taldevik
            "repo" -> R.string.boot_movie_source_repo
            "pointshop" -> R.string.boot_movie_source_pointshop
            else -> R.string.boot_movie_source_steam
        }
    )

/** Verwaltungsliste aller installierten Bootvideos. */
@Composable
internal fun InstalledMoviesDialog(actions: ModeSettingsActions, onClose: () -> Unit) {
    val appContext = androidx.compose.ui.platform.LocalContext.current.applicationContext
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val shown = rememberShown(onClose)
    val closeSelf = { shown.targetState = false }
    // Bumping this counter changes the key of rememberMovies, which restarts its loop and reloads
    // the list at once instead of waiting for the next two-second poll.
    val refreshKey = androidx.compose.runtime.remember { mutableIntStateOf(0) }
    val snapshot = rememberMovies(refreshKey.intValue, actions.onBootMovieChanged)
    // Lokale (optimistische) Auswahl, nur bis der Store bestätigt.
    val pickedKey = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    // Entry whose removal is being confirmed; a non-null value keeps RemoveMovieDialog open.
    val removingState = remember { mutableStateOf<BootMovieLibrary.Entry?>(null) }
    // Non-null while the install confirmation of a Steam movie is open, with the length it is cut to (0: all of it).
    val pendingInstall = remember { mutableStateOf<BootMovieLibrary.Entry?>(null) }
    // Remembered in the dialog rather than per install, so after one confirmation the next install
    // dialog starts at the length chosen last.
    val maxSeconds = remember { mutableIntStateOf(0) }
    // Quellfilter (null = alle), übersteht Neuaufbau der Activity.
    val filterSource = androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // The optimistic pick wins over the stored selection until the effect below clears it.
    // Example: the user taps "b" while the store still says "a"; pickedFile is "b" at once, and
    // when the next snapshot reports "b" the effect key changes and pickedKey goes back to null.
    val pickedFile = pickedKey.value ?: snapshot?.selected
    // Sobald Daten (neu) eintreffen, gilt der Store wieder als alleinige Wahrheit.
    androidx.compose.runtime.LaunchedEffect(snapshot?.selected) {
        pickedKey.value = null
    }
    val removing = removingState.value
    removing?.let { entry ->
        RemoveMovieDialog(
                entry = entry,
                onConfirm = {
                    removingState.value = null
                    scope.launch {
                        // Removal runs on IO. Afterwards the refreshKey bump reloads the list so
                        // the removed row disappears without waiting for a poll, and callers are
                        // told of the change directly rather than through the polling loop's own
                        // check.
                        withContext(Dispatchers.IO) { BootMovieLibrary.remove(appContext, entry.id) }
                        refreshKey.intValue++
                        actions.onBootMovieChanged()
                    }
                },
                onDismiss = { removingState.value = null })
    }
    // While an entry is pending, the install dialog is shown. Confirming goes through
    // onInstallMovieConfirmed with the shared maxSeconds state.
    pendingInstall.value?.let { entry ->
        InstallMovieDialog(entry, maxSeconds,
            onConfirm = { onInstallMovieConfirmed(scope, pendingInstall, actions, appContext, entry, maxSeconds) },
            onDismiss = { pendingInstall.value = null })
    }

    val requester = remember { FocusRequester() }
    val inputMode = androidx.compose.ui.platform.LocalInputModeManager.current
    // Geladene Liste bzw. Filter: bei Tastatur-Eingabe Fokus in die Liste setzen.
    androidx.compose.runtime.LaunchedEffect(snapshot != null, filterSource.value) {
        // The effect keys on whether a snapshot exists, not on the snapshot itself, so the
        // two-second reloads do not pull focus back; only the first load and each filter change
        // do. Focus is moved only in keyboard input mode, which leaves touch input alone.
        if (snapshot != null &&
                inputMode.inputMode == androidx.compose.ui.input.InputMode.Keyboard) {
            focusSoon { requester }
        }
    }

    // Dismissing and the close button both set shown.targetState to false rather than calling
    // onClose directly; onClose is handed to rememberShown instead.
    AppDialog(shown = shown, onDismiss = closeSelf, testTag = "boot-movies") {
        // Filterwerte sind Katalog-Schlüssel; die Anzeige kommt aus movieSourceLabel.
        val filterValues =
                listOf<Pair<String?, String>>(
                        null to androidx.compose.ui.res.stringResource(R.string.store_all)) +
                        listOf("taldevik", "steam", "pointshop", "repo", "import")
                                .map { it to movieSourceLabel(it) }
        val filterMenuOpen = androidx.compose.runtime.remember {
            androidx.compose.runtime.mutableStateOf(false)
        }
        Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                    stringResource(R.string.boot_movie_installed),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f))
            Box(contentAlignment = Alignment.TopStart) {
                // Lokal breiteres Chip-Mindestmaß für den Quellfilter.
                androidx.compose.runtime.CompositionLocalProvider(
                        LocalChipMinWidth provides 100.dp) {
                    // filterSource only ever holds null or a key taken from filterValues, so first
                    // always finds a match here.
                    NavChip(
                            stringResource(R.string.nav_source),
                            filterValues.first { it.first == filterSource.value }.second,
                            focused = false,
                            selected = false) {
                        filterMenuOpen.value = true
                    }
                }
                AnchoredMenu(
                        open = filterMenuOpen.value,
                        onClose = { filterMenuOpen.value = false },
                        minWidth = true) {
                            filterValues.forEach { (value, label) ->
                                StyledMenuItem(label, focused = false) {
                                    filterSource.value = value
                                    filterMenuOpen.value = false
                                }
                            }
                        }
            }
            SmallIconButton(
                    icon = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.common_close),
                    tint = MaterialTheme.colorScheme.error,
                    onClick = closeSelf)
        }
        // Filtering happens in memory on the latest snapshot, so a filter change needs no reload.
        // Example: with the filter "import", only entries whose source is "import" remain; null
        // keeps all entries.
        val rows = snapshot?.entries.orEmpty().filter { filterSource.value == null || it.source == filterSource.value }
        LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by entry id, so list items keep their state when a reload reorders or
            // removes entries.
            itemsIndexed(rows, key = { _, entry -> entry.id }) { index, entry ->
                installedMovieItem(
                    index = index,
                    entry = entry,
                    rows = rows,
                    pickedFile = pickedFile,
                    requester = requester,
                    actions = actions,
                    pickedKey = pickedKey,
                    removing = removingState,
                    installing = pendingInstall,
                )
            }
        }
    }
}

/**
 * One movie of the list: cover, title and source. A tap picks it (shown at once, before the store
 * confirms); imports carry a remove button that asks first. The keyboard focus lands on the picked
 * movie, or on the first row when the filter hides it.
 */
@Composable
private fun installedMovieItem(
    index: Int,
    entry: BootMovieLibrary.Entry,
    rows: List<BootMovieLibrary.Entry>,
    pickedFile: String?,
    requester: FocusRequester,
    actions: ModeSettingsActions,
    pickedKey: MutableState<String?>,
    removing: MutableState<BootMovieLibrary.Entry?>,
    installing: MutableState<BootMovieLibrary.Entry?>,
) {
    val p = LocalPalette.current
    // Compared with pickedFile, so the optimistic pick highlights the row before the store
    // confirms it.
    val picked = entry.id == pickedFile
    // Exactly one visible row carries the focus requester. Example: if the picked movie is the
    // third row of rows, that row gets it; if the filter hides the picked movie, row 0 gets it
    // instead.
    val focusHere = if (rows.any { it.id == pickedFile }) picked else index == 0
    Box(if (focusHere) Modifier.focusRequester(requester) else Modifier) {
        // A tap records the pick locally first and then asks actions to store it.
        ListRow(onClick = { pickedKey.value = entry.id; actions.onBootMovie(entry.id) }) { _ ->
            MovieCover(entry, Modifier.width(96.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.title, color = if (picked) p.signal else p.onSurface, fontSize = 14.sp,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                Text(movieSourceLabel(entry.source), color = p.onSurfaceVariant, fontSize = 12.sp)
            }
            if (picked) Text(stringResource(R.string.boot_movie_in_use), color = p.signal, fontSize = 12.sp)
            // Only removable entries get a delete button, and it opens the confirmation instead of
            // removing at once.
            if (entry.removable) {
                SmallIconButton(Icons.Filled.Delete, stringResource(R.string.boot_movie_remove),
                    MaterialTheme.colorScheme.error) { removing.value = entry }
            }
            // Steam's own movies can be installed as an import, cut to a length.
            if (!entry.removable && entry.file != null) {
                SmallIconButton(Icons.Filled.Download, stringResource(R.string.boot_movie_repo_install), p.signal) {
                    installing.value = entry
                }
            }
        }
    }
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringState(state: MutableState<String>): String = state.value

private fun readEntryState(state: MutableState<BootMovieLibrary.Entry?>): BootMovieLibrary.Entry? = state.value

private fun readOtherStringState(state: MutableState<String>): String = state.value

private fun onInstallMovieConfirmed(
    scope: CoroutineScope,
    pendingInstall: MutableState<BootMovieLibrary.Entry?>,
    actions: ModeSettingsActions,
    context: Context,
    entry: BootMovieLibrary.Entry,
    maxSeconds: MutableIntState,
) {
    // Cleared first so the confirmation dialog closes before the install starts.
    pendingInstall.value = null
    // Launched in the caller's composition scope, so the install and the refresh after it are
    // cancelled if the dialog leaves composition first. The length is read when the coroutine
    // runs, with 0 meaning the whole movie.
    scope.launch {
        actions.onInstallBootMovie(context, entry, readIntState(maxSeconds))
        actions.onRefreshBootMovies()
    }
}

/** Asks before [entry] is installed as an import, cut to [maxSeconds] (the far right end keeps all of it: 0). */
@Composable
private fun InstallMovieDialog(
    entry: BootMovieLibrary.Entry,
    maxSeconds: MutableIntState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The slider's right end. That position stands for "no cut" and is stored as 0.
    val last = BootMovie.MAX_CONVERT_SECONDS
    // The slider and the stored value differ only at the right end: a stored 0 is shown at last,
    // and dragging to last stores 0. Any other value, such as 12, is shown and stored as 12.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(entry.title) },
        text = {
            ValueSlider(
                value = readIntState(maxSeconds).takeIf { it > 0 } ?: last,
                range = 1..last,
                step = 1,
                label = stringResource(R.string.boot_movie_length),
                readout = { context.getString(R.string.boot_movie_seconds, it) },
                onChange = { maxSeconds.intValue = if (it >= last) 0 else it },
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.boot_movie_repo_install))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

@Composable
internal fun RemoveMovieDialog(
    entry: BootMovieLibrary.Entry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only asks. The caller's onConfirm performs the removal, and onDismiss just closes.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(R.string.boot_movie_remove_confirm, entry.title))
        },
        text = {
            Text(stringResource(R.string.boot_movie_remove_message))
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.boot_movie_remove))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

@Composable
internal fun ImportTab(settings: ModeSettings, actions: ModeSettingsActions) {
    SettingsRow(
        title = stringResource(R.string.boot_movie_custom),
        subtitle = stringResource(R.string.boot_movie_custom_hint, 50, 60),
        trailing = {
            val label = when {
                // The label prefers the conversion percentage, then the generic working text while
                // an import runs, and otherwise the import prompt. Example: progress 45 shows the
                // converting text with 45 and fills the button to 0.45.
                settings.bootMovieProgress >= 0 -> stringResource(
                    R.string.boot_movie_converting, settings.bootMovieProgress,
                )
                settings.bootMovieImporting -> stringResource(R.string.common_working)
                else -> stringResource(R.string.boot_movie_import)
            }
            SecondaryButton(
                text = label,
                enabled = !settings.bootMovieImporting,
                // Progress is a percentage; a negative value means no conversion is running.
                progress = settings.bootMovieProgress.takeIf { it >= 0 }?.div(100f),
                onClick = actions.onImportBootMovie,
            )
        },
    )
}

/** Audio: the sound toggle plus the volume and length sliders. The volume
 *  slider is grey while the sound is off; the length slider is grey until
 *  the movie's duration is known. Duration is probed on IO. */
@Composable
internal fun SoundTab(settings: ModeSettings, actions: ModeSettingsActions, host: MenuHost) {
    val context = LocalContext.current.applicationContext
    // Volume and length are read from SessionPrefs once, on entering composition, and written back
    // on every slider change, so the local state and the prefs stay in step.
    var volume by remember { mutableIntStateOf(SessionPrefs.bootMovieVolume(context)) }
    var seconds by remember { mutableIntStateOf(SessionPrefs.bootMovieSeconds(context)) }
    // Probed again whenever the chosen boot movie changes.
    val durationSec by produceState(initialValue = 0, key1 = settings.bootMovie) {
        // Until the probe returns, durationSec is 0, which disables the length slider.
        value = withContext(Dispatchers.IO) { soundDuration(context) }
    }
    // A saved length outside [1, duration) is shown as the full duration.
    val shownSeconds = if (seconds in 1 until durationSec) seconds else durationSec
    ToggleRow(
        host, "boot-movie-sound",
        stringResource(R.string.boot_movie_sound), stringResource(R.string.common_applies_next_session),
        settings.bootMovieSound, onValueChange = actions.onBootMovieSound,
    )
    Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp)) {
        // Moves in steps of 5 over 0..100. The slider is disabled, not hidden, while the sound
        // toggle is off, and each change is saved at once.
        ValueSlider(
            value = volume,
            range = 0..100,
            step = 5,
            enabled = settings.bootMovieSound,
            label = stringResource(R.string.boot_movie_volume),
            readout = { "$it%" },
            onChange = {
                volume = it
                SessionPrefs.setBootMovieVolume(context, it)
            },
        )
    }
    // Length: 0 = full movie. Only enabled when the probe reports more
    // than one second.
    Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp)) {
        // The range never shrinks below 1..2, so the slider has a span even before the duration is
        // known. Example with a 30 s movie: a stored 12 shows 12, a stored 0 or 40 shows 30, and
        // dragging to 30 stores 0.
        ValueSlider(
            value = shownSeconds,
            range = 1..durationSec.coerceAtLeast(2),
            step = 1,
            enabled = durationSec > 1,
            label = stringResource(R.string.boot_movie_length),
            readout = { context.getString(R.string.boot_movie_seconds, it) },
            onChange = {
                // Dragging the far right end means "the whole movie" —
                // store the 0 shortcut instead of exactly the duration.
                val link = if (it >= durationSec) 0 else it
                seconds = link
                SessionPrefs.setBootMovieSeconds(context, link)
            },
        )
    }
    Text(
        text = stringResource(R.string.boot_movie_length_hint),
        modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

// Installs outlive the composable that started them; progress is keyed by post id.
private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
/**
 * Snapshot state map from post id to conversion percent. Every RepoTab reads it, and a non-empty
 * map means an install is running.
 */
private val installProgress = mutableStateMapOf<String, Int>()

@Composable
internal fun RepoTab(actions: ModeSettingsActions) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var repoSort by rememberSaveable { mutableStateOf(SteamDeckRepo.Sort.TRENDING) }
    var repoSource by rememberSaveable { mutableStateOf<String?>(null) }
    var repoQuery by rememberSaveable { mutableStateOf("") }
    var repoPage by rememberSaveable { mutableIntStateOf(1) }
    // Incremented by the retry button, only to re-key the two fetches below.
    var retryNonce by remember { mutableIntStateOf(0) }
    var searchOpen by remember { mutableStateOf(false) }
    var goToOpen by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SteamDeckRepo.Post?>(null) }
    // Ids of repository posts already installed; each load replaces the whole set rather than
    // merging into it.
    var installed by remember { mutableStateOf(setOf<String>()) }
    val movies = rememberMovies(0, actions.onBootMovieChanged)
    val selected = movies?.selected

    // Id of the repo post behind the currently selected boot movie, if any.
    val inUse by produceState<String?>(null, selected) {
        value = withContext(Dispatchers.IO) {
            selected?.let { repoIdInUse(it, context) }
        }
    }
    // Re-read each time the number of entries in installProgress changes, so an install starting
    // or leaving the map triggers a fresh look at what is installed.
    LaunchedEffect(installProgress.size) {
        val ids = withContext(Dispatchers.IO) { loadInstalledRepoIds(context) }
        installed = ids
    }
    val pageResult by produceState<SteamDeckRepo.Page?>(
        null,
        repoSort, repoSource, repoQuery, repoPage, retryNonce,
    ) {
        // Cleared first so a filter or page change shows the working text, not the previous page,
        // while fetching.
        value = null
        value = withContext(Dispatchers.IO) { fetchPage(repoSort, repoSource, repoQuery, repoPage) }
    }
    // Last page for the current filters; null while it is being counted.
    val lastPage by produceState<Int?>(
        null,
        repoSort, repoSource, repoQuery, retryNonce,
    ) {
        // Not keyed on repoPage: the count depends only on the filters, so paging does not trigger
        // a recount.
        value = null
        value = withContext(Dispatchers.IO) { lastPageNumber(repoSort, repoSource, repoQuery) }
    }
    // Narrowing can pull the count under the current page — clamp to the last one.
    LaunchedEffect(lastPage) {
        // Example: lastPage 4 with repoPage 7 sets the page to 4, which re-keys the page fetch.
        lastPage?.let { cap -> if (repoPage > cap) repoPage = cap }
    }

    // Only one install runs at a time.
    val onInstall = remember(context, actions) {
        { post: SteamDeckRepo.Post ->
            if (installProgress.isEmpty()) {
                // The entry is added before the coroutine starts. A second tap in the same frame
                // already sees a non-empty map and is ignored, and the card shows 0 at once.
                installProgress[post.id] = 0
                // installScope is not tied to composition, so leaving the tab does not cancel a
                // running install.
                installScope.launch { installPostAndNotify(context, installProgress, post, actions) }
            }
        }
    }
    // Use runs off the main thread, then notifies callers so that UI depending on the selection
    // refreshes.
    val onPostAction = remember(scope, context, actions) {
        { post: SteamDeckRepo.Post ->
            scope.launch {
                withContext(Dispatchers.IO) { usePost(actions, context, post) }
                actions.onBootMovieChanged()
            }
            // Makes the lambda return Unit rather than the Job from launch, matching the () ->
            // Unit callbacks it is passed to.
            Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Looks like a search field but only opens TextEntryDialog; the query text, or a
                // placeholder, is shown inside.
                ListRow(
                    enabled = true,
                    onClick = remember { { searchOpen = true } },
                ) { _ ->
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        repoQuery.ifEmpty { stringResource(R.string.boot_movie_repo_search) },
                        modifier = Modifier.weight(1f),
                        color = if (repoQuery.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (repoQuery.isNotEmpty()) {
                // Clearing the query also goes back to page 1, which re-keys both fetches.
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_clear),
                    enabled = true,
                    onClick = remember { { repoQuery = ""; repoPage = 1 } },
                )
            }
        }
        // Device filter and sort order each get their own scrolling row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each filter chip resets the page to 1, since the old page number may not exist under
            // the new filter.
            TabChip(stringResource(R.string.boot_movie_repo_all), repoSource == null) {
                repoSource = null; repoPage = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_deck), repoSource == "steam_deck") {
                repoSource = "steam_deck"; repoPage = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_machine), repoSource == "steam_machine") {
                repoSource = "steam_machine"; repoPage = 1
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per Sort value. The exhaustive when means a new Sort value does not compile
            // until it gets a label.
            SteamDeckRepo.Sort.values().forEach { s ->
                TabChip(
                    stringResource(
                        when (s) {
                            SteamDeckRepo.Sort.TRENDING -> R.string.boot_movie_repo_trending
                            SteamDeckRepo.Sort.DOWNLOADS -> R.string.boot_movie_repo_downloads
                            SteamDeckRepo.Sort.LIKES -> R.string.boot_movie_repo_likes
                            SteamDeckRepo.Sort.NEWEST -> R.string.boot_movie_repo_newest
                        }
                    ),
                    repoSort == s,
                ) {
                    repoSort = s
                    repoPage = 1
                }
            }
        }
        // null means loading, Failed offers a retry, and Ok renders the cards and the pager.
        when (val result = pageResult) {
            null -> Text(
                stringResource(R.string.common_working),
                modifier = Modifier.padding(vertical = 12.dp),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is SteamDeckRepo.Page.Failed -> Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.boot_movie_repo_failed), modifier = Modifier.weight(1f),
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Incrementing the nonce re-keys both produceState blocks, so the page and the
                // page count are fetched again.
                SecondaryButton(stringResource(R.string.boot_movie_repo_retry), enabled = true,
                    onClick = remember { { retryNonce++ } })
            }
            is SteamDeckRepo.Page.Ok -> {
                // An empty page still shows the pager below, so the user can step back.
                if (result.posts.isEmpty()) {
                    Text(
                        stringResource(R.string.boot_movie_repo_empty),
                        modifier = Modifier.padding(vertical = 12.dp),
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Two cards per row; a lone last card gets a spacer so it keeps half the width.
                result.posts.chunked(2).forEach { rowPosts ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowPosts.forEach { post ->
                            val isInstalled = post.id in installed
                            val isInUse = post.id == inUse
                            // Percent of this post's install, or null when it is not the one
                            // installing.
                            val progress = installProgress[post.id]
                            // True while any install runs, which disables the install buttons on
                            // every card.
                            val installBusy = installProgress.isNotEmpty()
                            RepoCard(
                                post, isInstalled, isInUse,
                                progress, installBusy,
                                Modifier.weight(1f),
                                remember(post) { { preview = post } },
                                remember(onInstall, post) { { onInstall(post) } },
                                remember(onPostAction, post) { { onPostAction(post) } },
                            )
                        }
                        // Fills the second slot of an odd last row so the lone card keeps half the
                        // width.
                        if (rowPosts.size == 1) Box(Modifier.weight(1f))
                    }
                }
                val pagerPage = repoPage
                val pagerLast = lastPage
                // A page with at least 12 posts is treated as possibly followed by more. RepoPager
                // uses this only while the page count is unknown.
                val pagerHasMore = result.posts.size >= 12
                val setPage = remember { { p: Int -> repoPage = p } }
                val openGoTo = remember { { goToOpen = true } }
                RepoPager(pagerPage, pagerLast, pagerHasMore, setPage, openGoTo)
            }
        }
    }
    if (searchOpen) {
        // The query arrives trimmed. The page resets only when the text actually changed, so
        // confirming the same query keeps the current page.
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_search),
            repoQuery,
            false,
            stringResource(R.string.stores_search_open),
            remember {
                { v: String -> if (v != repoQuery) { repoQuery = v; repoPage = 1 } }
            },
            remember { { searchOpen = false } },
        )
    }
    if (goToOpen) {
        // Input that is not a number is ignored; any other value is clamped. With lastPage 5, "9"
        // goes to 5 and "0" to 1. While lastPage is still null, the upper bound is the typed
        // number itself, so "9" goes to 9.
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_go_to_page),
            repoPage.toString(),
            true,
            stringResource(R.string.common_ok),
            remember {
                { v: String ->
                    v.toIntOrNull()?.let { p ->
                        repoPage = p.coerceIn(1, maxOf(1, lastPage ?: p))
                    }
                    Unit
                }
            },
            remember { { goToOpen = false } },
        )
    }
    // The arguments are recomputed on each recomposition of RepoTab, so the preview's action
    // button follows an install started from it.
    preview?.let { post ->
        PreviewDialog(
            post,
            post.id in installed,
            post.id == inUse,
            installProgress[post.id],
            installProgress.isNotEmpty(),
            remember(onInstall, post) { { onInstall(post) } },
            remember(onPostAction, post) { { onPostAction(post) } },
            remember { { preview = null } },
        )
    }
}

// One repository card: its thumbnail, play overlay, title, info line and action row.
@Composable
internal fun RepoCard(
    post: SteamDeckRepo.Post,
    installed: Boolean,
    selected: Boolean,
    badge: Int?,
    busy: Boolean,
    modifier: Modifier,
    onAction: () -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    val p = LocalPalette.current
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    // Interaction source for the thumbnail only; the title and the action row below are separate
    // targets.
    val source = remember { MutableInteractionSource() }
    val repoHot = rememberHot(source)
    // Content description for the preview box.
    val repoDesc = stringResource(R.string.boot_movie_repo_preview)
    Column(
        modifier
            .clip(shape)
            .background(if (selected) p.signal.copy(alpha = 0.14f) else cs.surface.copy(alpha = 0.6f))
            .border(if (selected) 2.dp else 1.dp,
                    if (selected) p.signal else p.line, shape)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The thumbnail is the card's preview target: a tap or controller confirmation calls
        // onAction, which the tab uses to open PreviewDialog.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFF0E1218))
                // Highlight border while hot.
                .glideBorder(repoHot, RoundedCornerShape(7.dp), p.signal)
                .hoverable(interactionSource = source)
                .clickable(
                    interactionSource = source,
                    indication = LocalIndication.current,
                    role = Role.Button, onClick = onAction)
                .controllerConfirm(onClick = onAction)
                .semantics { contentDescription = repoDesc },
            contentAlignment = Alignment.Center
        ) {
            // A blank thumbnail URL leaves the dark background with only the play badge.
            if (post.thumbnail.isNotEmpty()) {
                AsyncImage(post.thumbnail, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
            }
        }
        Text(post.title, color = cs.onBackground, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(repoInfo(post), color = cs.onSurfaceVariant, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // badge is the install percent and busy the global install flag; onPrimary installs and
        // onSecondary uses.
        RepoAction(installed, selected, badge, busy,
            Modifier.fillMaxWidth(), onPrimary, onSecondary)
    }
}

/**
 * Empty parts drop out before joining. Example: an empty author, 3 likes, 10 downloads and 0
 * seconds give "♥ 3 · ⇩ 10".
 */
@Composable
internal fun repoInfo(post: SteamDeckRepo.Post): String =
    listOf(
        post.author,
        "♥ ${post.likes}",
        "⇩ ${post.downloads}",
        if (post.seconds > 0) stringResource(R.string.boot_movie_seconds, post.seconds) else "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
internal fun RepoAction(
    installed: Boolean,
    inUse: Boolean,
    converting: Int?,
    enabled: Boolean,
    modifier: Modifier,
    onInstall: () -> Unit,
    onUse: () -> Unit,
    preselected: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    // A plain array rather than state, so focus changes are recorded without recomposing; the
    // effect below reads it after focusing.
    val focused = remember { booleanArrayOf(false) }
    // 0 none · 1 after install · 2 after Use · 3 preselected open
    var pending by remember { mutableIntStateOf(if (preselected) 3 else 0) }
    val inputModeManager = LocalInputModeManager.current
    // Re-runs whenever the install or use state changes, so focus is reapplied after each step of
    // the flow. Example: tapping Install sets pending to 1; when installed turns true the button
    // becomes Use, the effect refocuses it and, once it is focused, clears pending.
    LaunchedEffect(installed, inUse, enabled, converting != null, pending) {
        if (pending == 0) return@LaunchedEffect
        // Outside keyboard mode nothing is focused and the pending step is dropped.
        if (inputModeManager.inputMode != InputMode.Keyboard) {
            pending = 0; return@LaunchedEffect
        }
        // Keep the button focused until the pending state has landed.
        focusWithinFrames({ focused[0] }) { focusRequester }
        when (pending) {
            1 -> if (installed && focused[0]) pending = 0
            2 -> if (inUse && focused[0]) pending = 0
            // The preselected case needs focus only once, when the preview opens.
            3 -> pending = 0
        }
    }
    // The same modifier goes to whichever button is shown, so the requester and the focus tracking
    // survive the switch from Install to Use to In use.
    val mod = modifier
        .focusRequester(focusRequester)
        .onFocusChanged { focused[0] = it.hasFocus || it.isFocused }
    when {
        // In use takes priority over installed, and its button does nothing when pressed.
        inUse -> SecondaryButton(
            stringResource(R.string.boot_movie_in_use),
            isFocused = true,
            modifier = mod,
            onClick = {},
        )
        installed -> SecondaryButton(
            stringResource(R.string.boot_movie_repo_use),
            isFocused = true,
            modifier = mod,
            onClick = { pending = 2; onUse() },
        )
        else -> SecondaryButton(
            text = when {
                // The caller's busy flag arrives in enabled, so the install button is disabled
                // while any install runs, including this post's own.
                converting != null ->
                    stringResource(R.string.boot_movie_converting, converting)
                else -> stringResource(R.string.boot_movie_repo_install)
            },
            enabled = !enabled,
            isFocused = true,
            modifier = mod,
            onClick = { pending = 1; onInstall() },
        )
    }
}

/** Preview dialog for a repo post: title, video, info line and install/use actions. */
@Composable
internal fun PreviewDialog(post: SteamDeckRepo.Post, installed: Boolean,
                          inUse: Boolean, percent: Int?, busy: Boolean,
                          onInstall: () -> Unit, onUse: () -> Unit, onClose: () -> Unit) {
    val st = rememberShown(onClose); val close: () -> Unit = { st.targetState = false }
    // Keep the 16:9 preview from pushing the dialog off-screen.
    val maxVideoH = (LocalConfiguration.current.screenHeightDp - 200).coerceAtLeast(120).dp
    // The video height is capped at the screen height minus 200 dp, never below 120 dp. Example: a
    // 720 dp screen gives 520 dp; a 250 dp screen gives 120 dp.
    AppDialog(st, close, "boot-movie-preview", false, maxWidth = 620.dp, content = {
        DialogTitleRow(post.title, close)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            MoviePreview(post.video,
                Modifier.heightIn(max = maxVideoH).aspectRatio(16f / 9f))
        }
        Text(repoInfo(post), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        RepoAction(installed, inUse, percent, busy,
            Modifier.fillMaxWidth(), onInstall, onUse, true)
    })
}

// Looping video preview of [url]; shows a working hint until ready and an error text on failure.
@Composable
internal fun MoviePreview(url: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)

    // Keyed on url, so a new URL starts over with the working hint, the default ratio and an empty
    // player slot.
    var state by remember(url) { mutableIntStateOf(0) } // 0 idle, 1 ready, 2 err
    var ratio by remember(url) { mutableFloatStateOf(16f / 9f) }
    // One-slot holder shared by the TextureView listener, togglePlayback and the disposable
    // effect, so all of them reach the same MediaPlayer.
    val player = remember(url) { arrayOfNulls<MediaPlayer>(1) }

    // Leaving releases the player, so a closed preview stops playing.
    DisposableEffect(url) { BootMoviePreviewDisposable(this, player) }

    // Errors from a player in the wrong state are caught and dropped. The trailing let discards
    // the Result, so the function returns Unit.
    fun togglePlayback() = runCatching {
        player[0]?.let { media ->
            if (media.isPlaying) {
                media.pause()
            } else {
                media.start()
            }
        }
    }.let {}

    var modifiedMod = modifier
        .clip(shape)
        .background(Color.Black)
        .glideBorder(hot, shape, p.signal, p.line)
        .hoverable(src)
        .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = ::togglePlayback)

    modifiedMod = modifiedMod.controllerConfirm(onClick = ::togglePlayback)

    Box(modifiedMod, contentAlignment = Alignment.Center) {
        // The whole tile is one hover/clickable target; tap or SELECT anywhere play-pauses the preview.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
                            // When the texture comes back, the existing player is bound to the new
                            // surface and no second player is created; return leaves the listener
                            // method.
                            player[0]?.let { it.setSurface(Surface(surface)); return }
                            // Any exception while creating or configuring the player switches the
                            // tile to the error text.
                            runCatching {
                                val mp = MediaPlayer().apply {
                                    setSurface(Surface(surface))
                                    // The URL is trimmed before parsing, so surrounding whitespace
                                    // does not reach the data source.
                                    setDataSource(ctx, Uri.parse(url.trim()))
                                    isLooping = true
                                    // Updates ratio from the real video size, which resizes the
                                    // AndroidView. Zero sizes are ignored and keep the previous
                                    // ratio.
                                    setOnVideoSizeChangedListener { _, vw, vh ->
                                        if (vw > 0 && vh > 0) ratio = vw.toFloat() / vh.toFloat()
                                    }
                                    setOnPreparedListener {
                                        // Playback begins only after asynchronous preparation,
                                        // which also hides the working hint.
                                        state = 1; start()
                                    }
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not fall through to completion handling.
                                    setOnErrorListener { _, _, _ ->
                                        state = 2; true
                                    }
                                    // Preparation runs asynchronously, so the UI thread is not
                                    // blocked while the stream opens.
                                    prepareAsync()
                                }
                                // Stored only after every setup call succeeds; if any call throws,
                                // the slot stays null.
                                player[0] = mp
                            }.onFailure { state = 2 }
                        }
                        override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = Unit
                        override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                            // Detaching the surface keeps the player alive. Returning false means
                            // the TextureView does not release the SurfaceTexture itself.
                            runCatching { player[0]?.setSurface(null) }
                            return false // we re-bind the same MediaPlayer on re-attach
                        }
                        override fun onSurfaceTextureUpdated(s: SurfaceTexture) = Unit
                    }
                }
            },
            modifier = Modifier.aspectRatio(ratio),
        )
        if (state == 0) {
            Text(
                stringResource(R.string.common_working),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.8f),
            )
        }
        if (state == 2) {
            Text(
                stringResource(R.string.boot_movie_repo_preview_failed),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}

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
    val shown = rememberShown(onDismiss)
    val close = remember(shown) { { shown.targetState = false } }
    // Remembered without a key, so initial is read only when the dialog first appears, and later
    // changes to it do not overwrite what was typed.
    val field = remember { mutableStateOf(initial) }
    // Enter on the keyboard and the confirm button both go through submitText.
    val submit = remember(onSubmit, close) { { submitText(onSubmit, close, field) } }
    AppDialog(shown, close, testTag = tag, maxWidth = 460.dp) {
        DialogTitleRow(title, close)

        val textValue = currentText(field)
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
            // Confirm sends the trimmed text and closes; Cancel only closes.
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
    // Trimmed, so "  7 " reaches the caller as "7".
    onSubmit(field.value.trim())
    onDismiss()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RepoPager(
    page: Int,
    totalPages: Int?,
    unbounded: Boolean,
    onPageSelected: (Int) -> Unit,
    onCurrentClick: () -> Unit,
) {
    // Without a known page count the last reachable page is open-ended only while more pages exist.
    val lastPage = totalPages ?: if (unbounded) Int.MAX_VALUE else page
    // Example: page 7 of 20 shows Previous, 1, 4, 5, 6, the current 7, 8, 9, 10, 20, Next. Pages
    // between the jump buttons and the window are not listed.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SecondaryButton(
            text = stringResource(R.string.boot_movie_repo_previous),
            enabled = page > 1,
            selected = true,
            onClick = { onPageSelected(page - 1) },
        )
        // Up to three pages are shown on either side of the current one.
        val windowStart = page - 3
        // The jump to page 1 appears only from page 5 on; below that, the window already reaches
        // page 1. Example: page 4 gives windowStart 1, and the loop lists 1 to 3.
        if (windowStart > 1) {
            SecondaryButton(
                text = "1",
                selected = true,
                onClick = { onPageSelected(1) },
            )
        }
        // Empty for page 1, where the range 1 until 1 has no elements.
        for (number in maxOf(1, windowStart) until page) {
            SecondaryButton(
                text = number.toString(),
                selected = true,
                onClick = { onPageSelected(number) },
            )
        }
        // The current page is a selected TabChip. Clicking it calls onCurrentClick, which RepoTab
        // uses to open the go-to-page dialog.
        TabChip(
            page.toString(),
            true,
            Modifier.widthIn(min = 52.dp).heightIn(min = 44.dp),
            onCurrentClick,
        )
        val windowEnd = page + 3
        // Bounded by lastPage. With an unknown count and no more pages nothing follows; when more
        // pages may exist, three numbers follow.
        for (number in page + 1..minOf(windowEnd, lastPage)) {
            SecondaryButton(
                text = number.toString(),
                selected = true,
                onClick = { onPageSelected(number) },
            )
        }
        // The jump to the last page appears only when that page lies beyond the window. Example:
        // page 7 of 10 gives windowEnd 10, so 10 comes from the loop and is not repeated.
        if (totalPages != null && windowEnd < totalPages) {
            SecondaryButton(
                text = totalPages.toString(),
                selected = true,
                onClick = { onPageSelected(totalPages) },
            )
        }
        // Next stays disabled on lastPage. With an unknown count and a short page, lastPage is the
        // current page.
        SecondaryButton(
            text = stringResource(R.string.boot_movie_repo_next),
            enabled = page < lastPage,
            selected = true,
            onClick = { onPageSelected(page + 1) },
        )
    }
}
