package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store

/**
 * A pointer to a game in the user's library. Steam rows key on the numeric
 * appid; other stores key on (Store, storeId).
 */
class GameRef(val appId: Int?, val store: Store?, val storeId: String?) {
    fun game(games: List<Library.SteamGame>): Library.SteamGame? = when {
        appId != null -> games.firstOrNull { it.appId == appId }
        store != null && storeId != null -> games.firstOrNull {
            it.source == store.id && it.storeId == storeId
        }
        else -> null
    }

    companion object {
        /** Parses [key] back into a [GameRef]. After the optional "app:" prefix
         *  comes either a numeric Steam appid or "store:storeId". */
        fun parse(key: String): GameRef {
            val v = key.removePrefix("app:")
            // A purely numeric value is always treated as a Steam appid, so "app:730" and "730"
            // both yield appId 730.
            v.toIntOrNull()?.let { return GameRef(it, null, null) }
            val store = Store.byId(v.substringBefore(':'))
            // An unknown store or empty id leaves storeId null, so game() then returns null.
            val storeId = v.substringAfter(':', "").takeIf { store != null && it.isNotEmpty() }
            return GameRef(null, store, storeId)
        }

        fun key(game: Library.SteamGame): String =
            "app:${game.appId}"

        /**
         * Uses item.key as is, so the result parses back only when that key is numeric or
         * "store:storeId".
         */
        fun key(item: CatalogItem): String = "app:${item.key}"
    }
}
