package com.taldevik.launcher.stores.itch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Cached itch.io user collections and their games. */
object ItchCollections {
    /**
     * Bumped by [clear]; fetches started under an older generation drop their results instead of
     * publishing them.
     */
    @Volatile private var generation = 0

    var list by mutableStateOf<List<ItchCollection>>(emptyList()); private set
    var selected by mutableStateOf<String?>(null); private set

    /** Fetched games of each collection, keyed by collection id. */
    private val games = mutableStateMapOf<String, List<CatalogItem>>()
    private val loading = ConcurrentHashMap.newKeySet<String>()

    /** All fetched collection games, flattened. */
    fun items(): List<CatalogItem> = games.values.flatten()

    /** Last-loaded members of [id], or null if never fetched. */
    fun gamesOf(id: String): List<CatalogItem>? = games[id]

    /** The selected collection, or null. */
    fun chosen(): ItchCollection? = list.firstOrNull { it.id == selected }

    /** Drops the list, the selection and all fetched games. */
    fun clear() {
        generation++
        StoresState.post { list = emptyList(); selected = null; games.clear() }
    }

    fun load(context: Context) {
        val app = context.applicationContext
        // The generation is captured before the fetch so that a [clear] during the request can be
        // detected once the response lands.
        val gen = generation  // captured before the fetch; vs `generation` after the response lands
        // The key "$gen:" marks a list fetch in flight for this generation; a second call in the
        // same generation returns at once.
        if (!loading.add("$gen:")) return
        Thread({
            try {
                val key = ItchAuth.key(app)
                if (key.isBlank()) return@Thread
                val data = ItchApi.collections(key) ?: return@Thread
                val parsed = parseCollections(data)
                // Checked here and again inside the posted block, because [clear] can run between
                // this check and the post being executed.
                if (gen != generation) return@Thread  // cleared while fetching
                StoresState.post {
                    if (gen != generation) return@post
                    list = parsed
                    // A selection whose collection no longer exists in the new list is dropped.
                    if (selected != null && parsed.none { it.id == selected }) selected = null
                }
                StoresState.logLine("itch.io: ${parsed.size} collections")
                // Refresh the selected collection's games as well.
                selected?.let { fetchGames(key, it, gen) }
            } finally {
                // Removed in finally so a blank key, a failed request or a thrown error never
                // leaves the generation blocked from loading again.
                loading.remove("$gen:")
            }
        }, "itch-collections").start()
    }

    /** Selects [id] and fetches its games off-thread; null clears the selection. */
    fun select(context: Context, id: String?) {
        // The selection changes at once, even when no key is available and no games are fetched.
        selected = id
        if (id == null) return
        val app = context.applicationContext
        val gen = generation
        Thread({
            val key = ItchAuth.key(app)
            if (key.isNotBlank()) fetchGames(key, id, gen)
        }, "itch-collection-games").start()
    }

    /**
     * The in-flight key includes the generation, so a fetch started after [clear] is not blocked
     * by one left over from before.
     */
    private fun fetchGames(key: String, id: String, gen: Int) {
        // Skips a fetch already in flight, and collects every page before publishing so
        // `games[id]` only ever holds a complete list.
        if (!loading.add("$gen:$id")) return
        try {
            val all = ArrayList<CatalogItem>()
            val seen = HashSet<String>()
            var page = 1
            while (true) {
                val data = ItchApi.collectionGames(key, id, page)
                if (data == null) {
                    // A failed page leaves the previously published list untouched.
                    StoresState.logLine("itch.io: collection $id page $page failed")
                    return
                }
                val got = parseGames(data)
                // An empty page ends paging normally, and the collected games are still published.
                if (got.isEmpty()) break
                val added = all.size
                for (g in got) if (seen.add(g.id)) all += g
                // A page that adds no unseen ids also ends paging, so a server repeating its last
                // page cannot loop forever; duplicate ids are dropped.
                if (all.size == added) break
                page++
            }
            val result = all.toList()
            // Results from a fetch started before a [clear] are discarded.
            StoresState.post { if (gen == generation) games[id] = result }
            StoresState.logLine("itch.io: collection $id has ${result.size} games")
        } finally {
            loading.remove("$gen:$id")
        }
    }

    /** Accepts numeric or string ids; entries without an id or a title are skipped. */
    internal fun parseCollections(arr: JSONArray): List<ItchCollection> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A JSON null id is stringified as "null", so that text is rejected along with blank
            // ids.
            val id = o.opt("id")?.toString()?.ifBlank { null }?.takeIf { it != "null" }
                ?: return@mapNotNull null
            val title = o.optString("title").ifBlank { return@mapNotNull null }
            // "games_count" is preferred; "gamesCount" is used only when the first is absent, and
            // 0 when both are.
            ItchCollection(id, title, o.optInt("games_count", o.optInt("gamesCount")))
        }

    /** Each entry wraps its game under "game". */
    internal fun parseGames(body: JSONObject): List<CatalogItem> {
        // Accepts both snake_case and camelCase keys; neither present gives an empty list, which
        // ends paging.
        val a = body.optJSONArray("collection_games") ?: body.optJSONArray("collectionGames")
            ?: return emptyList()
        return (0 until a.length()).mapNotNull { k ->
            ItchLibrary.item(a.optJSONObject(k)?.optJSONObject("game") ?: return@mapNotNull null, "")
        }
    }
}
