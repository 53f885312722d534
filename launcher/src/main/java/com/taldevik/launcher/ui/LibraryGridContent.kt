/*
 * Acts as a LazyGridScope builder. It holds the lists, layout numbers and callbacks that
 * libraryGridContent needs, and when invoked it passes them on with the grid scope as the last
 * argument.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable

class LibraryGridContent(
    val sections: List<LibraryEntry>,
    val needsSpacer: Boolean,
    val decks: List<LibraryEntry>,
    val columns: Int,
    val bufferedWindowSize: Int,
    val itemContent: @Composable (LibraryEntry) -> Unit,
    val state: FrontEndState,
    val actions: FrontEndActions,
    val selectedIndex: Int,
    val headerActive: Boolean,
    val emptyText: String,
    val chosen: Boolean?,
    val onBound: (Int) -> Unit,
    val programs: List<LibraryEntry>,
    val launchLibraryEntry: (LibraryEntry) -> Unit,
) : (LazyGridScope) -> Any? {

    /**
     * The scope is the only per-call input. Every other argument is a val fixed at construction,
     * so new data needs a new instance.
     */
    override fun invoke(scope: LazyGridScope): Any? {
        return libraryGridContent(
            sections, needsSpacer, decks, columns, bufferedWindowSize, itemContent, state, actions,
            selectedIndex, headerActive, emptyText, chosen, onBound, programs, launchLibraryEntry, scope
        )
    }
}
