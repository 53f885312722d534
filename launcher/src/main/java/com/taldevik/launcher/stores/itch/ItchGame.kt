package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoreNet
import org.json.JSONArray

/**
 * itch.io game lookups: the numeric game id, scraped from the store page's `itch:path` meta when
 * not already known, and a game's upload builds.
 */
object ItchGame {
    // The `itch:path` meta can list its attributes in either order, so both are matched.
    private val PATH_AFTER = Regex("""name="itch:path"[^>]*content="games/(\d+)"""")
    /**
     * Matches pages where content comes before name, e.g. content="games/123" ... name="itch:path"
     * gives "123".
     */
    private val PATH_BEFORE = Regex("""content="games/(\d+)"[^>]*name="itch:path"""")

    /** The numeric game id from a store page's `itch:path` meta, or null if absent/unparseable. */
    fun idFromPage(html: String): String? =
        PATH_AFTER.find(html)?.groupValues?.get(1)
            ?: PATH_BEFORE.find(html)?.groupValues?.get(1)

    /** The numeric game id: from the item's extras when known, else scraped from its store page. */
    fun resolveId(item: CatalogItem): String? {
        // A non-blank "gameId" extra avoids a network request; a blank one falls through to
        // scraping.
        item.extra["gameId"]?.takeIf { it.isNotBlank() }?.let { return it }
        if (item.storeUrl.isBlank()) return null
        // Fetches the page over the network, so this should not be called on the main thread; a
        // failed fetch gives null.
        val html = StoreNet.get(item.storeUrl) ?: return null
        return idFromPage(html)
    }

    /**
     * A game's uploads as [ItchBuild]s, externally stored ones dropped; installable builds first,
     * most recently updated first within each group.
     */
    fun builds(uploads: JSONArray?): List<ItchBuild> {
        if (uploads == null) return emptyList()
        val raw = (0 until uploads.length()).mapNotNull { uploads.optJSONObject(it) }
            .filterNot { it.optString("storage") == "external" }
        return raw.map { u ->
            ItchBuild(
                uploadId = u.optString("id"),
                filename = ItchUploads.filename(u),
                size = ItchUploads.size(u),
                updatedAt = u.optString("updated_at", u.optString("updatedAt")),
                platforms = ItchUploads.platforms(u),
                demo = u.optBoolean("demo"),
            )
        }.sortedWith(
            compareByDescending<ItchBuild> { it.installable }
                .thenByDescending { it.updatedAt },
        )
    }
}
