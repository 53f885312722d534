package com.taldevik.launcher.stores.epic

import android.content.Context

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.cleanStoreText
import com.taldevik.launcher.stores.matureByTags

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The Epic storefront's curated shelves plus its hero art, fetched over
 * the native engine, plus the JSON cache the hub paints from.
 */
object EpicShelves {
    // Featured shelves + art. Cached whole, refreshed at most every 3h;
    // a failed refresh keeps the last good board. Kept in memory after
    // the first read.
    const val KEY_FEATURED = "store_featured"
    const val KEY_FEATURED_AT = "store_featured_at"

    private val SHELF_KEYS = listOf("new", "deals", "free", "trending") // same order as the StoreShelves shelves
    private const val FRESH_MS = 3 * 60 * 60_000L // 3h
    @Volatile private var memory: StoreShelves? = null // process-lifetime shelf cache
    @Volatile private var memoryAt: Long = 0L
    /**
     * The window is half-open from zero, so a timestamp in the future (clock moved back) counts as
     * stale, not fresh; 0 from a missing key is stale too.
     */
    private fun fresh(at: Long) = System.currentTimeMillis() - at in 0L until FRESH_MS

    // Compact item JSON as cached in prefs.
    @Throws(JSONException::class)
    fun itemJson(i: CatalogItem): JSONObject = JSONObject()
        .put("id", i.id).put("title", i.title)
        .put("image", i.imageUrl ?: "").put("tall", i.tallImageUrl ?: "").put("tags", i.tags)
        .put("free", i.isFree).put("hasPrice", i.hasPrice)
        .put("final", i.finalPrice).put("orig", i.originalPrice).put("disc", i.discountPercent)
        .put("url", i.storeUrl).put("dev", i.developer).put("pub", i.publisher).put("rel", i.releaseDate)
        .put("desc", i.description)
        .put("extra", JSONObject(i.extra))
        .put("mature", i.mature)

    /**
     * Parses an item written by [itemJson]; null without an id or title.
     * Items without a "mature" flag fall back to evaluating their tags.
     */
    fun itemFrom(o: JSONObject): CatalogItem? {
        // An empty string is treated as missing, so a blank id or title drops the item.
        val id = o.optString("id", "").ifEmpty { return null }
        val title = o.optString("title", "").ifEmpty { return null }
        return CatalogItem(
            store = Store.EPIC, id = id, title = title,
            imageUrl = o.optString("image", "").ifEmpty { null },
            tallImageUrl = o.optString("tall", "").ifEmpty { null },
            tags = o.optString("tags", ""),
            isFree = o.optBoolean("free", false),
            hasPrice = o.optBoolean("hasPrice", false),
            finalPrice = o.optString("final", ""), originalPrice = o.optString("orig", ""),
            discountPercent = o.optInt("disc", 0), storeUrl = o.optString("url", ""),
            developer = o.optString("dev", ""), publisher = o.optString("pub", ""),
            releaseDate = o.optString("rel", ""),
            description = cleanStoreText(o.optString("desc", "")),
            extra = o.optJSONObject("extra")?.let { on ->
                on.keys().asSequence().associateWith { on.optString(it) }
            } ?: emptyMap(),
            mature = if (o.has("mature")) o.optBoolean("mature")
                     else matureByTags(o.optJSONArray("allTags")
                         ?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()))
    }

    /**
     * A missing shelf gives an empty list; entries that are not objects or lack an id or title are
     * skipped, and repeated ids keep their first occurrence.
     */
    private fun shelfFrom(o: JSONObject, key: String): List<CatalogItem> =
        o.optJSONArray(key)?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::itemFrom) }
        }.orEmpty().distinctBy { it.id }

    fun fromJson(json: String?): StoreShelves? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON reads as no cache rather than throwing.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val shelves = StoreShelves(
            shelfFrom(o, "new"), shelfFrom(o, "deals"), shelfFrom(o, "free"), shelfFrom(o, "trending"),
            o.optJSONArray("art")?.let { a -> List(a.length()) { a.optString(it) } }
                ?.filter { it.isNotEmpty() }.orEmpty(),
        )
        // A board with no items on any shelf and no art is treated as absent, so callers never
        // paint an empty hub.
        return shelves.takeUnless { it.isEmpty && it.art.isEmpty() }
    }

    @Throws(JSONException::class)
    fun toJson(s: StoreShelves): String = JSONObject().apply {
        // zip pairs each shelf with its key by position, so SHELF_KEYS must stay in the
        // StoreShelves field order that fromJson also reads.
        listOf(s.whatsNew, s.deals, s.free, s.trending).zip(SHELF_KEYS).forEach { (shelf, k) ->
            put(k, JSONArray().apply { shelf.forEach { put(itemJson(it)) } })
        }
        put("art", JSONArray(s.art))
    }.toString()

    /** Cache only — for painting off until the live refresh lands. */
    fun cached(context: Context): StoreShelves? =
        memory ?: fromJson(EpicPrefs.get(context).getString(KEY_FEATURED, null))?.also { memory = it }

    /** Cache-first: cached shelves unless stale/forced; a failure keeps cache. */
    @Throws(JSONException::class)
    fun featured(context: Context, force: Boolean): StoreShelves? {
        val prefs = EpicPrefs.get(context)
        if (!force) {
            // Memory is checked before prefs so a warm process skips re-parsing the stored JSON; a
            // forced call bypasses both.
            memory?.takeIf { fresh(memoryAt) }?.let { return it }
            if (fresh(prefs.getLong(KEY_FEATURED_AT, 0))) {
                fromJson(prefs.getString(KEY_FEATURED, null))?.let {
                    // memoryAt takes the stored write time rather than now, so memory expires when
                    // the stored board would.
                    memory = it; memoryAt = prefs.getLong(KEY_FEATURED_AT, 0); return it
                }
            }
        }
        // Alpha-2 locale country, else US.
        val country = Locale.getDefault().country.takeIf { it.length == 2 && it.all(Char::isLetter) }
            ?.uppercase(Locale.ROOT) ?: "US"
        // The engine reply is re-parsed through fromJson, so a reply with no items and no art
        // counts as a failure, the same as a null reply.
        val fresh = EpicNative.call("shop.shelves", JSONObject().put("country", country))?.toString()
            ?.let(::fromJson)
        // A failed refresh returns the stored board even when it is stale, and leaves the
        // timestamp and memory untouched so the next call retries.
        if (fresh == null) return fromJson(prefs.getString(KEY_FEATURED, null))
        val now = System.currentTimeMillis()
        prefs.edit().putString(KEY_FEATURED, toJson(fresh)).putLong(KEY_FEATURED_AT, now).apply()
        memory = fresh; memoryAt = now
        return fresh
    }

    /**
     * Replaces shelf items found in the library (any id of the item's
     * "items" list matching a library catalogItemId) with the library
     * record, keeping the shelf's images where set and its developer,
     * publisher and release date where the library's are blank.
     * No library = the shelves unchanged.
     */
    fun markOwned(s: StoreShelves, library: List<CatalogItem>?): StoreShelves {
        if (library.isNullOrEmpty()) return s
        // Library entries without a catalogItemId cannot be matched and are dropped; on duplicate
        // ids the last entry wins.
        val byName = library.filter { it.extra["catalogItemId"].orEmpty().isNotEmpty() }
            .associateBy { it.extra["catalogItemId"].orEmpty() }
        fun CatalogItem.mark(): CatalogItem {
            // "items" is a comma list of ids; the first one present in the library wins, and an id
            // with surrounding spaces still matches after trim.
            val full = ((extra["items"] ?: "").split(',')
                .firstNotNullOfOrNull { byName[it.trim()] }) ?: return this
            return full.copy(
                imageUrl = imageUrl ?: full.imageUrl,
                tallImageUrl = tallImageUrl ?: full.tallImageUrl,
                developer = if (full.developer.isBlank()) developer else full.developer,
                publisher = if (full.publisher.isBlank()) publisher else full.publisher,
                releaseDate = if (full.releaseDate.isBlank()) releaseDate else full.releaseDate,
            )
        }
        // Art is passed through unchanged and shelf order is kept, so only the items themselves
        // are swapped.
        return StoreShelves(
            s.whatsNew.map { it.mark() }, s.deals.map { it.mark() },
            s.free.map { it.mark() }, s.trending.map { it.mark() }, s.art,
        )
    }
}
