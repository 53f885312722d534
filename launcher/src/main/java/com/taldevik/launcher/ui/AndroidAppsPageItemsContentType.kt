package com.taldevik.launcher.ui

/** Maps an item index to the caller's [contentType] of the item at that index. */
class AndroidAppsPageItemsContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
