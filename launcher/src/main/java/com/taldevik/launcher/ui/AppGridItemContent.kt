/*
 * Draws one cell of a lazy app grid: the index picks an entry from items, and the entry's kind
 * selects an app, pinned-shortcut or folder tile. Focus pinning goes only to the entry that is the
 * very same object as the first of entries, so an equal copy does not qualify. Folder tiles share
 * the two nullable-string states with their rename and open actions.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.taldevik.launcher.HomeApp

/**
 * Item content for the app grid: draws the tile matching each entry's kind.
 * The first of [entries] is marked so it can take focus.
 */
class AppGridItemContent(
    private val items: List<AppEntry>,
    private val entries: List<AppEntry>,
    private val onLaunch: (HomeApp.LaunchableApp) -> Unit,
    private val newFolder: (AppEntry.App) -> Unit,
    private val renameOnOpenDelegate: MutableState<String?>,
    private val openFolderDelegate: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        // Each branch compares by reference, and entries.first() throws on an empty list, so
        // entries must hold an element whenever a cell is drawn.
        when (e) {
            is AppEntry.App -> AppTile(
                app = e.app,
                null,
                pinAsFocusable = e === entries.first(),
                onLaunch = onLaunch,
                newFolder = newFolder,
            )
            is AppEntry.Shortcut -> PinnedTile(
                shortcut = e.pinned,
                pinAsFocusable = e === entries.first(),
            )
            is AppEntry.Folder -> {
                // Keyed on both states and the entry, so each action is rebuilt only when one of
                // them changes.
                val renameAction = remember(
                    renameOnOpenDelegate,
                    openFolderDelegate,
                    e,
                ) { FolderRenameAction(e, renameOnOpenDelegate, openFolderDelegate) }
                val openAction = remember(
                    renameOnOpenDelegate,
                    openFolderDelegate,
                    e,
                ) { FolderOpenAction(e, renameOnOpenDelegate, openFolderDelegate) }
                FolderTile(
                    folder = e,
                    pinAsFocusable = e === entries.first(),
                    onRenameAction = renameAction,
                    onOpenAction = openAction,
                )
            }
        }
    }
}
