package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem

/** One Library tile, backed by a game and/or a catalog item. */
class LibraryEntry(
    val key: String,
    val source: String,
    val title: String,
    val game: Library.SteamGame?,
    val item: CatalogItem?,
    val installed: Boolean,
) {
    /** The catalog item's key, else "source:storeId" of the game, or null if neither is known. */
    val storeKey: String?
        get() = item?.key ?: game?.let { gg -> gg.storeId?.let { "${gg.source}:$it" } }
}
