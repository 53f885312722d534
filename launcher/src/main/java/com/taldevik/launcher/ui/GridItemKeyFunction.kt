package com.taldevik.launcher.ui

import kotlin.jvm.internal.Lambda

/** Key of a lazy `items` call: applies [key] to the item at each index. */
class GridItemKeyFunction(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Index must be within items; the key must stay stable and unique per entry.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
