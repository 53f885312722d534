/*
 * On invoke, passes renameOnOpen with false to androidAppsPageLambda13, then openFolder with the
 * entry's folder id to androidAppsPageLambda9.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

class AndroidAppsPageFolderOpenNoRename(
    private val entry: AppEntry,
    private val renameOnOpen: MutableState<Boolean>,
    private val openFolder: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        androidAppsPageLambda13(renameOnOpen, false)
        // entry must be an AppEntry.Folder, or this cast throws ClassCastException.
        androidAppsPageLambda9(openFolder, (entry as AppEntry.Folder).folder.id)
    }
}
