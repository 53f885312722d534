package com.taldevik.launcher.ui

/** Maps an item index to the caller's [key] of the item at that index. */
class AndroidAppsPageItemsKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
