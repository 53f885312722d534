/*
 * Fetches Steam's featured storefront rows, turns each app id into a capsule image URL, and
 * exposes the result as Compose state. load first fills the state from a JSON list cached in
 * shared preferences. Unless that cache is under six hours old and nonempty, it then starts a
 * background thread that queries featuredcategories, passes the deduplicated ids to withArt, saves
 * the list with a timestamp and posts it to the main thread. The AtomicBoolean limits this to one
 * refresh at a time and is cleared in finally, so a failed request does not block later refreshes.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.taldevik.launcher.stores.StoreNet
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Steam's current storefront picks.
 *
 *  - `api/featuredcategories` - the editorial rows (top sellers / new releases /
 *    specials).
 *  - `IStoreBrowseService/GetItems` - turns each appid into its current artwork.
 */
object SteamFeatured {

    private const val PREFS = "steam_featured"
    private const val KEY_GAMES = "games_v2"
    private const val KEY_AT = "at"
    private const val TAG = "SteamFeatured"

    // Six hours.
    private const val FRESH_MS = 6L * 60 * 60 * 1000

    // asset_url_format paths are relative to this origin. Stored fully resolved.
    private const val ASSET_ROOT = "https://shared.akamai.steamstatic.com/store_item_assets/"

    private val SECTIONS = listOf("top_sellers", "new_releases", "specials")

    class Game(val appId: Int, val name: String, val art: String)

    /**
     * Backed by Compose state so readers of games recompose when the list is replaced; setGames is
     * called from load's caller and from a main-looper post.
     */
    private val gamesState = mutableStateOf(emptyList<Game>())
    private fun setGames(list: List<Game>) { gamesState.value = list }
    val games: List<Game> get() = gamesState.value

    private val loading = AtomicBoolean(false)

    /** Cached grid first, then refresh in the background. */
    fun load(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Restores from cache only when memory is empty, so a list already shown is never replaced
        // by the older cached copy.
        if (games.isEmpty()) parse(prefs.getString(KEY_GAMES, null))?.let { setGames(it) }
        // A missing timestamp reads as 0, making the age huge and so stale; a future timestamp
        // gives a negative age, also stale. Example: saved two hours ago gives 7,200,000 ms,
        // inside 21,600,000, so fresh.
        val fresh = (System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L)) in 0 until FRESH_MS
        if (fresh && games.isNotEmpty()) return
        // Only the caller that flips false to true starts a thread; the others return while that
        // refresh is in flight.
        if (!loading.compareAndSet(false, true)) return
        Thread({
            try {
                // Country values that are not two letters long, such as an empty string or a
                // numeric region code, fall back to "US".
                val cc = Locale.getDefault().country.takeIf { it.length == 2 } ?: "US"
                // A null body ends the thread without touching cache or state; finally still
                // clears the loading flag.
                val featured = StoreNet.get("https://store.steampowered.com/api/featuredcategories?cc=$cc&l=english")
                    ?: return@Thread
                val root = JSONObject(featured)
                // LinkedHashSet keeps the editorial order and dedupes titles that rotate
                // into more than one row.
                val ids = LinkedHashSet<Int>()
                for (section in SECTIONS) {
                    // A missing section or items array skips that row instead of failing the whole
                    // refresh.
                    val items = root.optJSONObject(section)?.optJSONArray("items") ?: continue
                    for (i in 0 until items.length()) {
                        val it = items.optJSONObject(i) ?: continue
                        // optInt gives 0 for a missing or non-numeric id, which the id > 0 check
                        // drops; a missing type defaults to 0 and is kept.
                        val id = it.optInt("id")
                        // Only items of type 0 are kept.
                        if (id > 0 && it.optInt("type", 0) == 0) ids.add(id)
                    }
                }
                val resolved = withArt(ids, cc)
                // An empty result keeps the previous list and cache, and leaves the old timestamp
                // so the next load tries again.
                if (resolved.isEmpty()) return@Thread
                prefs.edit()
                    .putString(KEY_GAMES, JSONArray(resolved.map {
                        JSONObject().put("id", it.appId).put("name", it.name).put("art", it.art)
                    }).toString())
                    .putLong(KEY_AT, System.currentTimeMillis()).apply()
                // State is set through the main looper because this code runs on the worker
                // thread.
                Handler(Looper.getMainLooper()).post { setGames(resolved) }
                Log.i(TAG, "featured games: ${resolved.size}")
            } catch (e: Exception) {
                Log.w(TAG, "featured: ${e.javaClass.simpleName}")
            } finally {
                loading.set(false)
            }
        }, "steam-featured").start()
    }

    // Content descriptor ids that keep a game off the shelf.
    private val HIDDEN_DESCRIPTORS = setOf(1, 3, 4)

    /**
     * Sends one GetItems request for all ids as URL-encoded input_json and keeps the response's
     * store_items order. Returns empty when the request or the response object is missing. Items
     * are dropped for a hidden descriptor, a format without the ${FILENAME} placeholder, or no
     * capsule filename.
     */
    private fun withArt(ids: Collection<Int>, cc: String): List<Game> {
        if (ids.isEmpty()) return emptyList()
        val input = JSONObject()
            .put("ids", JSONArray(ids.map { JSONObject().put("appid", it) }))
            .put("context", JSONObject().put("language", "english").put("country_code", cc))
            .put("data_request", JSONObject().put("include_assets", true))
        val url = "https://api.steampowered.com/IStoreBrowseService/GetItems/v1/" +
            "?input_json=" + URLEncoder.encode(input.toString(), "UTF-8")
        val body = StoreNet.get(url) ?: return emptyList()
        val items = JSONObject(body).optJSONObject("response")?.optJSONArray("store_items")
            ?: return emptyList()
        val out = ArrayList<Game>()
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val tags = it.optJSONArray("content_descriptorids")
            // Any single listed descriptor in the hidden set drops the item; items with no
            // descriptor array pass.
            if (tags != null && (0 until tags.length()).any { tags.optInt(it) in HIDDEN_DESCRIPTORS }) continue
            val assets = it.optJSONObject("assets") ?: continue
            val format = assets.optString("asset_url_format").takeIf { it.contains("\${FILENAME}") }
                ?: continue
            // Prefers the 2x capsule and falls back to the plain one; optString returns "" for a
            // missing key, which isNotEmpty rejects. Example: format "steam/apps/10/${FILENAME}"
            // with library_capsule_2x "a.jpg" gives ASSET_ROOT + "steam/apps/10/a.jpg".
            val filename = listOf("library_capsule_2x", "library_capsule")
                .firstNotNullOfOrNull { assets.optString(it).takeIf(String::isNotEmpty) } ?: continue
            // Only tiles with real art go on the shelf.
            out.add(Game(it.optInt("appid"), it.optString("name"), ASSET_ROOT + format.replace("\${FILENAME}", filename)))
        }
        return out
    }

    /**
     * Returns null rather than an empty list for absent, unparseable or fully filtered data, so
     * load's ?.let leaves the state alone; entries with a nonpositive id or empty art are dropped
     * one by one.
     */
    private fun parse(json: String?): List<Game>? {
        if (json == null) return null
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return null
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }
            .map { Game(it.optInt("id"), it.optString("name"), it.optString("art")) }
            .filter { it.appId > 0 && it.art.length > 0 }
            .ifEmpty { null }
    }
}
