/*
 * Syncs the Epic account's owned games. It pages through the library service with the access token
 * and drops the "ue" namespace, duplicate app names and add-ons. Titles and images come from one
 * EpicApiClient.catalog call per namespace. The result is stored as JSON in EpicPrefs under KEY,
 * with its time under KEY_AT. Items go to and from JSON through EpicShelves.itemJson and itemFrom,
 * with the logo added alongside. sync chooses between the cache and a fetch, reports through
 * StoresState, and lets only one run at a time.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.cleanStoreText
import com.taldevik.launcher.stores.mergeItems
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The games the Epic account owns: the library service's records, named and pictured by the
 * catalog, cached in [EpicPrefs] and shown in [StoresState.library]. Each game's id is its app
 * name; its extras keep the namespace and catalog item id installs need.
 */
object EpicLibrary {
    /**
     * Sign-out and a new sign-in also remove this key, which is what keeps one account's cache
     * from another.
     */
    const val KEY = "library"
    const val KEY_AT = "library_at"

    private const val LIBRARY = "https://library-service.live.use1a.on.epicgames.com/library/api/public/items"
    /**
     * 6 × 60 × 60,000 ms = 21,600,000 ms.
     */
    private const val FRESH_MS = 6 * 60 * 60_000L
    /**
     * Caps the pages followed. A cursor still pending after the fiftieth page is dropped, and the
     * records gathered so far are used.
     */
    private const val MAX_PAGES = 50

    /**
     * Held for the whole of sync. A second call while one runs returns at once without posting
     * anything.
     */
    private val running = AtomicBoolean(false)

    /** The library as last synced; empty when never synced. */
    fun cached(context: Context): List<CatalogItem> {
        val raw = EpicPrefs.get(context).getString(KEY, null) ?: return emptyList()
        // A missing or unparsable cache reads as empty, which sync treats as never synced.
        val a = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            // Every cached item is owned. The empty logo string saved for items without a logo
            // comes back as null.
            EpicShelves.itemFrom(o)?.copy(owned = true, logoUrl = o.optString("logo").ifEmpty { null })
        }
    }

    /** Loads the library into [StoresState.library]; a cache younger than six hours stands unless [force]. */
    fun sync(context: Context, force: Boolean) {
        val app = context.applicationContext
        if (!running.compareAndSet(false, true)) return
        try {
            val cached = cached(app)
            val prefs = EpicPrefs.get(app)
            val token = EpicCredentialStore.getValidAccessToken(app)
            // Without a valid token nothing is fetched: the cache is still shown, and the sign-in
            // problem is posted.
            if (token == null) {
                StoresState.post {
                    StoresState.status.remove(Store.EPIC)
                    if (cached.isNotEmpty()) StoresState.library[Store.EPIC] = cached
                    StoresState.problems[Store.EPIC] = app.getString(R.string.stores_sync_sign_in)
                }
                return
            }
            // The age must fall in 0 until FRESH_MS. A timestamp in the future counts as stale,
            // and so does a missing one, read as 0.
            if (cached.isNotEmpty() && !force && System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L) in 0 until FRESH_MS) {
                StoresState.post { StoresState.library[Store.EPIC] = cached }
                return
            }
            // The progress status shows only when there is nothing to display yet or the sync was
            // forced. A refresh of a stale cache stays quiet.
            if (cached.isEmpty() || force) StoresState.post { StoresState.status[Store.EPIC] = app.getString(R.string.stores_sync_game_list) }
            val items = fetch(token)
            // On failure the cache is kept on screen, and the failed problem is posted.
            if (items == null) {
                StoresState.post {
                    StoresState.status.remove(Store.EPIC)
                    if (cached.isNotEmpty()) StoresState.library[Store.EPIC] = cached
                    StoresState.problems[Store.EPIC] = app.getString(R.string.stores_sync_failed)
                }
                return
            }
            // A missing logo is written as an empty string, which cached turns back into null.
            val array = JSONArray(items.map { EpicShelves.itemJson(it).put("logo", it.logoUrl ?: "") })
            prefs.edit().putString(KEY, array.toString()).putLong(KEY_AT, System.currentTimeMillis()).apply()
            StoresState.post {
                StoresState.status.remove(Store.EPIC)
                StoresState.problems.remove(Store.EPIC)
                // mergeItems gets the list already shown, or the cache when none is, together with
                // the fresh items.
                StoresState.library[Store.EPIC] = mergeItems(StoresState.library[Store.EPIC] ?: cached, items)
            }
            StoresState.logLine("Epic Games: ${items.size} owned games")
        } finally {
            running.set(false)
        }
    }

    /** Every owned game (not Unreal Engine content, not add-ons); null when a request failed. */
    private fun fetch(token: String): List<CatalogItem>? {
        val records = mutableListOf<JSONObject>()
        // An empty cursor asks for the first page. An empty nextCursor in the reply ends paging.
        var cursor = ""
        for (page in 0 until MAX_PAGES) {
            val url = "$LIBRARY?includeMetadata=true" + if (cursor.isEmpty()) "" else "&cursor=${Uri.encode(cursor)}"
            // Any failed request or unparsable page fails the whole fetch with null, even after
            // earlier pages succeeded.
            val o = StoreNet.get(url, token)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            o.optJSONArray("records")?.let { a -> (0 until a.length()).mapNotNullTo(records) { a.optJSONObject(it) } }
            cursor = o.optJSONObject("responseMetadata")?.optString("nextCursor").orEmpty()
            if (cursor.isEmpty()) break
        }
        // Records without an appName are dropped. distinctBy keeps the first record for each
        // appName.
        val games = records.filter { it.optString("appName").isNotEmpty() && it.optString("namespace") != "ue" }
            .distinctBy { it.optString("appName") }
        // One catalog request per namespace. If any returns null, the return leaves fetch itself
        // from inside the inline lambda, so the whole library is null.
        return games.groupBy { it.optString("namespace") }.flatMap { (namespace, owned) ->
            val catalog = EpicApiClient.catalog(token, namespace, owned.map { it.optString("catalogItemId") }) ?: return null
            owned.mapNotNull { record ->
                val id = record.optString("catalogItemId")
                // A record missing from the catalog answer still appears, titled by its app name
                // and without images.
                val c = catalog.optJSONObject(id) ?: JSONObject()
                // Catalog entries with mainGameItem belong to another game and are left out.
                if (c.has("mainGameItem")) return@mapNotNull null
                CatalogItem(
                    store = Store.EPIC, id = record.optString("appName"),
                    title = c.optString("title").ifEmpty { record.optString("appName") },
                    imageUrl = image(c, "DieselGameBox"), tallImageUrl = image(c, "DieselGameBoxTall"),
                    developer = c.optString("developer"), description = cleanStoreText(c.optString("description")),
                    owned = true, extra = mapOf("namespace" to namespace, "catalogItemId" to id),
                    logoUrl = image(c, "DieselGameBoxLogo"),
                )
            }
        }
    }

    private fun image(item: JSONObject, type: String): String? {
        val images = item.optJSONArray("keyImages") ?: return null
        // Takes the first keyImages entry of the given type, and an empty url reads as null.
        return (0 until images.length()).mapNotNull { images.optJSONObject(it) }
            .firstOrNull { it.optString("type") == type }?.optString("url")?.ifEmpty { null }
    }
}
