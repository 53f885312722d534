/*
 * Stores one Xbox library snapshot as JSON under a single key in the private "xbox" preferences,
 * so a newer write replaces any earlier account or market. write runs encode and commits
 * synchronously, and read runs decode on the stored text. decode returns null rather than
 * throwing, and Snapshot.needsRefresh decides when the cached list is too old.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import org.json.JSONArray
import org.json.JSONObject

// Persisted copy of the Xbox library for one account and market.
object XboxLibraryCache {
    data class Snapshot(val games: List<CatalogItem>, val savedAt: Long) {
        /**
         * A refresh is needed when forced or when the age is outside [0, 15 min); for example, an
         * age of 20 minutes or a savedAt later than now both give true.
         */
        fun needsRefresh(force: Boolean, now: Long = System.currentTimeMillis()) =
            force || !((now - savedAt) in 0L until 15 * 60_000L)
    }

    private fun prefs(app: Context) = app.getSharedPreferences("xbox", Context.MODE_PRIVATE)

    fun read(app: Context, account: String, market: String): Snapshot? =
        decode(prefs(app).getString("library", null), account, market)

    /**
     * commit() writes synchronously, and check throws IllegalStateException when it reports
     * failure.
     */
    fun write(app: Context, account: String, market: String, games: List<CatalogItem>) =
        check(prefs(app).edit().putString("library", encode(account, market, games)).commit())

    fun clear(app: Context) { prefs(app).edit().remove("library").commit() }

    internal fun encode(
        account: String,
        market: String,
        games: List<CatalogItem>,
        now: Long = System.currentTimeMillis(),
    ): String {
        // The schema, account and market written here are exactly what decode compares before it
        // accepts the text.
        return JSONObject().put("schema", 2).put("account", account).put("market", market)
            .put("savedAt", now)
            .put("games", JSONArray(games.map { game ->
                JSONObject().put("id", game.id).put("title", game.title)
                    .put("image", game.imageUrl).put("poster", game.tallImageUrl)
                    .put("description", game.description).put("developer", game.developer)
                    .put("publisher", game.publisher).put("size", game.sizeBytes)
                    .put("access", when { game.subscription -> "gamepass"; game.owned -> "owned"; else -> "none" })
                    .put("pc", game.xboxPc).put("cloud", game.xboxCloud)
                    .put("cloudId", game.extra["cloudId"].orEmpty())
            })).toString()
    }

    // Returns null when the stored library is missing, malformed, or saved for
    // another account or market.
    internal fun decode(
        text: String?,
        account: String,
        market: String,
        now: Long = System.currentTimeMillis(),
    ): Snapshot? = runCatching {
        // Every failed require or JSON exception in this block is caught by runCatching, so any
        // bad input yields null.
        require(text != null && text.length <= 8_000_000)
        val root = JSONObject(text)
        require(root.getInt("schema") == 2 &&
            root.getString("account") == account && root.getString("market") == market)
        val savedAt = root.getLong("savedAt")
        // A savedAt up to 60 seconds ahead of now is accepted; one further ahead is rejected.
        require(savedAt > 0L && savedAt <= now + 60_000)
        val values = root.getJSONArray("games"); require(values.length() <= 10_000)
        val games = buildList {
            for (i in 0 until values.length()) values.getJSONObject(i).run {
                val id = getString("id"); val title = getString("title")
                // A malformed cloudId becomes an empty string instead of rejecting the entry.
                val access = getString("access"); val cloudId = optString("cloudId").takeIf(Regex("[A-Z0-9]{12}")::matches).orEmpty()
                // A single entry with a bad id, a blank title or an access other than owned or
                // gamepass discards the whole snapshot.
                require(id.matches(Regex("[A-Z0-9]{12}")) && title.isNotBlank() &&
                    access in setOf("owned", "gamepass"))
                add(CatalogItem(Store.XBOX, id, title, optString("image").takeIf(String::isNotEmpty),
                    optString("poster").takeIf(String::isNotEmpty), description = optString("description"),
                    developer = optString("developer"), publisher = optString("publisher"),
                    sizeBytes = optLong("size"), owned = access == "owned",
                    subscription = access == "gamepass",
                    storeUrl = "https://www.xbox.com/games/store/$id",
                    extra = mapOf("market" to market, "access" to access,
                        "pc" to XboxCatalog.flag(getBoolean("pc")), "cloud" to XboxCatalog.flag(getBoolean("cloud")),
                        "cloudId" to cloudId)))
            }
        }
        // Duplicate ids also reject the entire snapshot, not just the repeated entry.
        require(games.map(CatalogItem::id).distinct().size == games.size)
        Snapshot(games, savedAt)
    }.getOrNull()
}
