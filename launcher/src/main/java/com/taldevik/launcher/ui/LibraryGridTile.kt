/*
 * Renders one library entry as a list row or a grid tile, depending on listMode. Keyboard
 * navigation is attached only when a focus object is given, and a pick action only while the
 * shortcut picker is open.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal class LibraryGridTile(val visible: List<LibraryEntry>, val focus: FrontFocus?, val listMode: Boolean, val split: Int, val headerItems: Int, val grid: LazyGridState, val scope: CoroutineScope, val density: Density, val state: FrontEndState, val actions: FrontEndActions, val onOpen: (String) -> Unit, val capsules: Boolean, val source: String, val columns: MutableIntState) : @Composable (LibraryEntry) -> Unit {
    @Composable override fun invoke(entry: LibraryEntry) {
        // Compares keys with the first visible entry; when the list is empty the right side is
        // null, so no entry counts as first.
        val isFirst = entry.key == visible.firstOrNull()?.key
        // With no focus object the entry gets a plain Modifier and no key handling; otherwise the
        // handler is remembered against the listed inputs and rebuilt when any of them changes.
        val mod = if (focus == null) Modifier
            else Modifier.onPreviewKeyEvent(remember(visible, entry, listMode, split, headerItems, grid, focus, scope, density) { LibraryGridKeyHandler(visible, listMode, split, headerItems, grid, focus, scope, entry, columns, density) })
        // Picking needs both the picker flag and a non-null game; the lambda reads entry.game
        // again when invoked, and the !! relies on that value still being set.
        val onPick = if (state.shortcutPicker && entry.game != null) remember(actions, entry) { { actions.onSteamGame(entry.game!!) } } else null
        // In grid mode, the final argument is true only when the source filter is exactly "all".
        if (listMode) LibraryRow(entry, isFirst, mod, onPick, onOpen)
        else LibraryTile(entry, capsules, isFirst, mod, onPick, onOpen, source == "all")
    }
}
