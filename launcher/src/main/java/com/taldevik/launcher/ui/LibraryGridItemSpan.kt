package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Resolves a span by looking up the item at the grid index. The index must be within the items
 * list.
 */
private class LibraryGridItemSpan(val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
