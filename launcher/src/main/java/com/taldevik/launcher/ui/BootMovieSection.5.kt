package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Verwaltungsliste aller installierten Bootvideos. */
@Composable
internal fun InstalledMoviesDialog(actions: ModeSettingsActions, onClose: () -> Unit) {
    val appContext = androidx.compose.ui.platform.LocalContext.current.applicationContext
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val shown = rememberShown(onClose)
    // Closing only starts the hide transition; onClose is handed to rememberShown, not called
    // directly here.
    val closeSelf = { shown.targetState = false }
    // Bumping this counter makes rememberMovies reload the snapshot, for example after an entry
    // was removed.
    val refreshKey = androidx.compose.runtime.remember { mutableIntStateOf(0) }
    val snapshot = rememberMovies(refreshKey.intValue, actions.onBootMovieChanged)
    // Lokale (optimistische) Auswahl, nur bis der Store bestätigt.
    val pickedKey = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    // Non-null while the removal confirmation is open; dismissing or finishing the removal sets it
    // back to null.
    val removingState = remember { mutableStateOf<BootMovieLibrary.Entry?>(null) }
    // Quellfilter (null = alle), übersteht Neuaufbau der Activity.
    val filterSource = androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // The local pick wins over the store's selection until the effect below clears it, so a tap
    // shows at once even before the store reports back.
    val pickedFile = pickedKey.value ?: snapshot?.selected
    // Sobald Daten (neu) eintreffen, gilt der Store wieder als alleinige Wahrheit.
    androidx.compose.runtime.LaunchedEffect(snapshot?.selected) {
        pickedKey.value = null
    }
    val removing = removingState.value
    // The confirmation dialog sits outside AppDialog, so it can stay open independently of the
    // list's own show and hide animation.
    removing?.let { entry ->
        RemoveMovieDialog(
                entry = entry,
                onConfirm = {
                    removingState.value = null
                    scope.launch {
                        withContext(Dispatchers.IO) { BootMovieLibrary.remove(appContext, entry.id) }
                        refreshKey.intValue++
                        actions.onBootMovieChanged()
                    }
                },
                onDismiss = { removingState.value = null })
    }

    val requester = remember { FocusRequester() }
    val inputMode = androidx.compose.ui.platform.LocalInputModeManager.current
    // Geladene Liste bzw. Filter: bei Tastatur-Eingabe Fokus in die Liste setzen.
    androidx.compose.runtime.LaunchedEffect(snapshot != null, filterSource.value) {
        if (snapshot != null &&
                inputMode.inputMode == androidx.compose.ui.input.InputMode.Keyboard) {
            // Focus is requested slightly later because the list items carrying the requester are
            // not yet composed when this effect starts.
            focusSoon { requester }
        }
    }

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
                                    // Only the catalog key is stored; the label is rebuilt from
                                    // movieSourceLabel, so a changed language shows correctly
                                    // after recreation.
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
        // Blank filter means every entry is shown; otherwise only entries whose source equals the
        // chosen key remain, so an unknown key yields an empty list rather than an error.
        val rows = snapshot?.entries.orEmpty().filter { filterSource.value == null || it.source == filterSource.value }
        LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying rows by entry id keeps item state and focus attached to the same movie when
            // filtering or removal shifts indices.
            itemsIndexed(rows, key = { _, entry -> entry.id }) { index, entry ->
                installedMovieItem(
                    index = index,
                    entry = entry,
                    rows = rows,
                    pickedFile = pickedFile,
                    requester = requester,
                    actions = actions,
                    pickedKey = pickedKey,
                    removing = removingState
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
) {
    val p = LocalPalette.current
    val picked = entry.id == pickedFile
    val focusHere = if (rows.any { it.id == pickedFile }) picked else index == 0
    Box(if (focusHere) Modifier.focusRequester(requester) else Modifier) {
        ListRow(onClick = { pickedKey.value = entry.id; actions.onBootMovie(entry.id) }) { _ ->
            MovieCover(entry, Modifier.width(96.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.title, color = if (picked) p.signal else p.onSurface, fontSize = 14.sp,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                Text(movieSourceLabel(entry.source), color = p.onSurfaceVariant, fontSize = 12.sp)
            }
            if (picked) Text(stringResource(R.string.boot_movie_in_use), color = p.signal, fontSize = 12.sp)
            if (entry.removable) {
                SmallIconButton(Icons.Filled.Delete, stringResource(R.string.boot_movie_remove),
                    MaterialTheme.colorScheme.error) { removing.value = entry }
            }
        }
    }
}
