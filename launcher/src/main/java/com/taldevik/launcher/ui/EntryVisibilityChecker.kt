/*
 * Stores every argument of checkEntryVisibility and forwards them unchanged, as a no-argument
 * function that returns that call's result.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.layout.LayoutCoordinates

class EntryVisibilityChecker(
    val reduced: Boolean,
    val firstKey: Any?,
    val secondKey: Any?,
    val coords: Array<LayoutCoordinates?>,
    val onVisible: (LibraryEntry) -> Unit,
    val item: LibraryEntry,
    val fraction: Float,
) : () -> Any? {

    override fun invoke(): Any? {
        return checkEntryVisibility(reduced, firstKey, secondKey, coords, onVisible, item, fraction)
    }
}
