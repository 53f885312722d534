/*
 * Holds a full argument set for restartLibraryGrid and fits the (Composer, Int) function shape.
 * This lets the grid call be passed wherever such a function is expected and rerun with a composer
 * supplied at that time.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

class LibraryGridRestarter(
    val viewState: FrontEndState,
    val actions: FrontEndActions,
    val gridState: LazyGridState,
    val flattened: List<LibraryEntry>,
    val columns: Int,
    val bufferedWindowSize: Int,
    val activeIndices: List<Int>,
    val emptyText: String,
    val fillHeight: Boolean,
    val decks: List<LibraryEntry>,
    val chosen: Boolean?,
    val launchLibraryEntry: (LibraryEntry) -> Unit,
    val selectedIndex: Int,
    val onTap: (Int) -> Unit,
    val onLongPress: (Int) -> Unit,
    val onFocus: (Int) -> Unit,
    val onDismiss: (Int) -> Unit,
    val headerActive: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Only composer and force come from the caller. The changed and defaults values were captured
     * at construction and go after headerActive, ahead of the composer.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return restartLibraryGrid(
            viewState, actions, gridState, flattened, columns, bufferedWindowSize, activeIndices, emptyText,
            fillHeight, decks, chosen, launchLibraryEntry, selectedIndex, onTap, onLongPress, onFocus, onDismiss,
            headerActive, changed, defaults, composer, force
        )
    }
}
