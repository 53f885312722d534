package com.taldevik.launcher.stores.xbox

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.CatalogItem

// Persisted Xbox library filter: owned, Game Pass, cloud, or everything.
object XboxLibraryFilter {
    const val ALL = "all"
    const val OWNED = "owned"
    const val GAME_PASS = "gamepass"
    const val CLOUD = "cloud"
    val ALL_FILTERS = listOf(ALL, OWNED, GAME_PASS, CLOUD)

    var current by mutableStateOf(ALL)
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences("xbox", Context.MODE_PRIVATE).getString("libraryFilter", ALL)
        // An unknown or missing saved value falls back to all, so stale preferences never select a
        // nonexistent filter.
        current = saved?.takeIf { it in ALL_FILTERS } ?: ALL
    }

    fun set(context: Context, filter: String) {
        // The filter is stored unchecked; an unknown value acts as all in keeps and label, and
        // load later resets it to all.
        current = filter
        // apply writes asynchronously; the in-memory state already holds the new value.
        context.getSharedPreferences("xbox", Context.MODE_PRIVATE).edit()
            .putString("libraryFilter", filter).apply()
    }

    // Whether a library entry passes the given filter. `all` keeps everything;
    // the others test the owned / Game Pass / cloud facets of an item.
    fun keeps(filter: String, item: CatalogItem): Boolean = when (filter) {
        OWNED -> item.owned
        GAME_PASS -> item.subscription
        CLOUD -> item.xboxCloud
        else -> true
    }

    fun label(filter: String): String = when (filter) {
        OWNED -> "Owned"
        GAME_PASS -> "Game Pass"
        CLOUD -> "Cloud"
        else -> "All"
    }
}
