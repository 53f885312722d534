/*
 * Captures coords, onVisible, item, fraction and obj, and replays reportEntryVisibility with them
 * each time it is invoked.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.layout.LayoutCoordinates

class EntryVisibilityReporter(
    val coords: Array<LayoutCoordinates?>,
    val onVisible: (LibraryEntry) -> Unit,
    val item: LibraryEntry,
    val fraction: Float,
    val obj: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        return reportEntryVisibility(coords, onVisible, item, fraction, obj)
    }
}
