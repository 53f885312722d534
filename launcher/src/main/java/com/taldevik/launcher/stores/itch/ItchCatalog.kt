/*
 * Converts itch.io catalog shelves and their items to and from JSON text. shelvesJson writes each
 * shelf through array and json, and shelves reads them back through list and item, so the two
 * paths must agree on every key. Reading is lenient: blank or unparseable input gives null, and
 * missing fields fall back to the opt defaults.
 */
package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreShelves
import org.json.JSONArray
import org.json.JSONObject

/**
 * Item/shelf (de)serialization for the itch.io catalog: shelves and their items to and from JSON.
 */
object ItchCatalog {

    // "https://user.itch.io/slug" -> "user.itch.io/slug"
    fun slug(url: String): String = url.substringAfter("://", url).trimEnd('/')

    /**
     * Keys pair with shelves(): whatsNew is stored under "new" and trending under "top", so
     * renaming a key on one side only loses that shelf when it is read back.
     */
    fun shelvesJson(shelves: StoreShelves): String = JSONObject()
        .put("new", array(shelves.whatsNew))
        .put("deals", array(shelves.deals))
        .put("free", array(shelves.free))
        .put("top", array(shelves.trending))
        .toString()

    fun shelves(raw: String?): StoreShelves? {
        if (raw.isNullOrBlank()) return null
        // Unparseable JSON yields no shelves instead of throwing.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // takeIf makes the result null when StoreShelves reports isEmpty, so callers get null
        // rather than a set of empty shelves.
        return StoreShelves(
            whatsNew = list(o.optJSONArray("new")),
            deals = list(o.optJSONArray("deals")),
            free = list(o.optJSONArray("free")),
            trending = list(o.optJSONArray("top")),
        ).takeIf { !it.isEmpty }
    }

    fun array(items: List<CatalogItem>): JSONArray = JSONArray().apply {
        for (item in items) put(json(item))
    }

    fun list(raw: JSONArray?): List<CatalogItem> {
        if (raw == null) return emptyList()
        // Elements that are not JSON objects are dropped, so [obj, 5, obj] yields two items.
        return (0 until raw.length()).mapNotNull { raw.optJSONObject(it)?.let(::item) }
    }

    /**
     * Null image URLs are written as "", and item turns blank strings back into null, so a null
     * survives a round trip.
     */
    private fun json(i: CatalogItem): JSONObject = JSONObject()
        .put("id", i.id).put("title", i.title)
        .put("image", i.imageUrl ?: "").put("tall", i.tallImageUrl ?: "")
        .put("tags", i.tags).put("free", i.isFree).put("hasPrice", i.hasPrice)
        .put("finalPrice", i.finalPrice).put("originalPrice", i.originalPrice)
        .put("discount", i.discountPercent).put("url", i.storeUrl)
        .put("developer", i.developer).put("publisher", i.publisher).put("releaseDate", i.releaseDate)
        .put("description", i.description).put("owned", i.owned).put("size", i.sizeBytes)
        .put("extra", JSONObject(i.extra))
        .put("mature", i.mature)

    private fun item(o: JSONObject): CatalogItem {
        // Extra values are read back with optString, so every value in the map becomes a string.
        val extra = o.optJSONObject("extra")?.let { e ->
            e.keys()?.asSequence()?.associateWith(e::optString)?.toMap()
        } ?: emptyMap()
        // The store is always set to ITCH, and absent fields take the opt defaults of "", false, 0
        // or 0L.
        return CatalogItem(
            store = Store.ITCH,
            id = o.optString("id"),
            title = o.optString("title"),
            imageUrl = o.optString("image").ifBlank { null },
            tallImageUrl = o.optString("tall").takeIf(String::isNotBlank),
            tags = o.optString("tags"),
            isFree = o.optBoolean("free"),
            hasPrice = o.optBoolean("hasPrice"),
            finalPrice = o.optString("finalPrice"),
            originalPrice = o.optString("originalPrice"),
            discountPercent = o.optInt("discount"),
            storeUrl = o.optString("url"),
            developer = o.optString("developer"),
            publisher = o.optString("publisher"),
            releaseDate = o.optString("releaseDate"),
            description = o.optString("description"),
            owned = o.optBoolean("owned"),
            sizeBytes = o.optLong("size"),
            extra = extra,
            mature = o.optBoolean("mature"),
        )
    }
}
