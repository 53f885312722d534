/*
 * Handles D-pad up and down on one library card by asking storeGridNeighbor for the adjacent
 * visible entry and moving focus there. A card that is already laid out and attached is focused
 * directly, and otherwise the grid scrolls the row into view while focus is retried over frames.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a (KeyEvent) -> Boolean, an instance can stand in for a key-event lambda, and returning
 * true consumes the event.
 */
internal class LibraryGridKeyHandler(
    private val visible: List<LibraryEntry>,
    private val listMode: Boolean,
    private val split: Int,
    private val headerItems: Int,
    private val grid: LazyGridState,
    private val focus: FrontFocus,
    private val scope: CoroutineScope,
    private val entry: LibraryEntry,
    private val columns: MutableIntState,
    private val density: Density,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Up gives -1, down gives 1, and any other key gives 0.
        val dir = when (native.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val index = visible.indexOfFirst { it.key == entry.key }
        val neighbor = storeGridNeighbor(
            index,
            visible.size,
            if (listMode) 1 else columns.intValue,
            dir,
            split,
        )
        // Other keys, and an entry that is no longer in visible, are left unconsumed.
        if (dir == 0 || index < 0) return false
        // With no neighbor, down presses are swallowed so focus stays put, while up presses pass
        // on to other handlers.
        if (neighbor == null) return dir > 0
        // Only ACTION_DOWN moves focus, but the matching ACTION_UP still reaches the final return
        // true and is consumed.
        if (native.action == android.view.KeyEvent.ACTION_DOWN) {
            val neighborKey = "card:" + visible[neighbor].key
            // Lazy-grid item indices, shifted by the items placed before each segment
            val neighborItem = headerItems + neighbor + (if (split == 0) 0 else if (neighbor < split) 1 else 2)
            // Example: headerItems 2, split 5, index 6 gives 2 + 6 + 2 = 10, while index 3 gives 2
            // + 3 + 1 = 6.
            val currentItem = headerItems + index + (if (split == 0) 0 else if (index < split) 1 else 2)
            val visibleItems = grid.layoutInfo.visibleItemsInfo
            val inViewport = visibleItems.any { it.index == neighborItem }
            val attached = focus.attached[neighborKey]
            if (inViewport && (attached ?: 0) != 0) {
                // getValue throws when no requester is registered, and any failure falls through
                // to the scroll path.
                val moved = runCatching { focus.items.getValue(neighborKey).requestFocus() }.isSuccess
                if (moved) return true
            }
            // The scroll runs in a child coroutine alongside focusWithinFrames, which uses
            // focus.last to tell when the card is focused.
            scope.launch {
                launch {
                    grid.revealRow(
                        currentItem,
                        neighborItem,
                        dir,
                        with(density) { 10.dp.toPx() },
                    )
                }
                focusWithinFrames(
                    { focus.last == neighborKey },
                    {
                        focus.items[neighborKey] ?: FocusRequester.Default
                    },
                )
            }
        }
        return true
    }
}
