package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import org.json.JSONArray
import java.io.File
import java.security.MessageDigest

/* The itch.io browse catalogue, read from the xml index pages.
 *
 * The URL is built from path segments in a fixed order, so the same
 * filter set always lands on the same cache entry. Sort and price lead,
 * then platforms, then tags, one segment each.
 *
 * Pages cache on disk and are refetched at most every three hours.
 * Requests are spaced apart, and a 429 gets one retry after a longer
 * wait. */
object ItchBrowse {

    private const val BASE = "https://itch.io/games"
    /**
     * Three hours is 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val FRESH_MS = 3L * 60L * 60L * 1000L
    private const val GAP_MS = 1200L
    private const val RETRY_MS = 8000L
    private const val FOLDER = "itch-browse"

    const val SORT_POPULAR = "popular"
    const val SORT_NEW_POPULAR = "new-and-popular"
    const val SORT_TOP_SELLERS = "top-sellers"
    const val SORT_TOP_RATED = "top-rated"
    const val SORT_NEWEST = "newest"

    const val PRICE_ANY = "any"
    const val PRICE_FREE = "free"
    const val PRICE_SALE = "on-sale"
    const val PRICE_PAID = "store"
    const val PRICE_UNDER_5 = "5-dollars-or-less"
    const val PRICE_UNDER_15 = "15-dollars-or-less"

    val sorts = listOf(SORT_POPULAR, SORT_NEW_POPULAR, SORT_TOP_SELLERS, SORT_TOP_RATED, SORT_NEWEST)
    val prices = listOf(PRICE_ANY, PRICE_FREE, PRICE_SALE, PRICE_PAID, PRICE_UNDER_5, PRICE_UNDER_15)
    val platformNames = listOf("windows", "osx", "linux", "android", "ios", "web", "mobile-web")

    @Volatile private var lastRequestAt = 0L
    private val lock = Any()

    /* The default sort and price add no segment; unknown values are
     * dropped as well. */
    private fun sortSegment(sort: String): String? =
        sort.takeUnless { it == SORT_POPULAR || it !in sorts }

    private fun priceSegment(price: String): String? =
        price.takeUnless { it == PRICE_ANY || it !in prices }

    fun path(query: BrowseQuery): String {
        val segments = ArrayList<String>()
        sortSegment(query.sort)?.let { segments.add(it) }
        priceSegment(query.price)?.let { segments.add(it) }
        /* fixed order, never the user's selection order, so the same set
         * always produces the same address */
        platformNames.filter { it in query.platforms }.mapTo(segments) { "platform-$it" }
        // Tags keep the query's own order. Each one is slugged, so " Visual Novel! " becomes
        // "tag-visual-novel".
        query.tags.mapTo(segments) { "tag-${tagSlug(it)}" }
        return if (segments.isEmpty()) BASE else "$BASE/${segments.joinToString("/")}"
    }

    /* The xml form of the page, with the page number from the second page on. */
    fun url(query: BrowseQuery, page: Int): String =
        path(query) + ".xml" + if (page > 1) "?page=$page" else ""

    fun tagSlug(tag: String): String =
        tag.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun page(context: Context, query: BrowseQuery, page: Int, force: Boolean = false): BrowsePage {
        val app = context.applicationContext
        val url = url(query, page)
        // A cache hit reports code 200 and cached = true without touching the network.
        if (!force) read(app, url)?.let { return BrowsePage(it, 200, true) }
        val (code, body) = fetch(url)
        val items = if (code in 200..299 && body != null) ItchShelves.parse(body) else emptyList()
        StoresState.logLine("itch.io browse: $url answered $code with ${items.size} games")
        // Empty results are never written, so a failed or empty answer leaves the last good cache
        // file in place.
        if (items.isNotEmpty()) write(app, url, items)
        return BrowsePage(items, code, false)
    }

    private fun fetch(url: String): Pair<Int, String?> {
        // The lock makes fetches run one at a time, so the spacing holds across all browse
        // threads.
        synchronized(lock) {
            pause()
            var result = ItchShelves.open(url)
            if (result.first == 429) {
                /* one retry after a longer wait */
                StoresState.logLine("itch.io browse: 429, waiting before one more try")
                Thread.sleep(RETRY_MS)
                pause()
                result = ItchShelves.open(url)
            }
            // The time is taken after the answer arrives, so the gap counts from the end of the
            // last request, retry included.
            lastRequestAt = System.currentTimeMillis()
            return result
        }
    }

    private fun pause() {
        // If the last request ended 400 ms ago, this waits 800 ms. If 1200 ms or more have passed,
        // it waits not at all.
        val wait = GAP_MS - (System.currentTimeMillis() - lastRequestAt)
        if (wait > 0) Thread.sleep(wait)
    }

    private fun file(context: Context, url: String): File {
        // The hex SHA-1 gives a 40-character file name made only of hex digits, whatever the URL
        // contains. The same URL always maps to the same file.
        val key = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, FOLDER), "$key.json")
    }

    private fun read(context: Context, url: String): List<CatalogItem>? {
        val f = file(context, url)
        // Freshness is judged by the file's modification time. A stale or missing file means a
        // refetch.
        if (!f.isFile || System.currentTimeMillis() - f.lastModified() > FRESH_MS) return null
        return try {
            /* the same JSON array that write stores */
            ItchCatalog.list(JSONArray(f.readText())).takeIf { it.isNotEmpty() }
        } catch (_: Throwable) { null }
    }

    private fun write(context: Context, url: String, items: List<CatalogItem>) {
        val f = file(context, url)
        // Cache write failures are ignored. The page is still returned to the caller.
        try {
            f.parentFile?.mkdirs()
            f.writeText(ItchCatalog.array(items).toString())
        } catch (_: Throwable) { }
    }
}
