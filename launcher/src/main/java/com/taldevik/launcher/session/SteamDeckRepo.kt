package com.taldevik.launcher.session

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Thin client for the steamdeckrepo.com community gallery: lists posts and
 * downloads their videos. The API is public and returns plain JSON. A network
 * or decode failure surfaces as [Page.Failed], a null result or `false`.
 */
object SteamDeckRepo {

    const val BASE = "https://steamdeckrepo.com"
    private const val TAG = "SteamDeckRepo"
    private const val USER_AGENT = "TaldeVik (+https://project.example)"
    const val PAGE_SIZE = 12
    private const val CACHE_MS = 10 * 60 * 1000L
    private val cache = HashMap<String, Cached>()
    private class Cached(val at: Long, val page: Page.Ok)

    enum class Sort(val key: String) {
        TRENDING("trending"),
        DOWNLOADS("downloads-desc"),
        LIKES("likes-desc"),
        NEWEST("created_at-desc"),
    }

    /** Device filters offered for the catalog. */
    val DEVICES = listOf("steam_deck", "steam_machine")

    class Post(
        val id: String,
        val title: String,
        val content: String,
        val author: String,
        val thumbnail: String,
        val video: String,
        val seconds: Int,
        val likes: Int,
        val downloads: Int,
        val devices: List<String>,
        val url: String,
    )

    sealed class Page {
        class Ok(val posts: List<Post>) : Page()
        object Failed : Page()
    }

    private fun text(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key)

    /**
     * Parses one API page. Returns null when the payload isn't the expected
     * shape, so a schema change reads as a failure rather than "no results".
     */
    fun parse(json: String): List<Post>? {
        // Bad JSON, or a missing or non-array "posts" key, gives null. An empty array gives an
        // empty list.
        val posts = runCatching { JSONObject(json).optJSONArray("posts") }.getOrNull() ?: return null
        val out = mutableListOf<Post>()
        for (i in 0 until posts.length()) {
            val o = posts.optJSONObject(i) ?: continue
            val id = text(o, "id")
            val video = text(o, "video")
            // Only posts with an https video URL can be downloaded directly;
            // the rest are skipped rather than shown as cards that fail when tapped.
            if (id.isEmpty() || !video.startsWith("https://")) continue
            val devices = o.optJSONArray("devices")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                ?: emptyList()
            out += Post(
                id = id,
                title = text(o, "title").ifBlank { id },
                content = text(o, "content"),
                author = o.optJSONObject("user")?.let { text(it, "steam_name") }.orEmpty(),
                thumbnail = text(o, "thumbnail").takeIf { it.startsWith("https://") }.orEmpty(),
                video = video,
                seconds = o.optInt("video_duration"),
                likes = o.optInt("likes"),
                downloads = o.optInt("downloads"),
                devices = devices,
                url = text(o, "url"),
            )
        }
        return out
    }

    fun url(sort: Sort, device: String?, search: String, page: Int = 1): String {
        val params = buildString {
            append("sort=").append(sort.key)
            // A null device omits the filter entirely.
            if (device != null) append("&device=").append(URLEncoder.encode(device, "UTF-8"))
            // Spaces are sent as %20 rather than '+'.
            search.trim().takeIf { it.isNotEmpty() }?.let {
                append("&search=").append(
                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                )
            }
            // Page 1 is left implicit, so page = 1 and the default produce the same URL and cache
            // key.
            if (page > 1) append("&page=").append(page)
        }
        return "$BASE/api/posts?$params"
    }

    /**
     * Fetches one page through a short cache so flipping sort chips, devices
     * and pages back and forth doesn't re-hit the API every time. Only
     * successful pages are cached — a failure must stay retryable. Cache reads
     * and writes are serialized; the network call itself stays outside the lock.
     */
    fun fetch(
        sort: Sort,
        device: String?,
        search: String,
        page: Int = 1,
        now: Long = System.currentTimeMillis(),
    ): Page {
        // The full URL is the cache key, so the same search with surrounding whitespace trimmed
        // shares an entry.
        val key = url(sort, device, search, page)
        synchronized(cache) {
            // An entry older than CACHE_MS is ignored but not evicted; it is overwritten on the
            // next successful fetch. Returning from inside synchronized releases the lock.
            cache[key]?.takeIf { now - it.at < CACHE_MS }?.let { return it.page }
        }
        val body = get(key) ?: return Page.Failed
        val posts = parse(body) ?: return Page.Failed
        // The page is trimmed to PAGE_SIZE before caching. A response with more posts therefore
        // reads as a full page to lastPage.
        val ok = Page.Ok(posts.take(PAGE_SIZE))
        // The entry is stamped with the `now` from the start of the call, not the time the
        // response came back. Two concurrent misses both fetch, and the last write wins.
        synchronized(cache) { cache[key] = Cached(now, ok) }
        return ok
    }

    /** The 1-based page the (sort, device, search) catalog ends on, found by
     *  probing page post counts. Null when any probe fails. */
    fun lastPage(
        sort: Sort,
        device: String?,
        search: String,
        cap: Int = 512,
        count: (page: Int) -> Int? = { p -> (fetch(sort, device, search, p) as? Page.Ok)?.posts?.size },
    ): Int? {
        val first = count(1) ?: return null
        // A first page with fewer than PAGE_SIZE posts, including zero, means the catalog is a
        // single page.
        if (first < PAGE_SIZE) return 1
        // A full page doesn't mean there is a next one: empty pages can follow
        // full ones, so probe doubling pages until one comes back empty.
        var lo = 1   // last page known to be full
        var hi = -1  // first page known to be empty
        var probe = 2
        while (probe <= cap) {
            val c = count(probe) ?: return null // one flaky page can't fake a shorter catalog
            if (c == 0) { hi = probe; break }
            // Returned straight away, since a short non-empty page can only be the final page.
            if (c < PAGE_SIZE) return probe     // short, non-empty page: the genuine end
            lo = probe
            probe *= 2
        }
        // No empty page was found up to the cap. Example: with cap 512, probes 2, 4 … 512 all come
        // back full, so 512 is returned even if more pages exist.
        if (hi < 0) return lo // still full at the cap: report the last full page probed
        // Full pages, then at most one short page, then empty pages:
        // binary search the boundary.
        while (hi - lo > 1) {
            // Here lo is always full and hi is always empty, so mid lies strictly between them.
            // The loop ends when they are adjacent, and lo is then the last page.
            val mid = (lo + hi) / 2
            val c = count(mid) ?: return null
            when {
                c == 0 -> hi = mid
                c < PAGE_SIZE -> return mid
                else -> lo = mid
            }
        }
        return lo
    }

    /** Bounded read: an oversized or hostile JSON response must fail, not be buffered whole. */
    internal fun readLimited(input: InputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The read checks before writing, so the buffer never holds more than `limit` bytes. A
            // body of exactly `limit` bytes is accepted.
            if (out.size() + n > limit) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private const val MAX_JSON_BYTES = 1 * 1024 * 1024

    private fun get(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }
            // Any non-2xx status reads as a failure. An oversized body also yields null through
            // readLimited.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { readLimited(it, MAX_JSON_BYTES) }?.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "request failed: ${e.javaClass.simpleName}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Raw bytes of an image, bounded so a hostile or oversized response
     * can't exhaust memory. The default cap is 4 MB; a Content-Length over
     * the cap fails fast, and the body read itself is bounded too.
     */
    fun bytes(url: String, limit: Int = 4 * 1024 * 1024): ByteArray? {
        // Only ever fetch https: a tampered post JSON must not steer us to
        // file:// or any other scheme HttpURLConnection might honor.
        if (!url.startsWith("https://")) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // contentLengthLong is -1 when the header is absent, so only a declared oversize fails
            // here. An empty body yields null, not an empty array.
            if (conn.responseCode !in 200..299 || conn.contentLengthLong > limit) null
            else conn.inputStream.use { readLimited(it, limit) }?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Hard ceiling on a download, bounding a hostile or mislabeled
     * Content-Length as well as a body without one.
     */
    const val MAX_DOWNLOAD_BYTES = 120L * 1024 * 1024

    /**
     * Streams a post's asset to [target], reporting percent progress.
     *
     * Tries the site's /post/download/{id} route first, then the post's own
     * video URL.
     *
     * Every response passes the same gates: 2xx only, text and JSON
     * Content-Types are rejected, and Content-Length over [MAX_DOWNLOAD_BYTES]
     * fails fast. Bytes stream to a sibling temp file promoted with renameTo()
     * on success, so the target is never observable half-written and a failed
     * download leaves no partial .part behind.
     */
    fun download(post: Post, target: File, onProgress: (Int) -> Unit = {}): Boolean {
        val urls = listOf("$BASE/post/download/${post.id}", post.video)
        // any() stops at the first URL that saves successfully. save() writes to the same .part
        // path each time, and that file is deleted after every attempt.
        return urls.any { save(it, target, onProgress) }
    }

    private fun save(url: String, target: File, onProgress: (Int) -> Unit): Boolean {
        val part = File(target.parentFile, "${target.name}.part")
        var conn: HttpURLConnection? = null
        return try {
            target.parentFile?.mkdirs()
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                // Redirects are followed, which HttpURLConnection does only within the same
                // protocol. The type and size gates below therefore apply to the final response.
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", USER_AGENT)
            }
            if (conn.responseCode !in 200..299) return false
            val type = conn.contentType.orEmpty().lowercase()
            // Error pages look like payloads without the type gate.
            // A missing type is still accepted.
            if (type.startsWith("text/") || type.contains("json")) return false
            val total = conn.contentLengthLong
            if (total > MAX_DOWNLOAD_BYTES) return false
            var done = 0L
            var lastPct = -1
            var overflow = false
            conn.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Also enforced without a Content-Length: a lying
                        // header must not buy an unbounded body.
                        if (done > MAX_DOWNLOAD_BYTES) { overflow = true; break }
                        out.write(buf, 0, n)
                        if (total > 0) {
                            // Example: 30 MB done of a 120 MB total gives 25. Progress is reported
                            // only when the whole percent changes, so there are at most 101
                            // callbacks.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
            if (overflow) return false
            // A short count means the stream ended early, so the file is dropped. Without a
            // Content-Length, any non-empty body is accepted. renameTo() returning false also
            // fails the download, and the .part is then removed in finally.
            done > 0 && (total <= 0 || done == total) && part.renameTo(target)
        } catch (e: Exception) {
            Log.w(TAG, "download failed: ${e.javaClass.simpleName}")
            false
        } finally {
            conn?.disconnect()
            // This runs on every exit, including the early returns for status, type and size. A
            // later call for the same target always opens the .part file fresh.
            part.delete() // no-op once renamed; cleans up every failure path
        }
    }
}
