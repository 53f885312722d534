package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an item index to the caller's [span] of the item at that index. */
class AndroidAppsPageItemsSpan(
    private val span: (LazyGridItemSpanScope, AppEntry) -> GridItemSpan,
    private val items: List<AppEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the entry on every call, so items must match the grid's item count. An out-of-range
     * index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
