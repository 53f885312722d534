package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.Xml
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.cleanStoreText
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/**
 * The itch storefront's browse shelves, from itch.io's public RSS feeds. It's free to open and doesn't
 * want you knocking constantly, so collections are cached and slowed down.
 */
object ItchShelves {
    private const val TAG = "ItchShelves"
    private const val KEY = "shelves_cache"
    private const val KEY_AT = "shelves_at"

    // Within this window, reuse the stored shelves rather than refetching. A forced refresh always re-fetches.
    private const val FRESH_MS = 3L * 60 * 60 * 1000

    // In-process copy of the shelves so re-entering the store is instant (built off prefs on first read).
    @Volatile private var memory: StoreShelves? = null

    private const val GAP_MS = 1_200L       // between the feeds in one fetch
    private const val RETRY_MS = 20_000L    // if itch returns 429, wait before retrying once
    private val FEEDS = listOf(
        "https://itch.io/games/newest.xml",     // Newly Released
        "https://itch.io/games/on-sale.xml",    // On Sale
        "https://itch.io/games/price-free.xml", // Free to Play
        "https://itch.io/games/top-rated.xml",  // Top Rated
    )

    // Platform flags itch puts in brackets in a feed title: "[Windows] Name [-50% Off]".
    private val PLATFORMS = setOf("windows", "linux", "osx", "mac", "android", "web", "vr", "mobile")

    /** The last shelves we built, from memory if set, else from disk; null if never fetched. */
    fun cached(context: Context): StoreShelves? {
        // Reads without locking; at worst two threads both load from prefs and set the same value.
        memory?.let { return it }
        val shelves = stored(ItchPrefs.get(context.applicationContext))
        if (shelves != null) memory = shelves
        return shelves
    }

    /**
     * The shelves to show. Reuses the stored ones if still fresh, unless [force] or no fresh cache,
     * in which case it re-fetches and stores; on failure it falls back to whatever is stored.
     */
    fun featured(context: Context, force: Boolean): StoreShelves? {
        val prefs = ItchPrefs.get(context.applicationContext)
        val age = System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L)
        // The stamp defaults to 0 when never stored, so the age is huge and the first call always
        // fetches.
        if (age < FRESH_MS && !force) cached(context)?.let { return it }
        val fresh = fetch()
        if (fresh != null) {
            memory = fresh
            prefs.edit()
                .putString(KEY, ItchCatalog.shelvesJson(fresh))
                .putLong(KEY_AT, System.currentTimeMillis())
                .apply()
            return fresh
        }
        return cached(context)
    }

    /**
     * Searches the itch catalog through the API with the account's key, up to two pages.
     * No key means no results.
     */
    fun search(context: Context, query: String): List<CatalogItem> {
        val app = context.applicationContext
        val key = ItchAuth.key(app)
        if (key.isBlank()) return emptyList()
        val items = mutableListOf<CatalogItem>()
        for (page in 1..2) {
            val chunk = ItchApi.search(key, query, page) ?: break
            if (chunk.length() == 0) break
            for (i in 0 until chunk.length()) {
                ItchLibrary.item(chunk.optJSONObject(i) ?: continue, "")?.let(items::add)
            }
            // A page with fewer than 30 results is taken as the last, which saves a request and
            // the pause before it.
            if (chunk.length() < 30) break
            Thread.sleep(GAP_MS)
        }
        // Drop any duplicates, keeping the first of each in order.
        return items.distinctBy { it.id }
    }

    private fun stored(prefs: SharedPreferences): StoreShelves? =
        ItchCatalog.shelves(prefs.getString(KEY, null))

    /** Fetches every feed, paced, retrying once on a 429. Null if no feed answered. */
    private fun fetch(): StoreShelves? {
        val sections = ArrayList<List<CatalogItem>>(FEEDS.size)
        var any = false
        for ((i, url) in FEEDS.withIndex()) {
            if (i > 0) Thread.sleep(GAP_MS)
            // A 429 gets one retry after RETRY_MS; any other non-2xx status or a failed request
            // (code 0) just leaves that shelf empty.
            var (code, body) = open(url)
            if (code == 429) {
                // One backed-off second attempt; a second 429 stops the fetch.
                Log.w(TAG, "feed 429; backing off")
                Thread.sleep(RETRY_MS)
                val retry = open(url)
                code = retry.first
                body = retry.second
                if (code == 429) {
                    Log.w(TAG, "feed still 429; keeping the cached shelves")
                    sections.add(emptyList())
                    break
                }
            }
            if (code in 200..299 && body != null) {
                sections.add(parse(body))
                any = true
            } else {
                sections.add(emptyList())
            }
        }
        // If every feed failed, return null so featured() keeps the stored shelves instead of
        // overwriting them with empty ones.
        if (!any) return null
        // A break on a second 429 leaves sections short, so pad to four; the hero pool reads
        // indexes 0 and 3 and would otherwise go out of bounds.
        while (sections.size < FEEDS.size) sections.add(emptyList())
        // Hero covers come from the newest and top-rated feeds.
        val heroPool = sections[0] + sections[3]
        // At most 12 distinct cover URLs, newest first, then top-rated, with entries lacking an
        // image skipped.
        val covered = heroPool.mapNotNull { it.imageUrl }.distinct().take(12)
        val built = StoreShelves(
            sections[0],
            sections[1],
            sections[2],
            sections[3],
            covered,
        )
        // When every shelf is empty the result is null, so it is neither stored nor shown.
        return built.takeIf { !it.isEmpty }
    }

    /** Fetches [url] as (status, body); the body is null unless the status is 2xx, and (0, null) on failure. */
    internal fun open(url: String): Pair<Int, String?> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // 20-second connect and read timeouts keep one stalled feed from hanging the fetch
                // indefinitely.
                connectTimeout = 20000; readTimeout = 20000; instanceFollowRedirects = true
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
                )
                setRequestProperty("Accept", "application/xml, text/xml, application/rss+xml, */*")
            }
            val code = conn.responseCode
            // Only a 2xx body is read, since inputStream throws on error statuses.
            code to (if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null)
        } catch (e: Exception) { Log.w(TAG, "feed ${e.javaClass.simpleName}"); 0 to null }
        finally { conn?.disconnect() }
    }

    /** Parses an itch RSS feed into catalog items, one per <item>. */
    internal fun parse(xml: String): List<CatalogItem> {
        val items = mutableListOf<CatalogItem>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)  // keep itch:* name-prefixed
        parser.setInput(StringReader(xml))
        var current: HashMap<String, String>? = null
        var field: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "item") current = HashMap()
                    // Tags outside an item still set field, but text is only kept while current is
                    // non-null, so channel-level title and link are ignored.
                    field = parser.name
                }
                XmlPullParser.TEXT -> {
                    val map = current
                    // Text can arrive in several TEXT events (entities, CDATA), so chunks are
                    // appended rather than replaced.
                    if (map != null && field != null) map[field] = (map[field] ?: "") + parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "item") {
                        current?.let { map -> item(map)?.let(items::add) }
                        current = null
                    }
                    // Clearing field on every end tag stops whitespace between elements being
                    // appended to the last field.
                    field = null
                }
            }
            event = parser.next()
        }
        return items
    }

    internal fun item(m: Map<String, String>): CatalogItem? {
        // The link is preferred; when it is blank, the guid is tried; an item with neither is
        // dropped.
        val url = (m["link"]?.trim() ?: "").ifBlank { m["guid"]?.trim() ?: "" }
        if (url.isBlank()) return null
        // Title order: plainTitle, then the title cut at the first " [", then the URL slug. For
        // "[Windows] Name" the cut leaves "", which is why the slug fallback exists.
        val name = (m["plainTitle"]?.trim()?.ifBlank { null }
            ?: (m["title"] ?: "").substringBefore(" [").trim())
            .ifBlank { ItchCatalog.slug(url) }
        val priceStr = m["price"]?.trim() ?: ""
        // A missing price counts as free, as do "$0.00", "0.00" and "free" in any case; "0" does
        // not.
        val free = priceStr.isBlank() || priceStr == "$0.00" || priceStr == "0.00" || priceStr.equals("free", true)
        // Bracketed chunks that aren't platforms, prices, or "Free" are labels (e.g. "Early Access").
        val tags = Regex("\\[([^]]+)]").findAll(m["title"] ?: "")
            .map { it.groupValues[1].trim() }
            .filterNot { it.endsWith("% Off") || it.startsWith("$") || it.equals("Free", true) || it.lowercase() in PLATFORMS }
            .joinToString(", ")
        return CatalogItem(
            store = Store.ITCH,
            id = ItchCatalog.slug(url),
            title = name,
            imageUrl = m["imageurl"]?.trim()?.ifBlank { null },
            tags = tags,
            isFree = free,
            // Every priced feed entry has a price.
            hasPrice = !free,
            finalPrice = if (free) "" else priceStr,
            originalPrice = if (free) "" else (m["fullPrice"]?.trim() ?: ""),
            discountPercent = m["discountpercent"]?.trim()?.toIntOrNull() ?: 0,
            storeUrl = url,
            // Stamp the feed's publish date so the Recently Added sort means something for itch too.
            releaseDate = date(m["pubDate"]),
            description = cleanStoreText(m["description"]),
        )
    }

    /** RFC 1123 pubDate to yyyy-MM-dd, or "". */
    private fun date(raw: String?): String {
        val s = raw?.trim() ?: ""
        if (s.isBlank()) return ""
        // The parse is Locale.US because day and month names are English; a date that fails to
        // parse gives "" rather than failing the item.
        val parsed = runCatching { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(s) }.getOrNull() ?: return ""
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed)
    }
}
