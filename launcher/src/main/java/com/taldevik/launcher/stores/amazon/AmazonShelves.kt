/*
 * Fetches featured cover-art URLs from the Luna claims page and its GraphQL endpoint, keeping them
 * in memory and in the shared preferences from AmazonPrefs. featured serves the stored list while
 * it is under three hours old. Otherwise fetch runs openPage, which gathers the HTML and cookies.
 * It then pulls a csrf key from that HTML and posts the query with both. Any failure or empty
 * result falls back to the previously stored list, which stays untouched.
 */
package com.taldevik.launcher.stores.amazon

import android.content.Context
import android.util.Log
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoreShelves
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal object AmazonShelves {

    private const val TAG = "AmazonShelves"
    private const val KEY_ART = "store_art"
    private const val KEY_ART_AT = "store_art_at"
    private const val PAGE = "https://luna.amazon.com/claims/home"
    private const val GRAPHQL = "https://luna.amazon.com/graphql"
    /**
     * Three hours in milliseconds: 3 × 3,600,000 = 10,800,000.
     */
    private const val FRESH_MS = 3L * 60 * 60 * 1000

    private const val QUERY =
        "query { items(collectionType: FEATURED_CONTENT, pageSize: 50) { items { assets { title cardMedia { defaultMedia { src1x src2x } } } } } }"

    /**
     * Filled by both cached and featured; volatile so a list stored on a background fetch thread
     * is visible to other threads.
     */
    @Volatile private var memory: StoreShelves? = null

    fun cached(context: Context): StoreShelves? {
        memory?.let { return it }
        // On a memory miss the stored JSON is parsed once and then kept in memory for later calls.
        return fromPrefs(AmazonPrefs.get(context).getString(KEY_ART, null))?.also { memory = it }
    }

    fun featured(context: Context, force: Boolean): StoreShelves? {
        val prefs = AmazonPrefs.get(context)
        if (!force) {
            // With no stored timestamp the age equals the current epoch time, far above FRESH_MS,
            // so a fetch happens; a negative age from a clock set back also forces a fetch.
            val age = System.currentTimeMillis() - prefs.getLong(KEY_ART_AT, 0L)
            if (age in 0 until FRESH_MS) cached(context)?.let { return it }
        }
        val urls = runCatching { fetch() }
            .onFailure { Log.w(TAG, "featured: ${it.javaClass.simpleName}") }
            .getOrDefault(emptyList())
        // Stored art and its timestamp are left as they were, so the next non-forced call retries
        // the network.
        if (urls.isEmpty()) return cached(context)
        prefs.edit()
            .putString(KEY_ART, org.json.JSONArray(urls).toString())
            .putLong(KEY_ART_AT, System.currentTimeMillis())
            .apply()
        Log.i(TAG, "featured art: ${urls.size}")
        return StoreShelves(heroes = urls).also { memory = it }
    }

    private fun fromPrefs(s: String?): StoreShelves? {
        if (s == null) return null
        val arr = runCatching { org.json.JSONArray(s) }.getOrNull() ?: return null
        // optString yields an empty string for missing or non-string entries, and those are
        // dropped; an all-empty array gives null.
        val urls = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        return urls.takeIf { it.isNotEmpty() }?.let { StoreShelves(heroes = it) }
    }

    private fun fetch(): List<String> {
        val (html, cookie) = openPage() ?: return emptyList()
        // Only the first csrf-key input found in the HTML is used.
        val csrf = Regex("name=['\"]csrf-key['\"] value=['\"]([^'\"]+)['\"]").find(html)
            ?.groupValues?.get(1) ?: run {
            Log.w(TAG, "claims page had no csrf key")
            return emptyList()
        }

        val body = JSONObject().put("query", QUERY).toString()
        val response = StoreNet.postJson(
            GRAPHQL, body,
            headers = mapOf(
                "client-id" to "YOUR_CLIENT_ID",
                "csrf-token" to csrf,
                "Cookie" to cookie,
                "Origin" to "https://luna.amazon.com",
                "Referer" to PAGE,
            ),
        ) ?: return emptyList()

        val items = JSONObject(response)
            .optJSONObject("data")?.optJSONObject("items")?.optJSONArray("items")
            ?: return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until items.length()) {
            val media = items.optJSONObject(i)
                ?.optJSONObject("assets")?.optJSONObject("cardMedia")
                ?.optJSONObject("defaultMedia") ?: continue
            // The 2x image is preferred, with the 1x source as the fallback.
            val u = media.optString("src2x").ifEmpty { media.optString("src1x") }
            if (u.isNotEmpty()) out.add(u)
        }
        // distinct keeps the first occurrence, so the feed order is preserved.
        return out.distinct()
    }

    // Loads the claims page, following up to 5 redirects by hand so cookies set along the way are kept.
    private fun openPage(): Pair<String, String>? {
        val jar = LinkedHashMap<String, String>()
        var url = PAGE
        repeat(5) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"
            )
            conn.setRequestProperty("Accept", "text/html")
            if (jar.isNotEmpty()) {
                // Cookies collected from earlier redirect hops are replayed here, in the order
                // they were first set.
                conn.setRequestProperty("Cookie", jar.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
            val page = try {
                val code = conn.responseCode
                conn.headerFields["Set-Cookie"]?.forEach { raw ->
                    val pair = raw.substringBefore(';')
                    val name = pair.substringBefore('=').trim()
                    // Attributes after the first ';' are discarded, and a later cookie with the
                    // same name overwrites the earlier value.
                    if (name.isNotEmpty() && pair.contains('=')) jar[name] = pair.substringAfter('=')
                }
                when {
                    code in 300..399 -> {
                        val loc = conn.getHeaderField("Location") ?: return null
                        // A relative Location is resolved against the current URL before the next
                        // loop pass.
                        url = URL(URL(url), loc).toString()
                        // A null result tells the loop to continue with the redirect target.
                        null
                    }
                    code in 200..299 ->
                        conn.inputStream.bufferedReader().use { it.readText() } to
                            jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
                    else -> {
                        Log.w(TAG, "claims page $code")
                        return null
                    }
                }
            } finally {
                runCatching { conn.disconnect() }
            }
            if (page != null) return page
        }
        // Reached when all five attempts were redirects.
        return null
    }
}
