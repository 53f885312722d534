/*
 * Adapts a span lambda that takes an item into the index-based span function a lazy grid expects,
 * reading each item from the list by index.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class LibraryGridItemSpan(val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
