/*
 * Looks up a game's critic score through Steam's store search and its play times through
 * HowLongToBeat's search API, and keeps each result. Both public lookups go through remembered,
 * which tries the in-memory map, then a JSON file under the app's files directory, and only then
 * the network fetch. The peek functions read the memory map alone. Each entry records when it was
 * fetched: a found value stays fresh for fourteen days and a "nothing matched" for two.
 * HowLongToBeat searches share one token, which is reused for ten minutes and renewed once if a
 * search post returns nothing.
 */
package com.taldevik.launcher.stores

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Metacritic's score and HowLongToBeat's times for a game title.
 *
 * Each lookup is remembered in memory and on disk. A failed lookup reports
 * [Fetched.Failed], which is never kept, so it costs a retry on the next open
 * rather than a wrong fact held for two weeks.
 */
object GameFacts {

    data class Metacritic(val score: Int, val url: String)
    data class Hltb(val main: Int, val extras: Int, val completionist: Int, val url: String) {
        /**
         * When all three times are zero or less, the value counts as no answer, both when read
         * back from disk and when parsed from a search.
         */
        val isEmpty get() = main <= 0 && extras <= 0 && completionist <= 0
    }

    /**
     * A null value records a miss. For example, a miss stored three days ago is stale because
     * three days is at least two, while a hit from three days ago is still fresh.
     */
    private class Entry<T>(val value: T?, val at: Long) {
        fun fresh(now: Long): Boolean =
            now - at < (if (value != null) HIT_TTL_MS else MISS_TTL_MS)
    }

    /**
     * Keys come from key(), so both kinds share this map. Each entry's type depends on its kind
     * prefix and is cast back unchecked.
     */
    private val memory = ConcurrentHashMap<String, Entry<*>>()

    /**
     * The token is paired with the millisecond time it was fetched.
     */
    @Volatile private var hltbToken: Pair<String, Long>? = null

    /**
     * Returns null when memory has nothing for the title, even if a file on disk does. Age is not
     * checked.
     */
    fun peekMetacritic(title: String): Lookup<Metacritic>? = peek("metacritic", title)
    fun peekHltb(title: String): Lookup<Hltb>? = peek("hltb", title)

    /**
     * A stored score of zero or less reads back as null. A stored entry with no url falls back to
     * the search page.
     */
    fun metacritic(context: Context, title: String): Metacritic? = remembered(
        context, "metacritic", title,
        read = { obj ->
            val score = obj.optInt("score")
            if (score <= 0) null else Metacritic(score, obj.optString("url").ifEmpty { metacriticSearch(title) })
        },
        write = { obj, value -> obj.put("score", value.score).put("url", value.url) },
        fetch = { searchSteamScore(title) },
    )

    fun hltb(context: Context, title: String): Hltb? = remembered(
        context, "hltb", title,
        read = { obj ->
            Hltb(obj.optInt("main"), obj.optInt("extras"), obj.optInt("completionist"), obj.optString("url").ifEmpty { hltbSearch(title) })
                .takeIf { !it.isEmpty }
        },
        write = { obj, value -> obj.put("main", value.main).put("extras", value.extras).put("completionist", value.completionist).put("url", value.url) },
        fetch = { searchHltb(title) },
    )

    /** Search pages to fall back on when no direct page is known. */
    private fun metacriticSearch(title: String) =
        "https://www.metacritic.com/search/${encodePath(TitleMatch.searchTerm(title))}/?category=13"

    private fun hltbSearch(title: String) =
        "https://howlongtobeat.com/?q=${URLEncoder.encode(TitleMatch.searchTerm(title), "UTF-8")}"

    /**
     * A release date written as "YYYY-MM-DD..." (or with '.' or '/'), in the
     * reader's own conventions; null if it doesn't parse.
     */
    fun releaseLabel(raw: String): String? {
        // Only the leading date is matched, so "2011-11-11T00:00" parses. The separators may also
        // be mixed, as in "2011.11/11".
        val match = Regex("""^(\d{4})[.\-/](\d{2})[.\-/](\d{2})""").find(raw.trim()) ?: return null
        val (y, m, d) = match.destructured
        // Implausible years are treated as no date at all.
        val date = runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
            ?.takeIf { it.year in 1970..2098 }
        // The wording follows the device's default locale.
        return date?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }

    /** Seconds as whole or half hours; null under an hour. */
    fun hours(seconds: Int): String? {
        if (seconds < 3600) return null
        // Counts half hours, rounded. For example, 5400 seconds gives 3 halves and "1½", while
        // 6300 seconds gives 3.5, which rounds to 4 and so "2".
        val half = Math.round(seconds / 1800.0).toInt()
        return (half / 2).toString() + (if (half % 2 == 1) "\u00BD" else "")
    }

    /**
     * A cached miss gives Lookup.None. No entry at all gives null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> peek(kind: String, title: String): Lookup<T>? =
        (memory[key(kind, title)] as? Entry<T>)?.let { entry ->
            entry.value?.let { Lookup.Found(it) } ?: Lookup.None
        }

    private fun <T> remembered(
        context: Context,
        kind: String,
        title: String,
        read: (JSONObject) -> T?,
        write: (JSONObject, T) -> Unit,
        fetch: () -> Fetched<T>,
    ): T? {
        val now = System.currentTimeMillis()
        val k = key(kind, title)
        (memory[k] as? Entry<T>)?.takeIf { it.fresh(now) }?.let { return it.value }

        val file = File(context.filesDir, "game-facts/$kind/${fileName(title)}.json")
        // A missing or unparsable file gives null. A "none" marker restores a cached miss, and a
        // missing "at" reads as 0, which is always stale.
        val stored = runCatching { JSONObject(file.readText()) }.getOrNull()?.let { obj ->
            Entry(if (obj.optBoolean("none")) null else read(obj), obj.optLong("at"))
        }
        // A fresh file entry is copied into memory so later calls skip the disk.
        if (stored != null && stored.fresh(now)) {
            memory[k] = stored
            return stored.value
        }
        // On failure, even a stale stored value is returned but memory is not updated, so the next
        // call fetches again.
        return when (val fetched = fetch()) {
            // Keep yesterday's answer over an outage; a failure is not an answer.
            is Fetched.Failed -> stored?.value
            is Fetched.Answer -> {
                // Memory is updated before the write, and write errors are swallowed, so the
                // answer is returned even if the disk write fails.
                memory[k] = Entry(fetched.value, now)
                runCatching {
                    file.parentFile?.mkdirs()
                    // The file holds {"at": time, ...fields} for a hit or {"at": time, "none":
                    // true} for a miss.
                    file.writeText(
                        JSONObject().put("at", now).also { obj ->
                            fetched.value?.let { write(obj, it) } ?: obj.put("none", true)
                        }.toString(),
                    )
                }
                fetched.value
            }
        }
    }

    /**
     * Titles that normalize alike share one entry.
     */
    private fun key(kind: String, title: String) = "$kind:${TitleMatch.normalize(title)}"
    private fun fileName(title: String) =
        TitleMatch.normalize(title).take(80).ifEmpty { "_${title.hashCode().toUInt()}" }
    /**
     * URLEncoder turns spaces into '+', which means a space only in a query string. This value
     * goes into a path segment, so "dark souls" must become "dark%20souls".
     */
    private fun encodePath(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Steam's store search carries Metacritic's score per app; the app's details
     * then give the Metacritic page, with a search page as fallback.
     */
    private fun searchSteamScore(title: String): Fetched<Metacritic> {
        val term = URLEncoder.encode(TitleMatch.searchTerm(title), "UTF-8")
        val body = StoreNet.get(
            "https://store.steampowered.com/api/storesearch/?l=english&cc=US&term=$term",
            timeoutMs = TIMEOUT_MS,
        ) ?: return Fetched.Failed
        return runCatching {
            val found = JSONObject(body).optJSONArray("items") ?: JSONArray()
            val items = (0 until found.length()).mapNotNull { found.optJSONObject(it) }
                .filter { it.optString("type") == "app" && (it.optString("metascore").toIntOrNull() ?: 0) > 0 }
            val pick = TitleMatch.pick(title, items) { listOf(it.optString("name")) }
                ?: return Fetched.Answer(null)
            val score = pick.optString("metascore").toIntOrNull() ?: return Fetched.Answer(null)
            Fetched.Answer(Metacritic(score, metacriticPage(pick.optLong("id")) ?: metacriticSearch(title)))
        }.getOrDefault(Fetched.Failed)
    }

    /**
     * Any problem yields null, so the caller falls back to the search page.
     */
    private fun metacriticPage(appId: Long): String? {
        if (appId <= 0) return null
        val body = StoreNet.get(
            "https://store.steampowered.com/api/appdetails?appids=$appId&filters=metacritic",
            timeoutMs = TIMEOUT_MS,
        ) ?: return null
        return runCatching {
            JSONObject(body).optJSONObject(appId.toString())?.optJSONObject("data")
                ?.optJSONObject("metacritic")?.optString("url")
                ?.substringBefore('?')?.takeIf { it.startsWith("https://") }
        }.getOrNull()
    }

    /**
     * HLTB's search wants a token fetched from its init endpoint and echoed
     * back. A token is kept for ten minutes; [renew] fetches a fresh one.
     */
    private fun hltbToken(renew: Boolean): String? {
        val now = System.currentTimeMillis()
        // The cached token is reused unless a renewal is requested or it is ten minutes old or
        // more.
        hltbToken?.takeIf { !renew && now - it.second < 10 * 60_000L }?.let { return it.first }
        val body = StoreNet.get("$HLTB/api/search/site/init?t=$now", timeoutMs = TIMEOUT_MS, headers = hltbHeaders) ?: return null
        val token = runCatching { JSONObject(body).optString("token") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        hltbToken = token to now
        return token
    }

    private fun searchHltb(title: String): Fetched<Hltb> {
        val terms = JSONArray()
        // Each space-separated word of the search term becomes one entry in the array.
        TitleMatch.searchTerm(title).split(' ').filter { it.isNotBlank() }.forEach { terms.put(it) }
        val request = JSONObject()
            .put("searchType", "games")
            .put("searchTerms", terms)
            .put("searchPage", 1)
            .put("size", 20)
            .put("searchOptions", JSONObject()
                .put("games", JSONObject()
                    .put("userId", 0).put("platform", "").put("sortCategory", "popular")
                    .put("rangeCategory", "main").put("rangeTime", JSONObject().put("min", 0).put("max", 0))
                    .put("gameplay", JSONObject().put("perspective", "").put("flow", "").put("genre", ""))
                    .put("year", "").put("modifier", ""))
                .put("users", JSONObject().put("sortCategory", "postcount"))
                .put("lists", JSONObject().put("sortCategory", "follows"))
                .put("filter", "").put("sort", 0).put("randomizer", 0))
            .put("useCache", true)
            .toString()

        var body: String? = null
        // The first pass uses the cached token and the second fetches a new one. If a token fetch
        // fails, the search fails at once. If both posts return null, body stays null.
        for (attempt in listOf(false, true)) {
            val token = hltbToken(attempt) ?: return Fetched.Failed
            body = StoreNet.postJson(
                "$HLTB/api/search/site",
                request,
                timeoutMs = TIMEOUT_MS,
                headers = hltbHeaders + ("x-auth-token" to token),
            ) ?: continue
            break
        }
        body ?: return Fetched.Failed
        return runCatching {
            val found = JSONObject(body).optJSONArray("data") ?: JSONArray()
            val items = (0 until found.length()).mapNotNull { found.optJSONObject(it) }
                .sortedByDescending { it.optString("game_type") == "game" }
            val pick = TitleMatch.pick(title, items) { entry ->
                listOf(entry.optString("game_name")) + entry.optString("game_alias").split(',')
            } ?: return Fetched.Answer(null)
            val hltb = Hltb(
                pick.optInt("comp_main"),
                pick.optInt("comp_plus"),
                pick.optInt("comp_100"),
                pick.optInt("game_id").let { if (it > 0) "$HLTB/game/$it" else hltbSearch(title) },
            ).takeIf { !it.isEmpty }
            Fetched.Answer(hltb)
        }.getOrElse {
            // Only the exception class is logged, and the lookup is reported as failed.
            Log.w(TAG, "HowLongToBeat answer unreadable: ${it.javaClass.simpleName}")
            Fetched.Failed
        }
    }

    /**
     * These headers go on both the token request and the search post.
     */
    private val hltbHeaders = mapOf(
        "Referer" to "$HLTB/",
        "Origin" to HLTB,
    )

    private const val TAG = "GameFacts"
    private const val HLTB = "https://howlongtobeat.com"
    private const val TIMEOUT_MS = 10_000
    private const val HIT_TTL_MS = 14L * 24 * 60 * 60_000
    private const val MISS_TTL_MS = 2L * 24 * 60 * 60_000

    /** A lookup's outcome: an answer (null when nothing matched) or a failure that is never kept. */
    sealed interface Fetched<out T> {
        /**
         * Answer(null) is a miss that is cached for two days.
         */
        class Answer<T>(val value: T?) : Fetched<T>
        object Failed : Fetched<Nothing>
    }
}
