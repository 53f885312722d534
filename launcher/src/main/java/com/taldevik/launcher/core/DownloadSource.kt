/*
 * Builds the ordered list of URLs to try for GitHub downloads, adding prefix-style mirrors
 * according to a stored mode and a remembered host. init stores the application context and loads
 * the persisted fastest host. probe times the direct URL and each mirror on detached daemon
 * threads and keeps the quickest. candidates reads that host and the preferences to order the
 * list, and succeeded and failed update the host. The remaining getters and setters normalize
 * mode, mirror, custom prefix and HTTP proxy in one SharedPreferences file, and until init runs
 * probe does nothing and candidates returns only the target.
 */
package com.taldevik.launcher.core

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * GitHub reachability + mirror fallback. [probe] runs detached on background threads;
 * building the candidate list only reads stored preferences.
 */
object DownloadSource {
    private const val PREFS = "download-source"
    private const val KEY_MODE = "mode"
    private const val KEY_MIRROR = "mirror"
    private const val KEY_CUSTOM = "custom"
    private const val KEY_PROXY = "proxy"
    private const val KEY_FASTEST = "fastest"

    const val MODE_AUTO = "auto"
    const val MODE_DIRECT = "direct"
    const val MODE_MIRROR = "mirror"
    const val MODE_CUSTOM = "custom"
    /**
     * setMode checks values against this list and stores auto for anything unknown.
     */
    private val MODES = listOf(MODE_AUTO, MODE_DIRECT, MODE_MIRROR, MODE_CUSTOM)

    private const val PROBE = "https://raw.githubusercontent.com/Droid-Deck/TaldeVik/main/README.md"
    private const val PROBE_TIMEOUT_MS = 4000
    private const val UA = "TaldeVik-Android"
    private val GITHUB_HOSTS = listOf("github.com", "raw.githubusercontent.com", "api.github.com")
    /**
     * URLs starting with these prefixes are always fetched directly; candidates returns them alone
     * in every mode.
     */
    private val CATALOGS = listOf(
        "https://raw.githubusercontent.com/Droid-Deck/TaldeVik-CI/",
        "https://raw.githubusercontent.com/Droid-Deck/TaldeVik-Components/",
        "https://raw.githubusercontent.com/Droid-Deck/Drivers-CI/",
    )

    /**
     * Holds a mirror host, "" for the direct route or a custom prefix, or null when unknown; it is
     * volatile because probe threads write it while callers of candidates read it.
     */
    @Volatile private var lastGood: String? = null
    @Volatile private var app: Context? = null

    val MIRRORS = listOf(
        Mirror("gh-proxy.com", true),
        Mirror("gh-proxy.org", true),
        Mirror("ghproxy.net", false),
        Mirror("ghfast.top", false),
    )

    /**
     * probing lets one probe run at a time; probedAt enforces the cooldown, so a call 10 seconds
     * after the last start returns without probing.
     */
    private val probing = AtomicBoolean(false)
    private val probedAt = AtomicLong(0L)
    private const val PROBE_COOLDOWN_MS = 30_000L

    /** Cold-start seed from the persisted fastest host. */
    fun init(context: Context) {
        app = context.applicationContext
        lastGood = prefs()?.getString(KEY_FASTEST, null)
    }

    fun probe() {
        if (app == null) return
        // Direct mode never uses mirrors, so timing them would be wasted.
        if (prefs()?.getString(KEY_MODE, MODE_AUTO) == MODE_DIRECT) return
        // Only one caller wins the flag; because the cooldown check follows, that early exit must
        // release the flag again.
        if (!probing.compareAndSet(false, true)) return
        val now = System.currentTimeMillis()
        if (now - probedAt.get() < PROBE_COOLDOWN_MS) {
            probing.set(false)
            return
        }
        // The time is stamped at start, so a probe that finds no working host still counts towards
        // the cooldown.
        probedAt.set(now)
        Thread {
            try {
                val results = ConcurrentHashMap<String, Long>()
                // null stands for the direct URL, giving five hosts, five threads and a latch
                // count of five.
                val hosts = listOf<String?>(null) + MIRRORS.map { it.host }
                val latch = java.util.concurrent.CountDownLatch(hosts.size)
                for (host in hosts) {
                    Thread {
                        try {
                            val url = if (host == null) PROBE else "https://$host/$PROBE"
                            // latency returns 0 for errors and non-2xx replies, so failed hosts
                            // never enter results; the direct route is keyed "" because
                            // ConcurrentHashMap rejects null keys.
                            latency(url)
                                .takeIf { it > 0 }
                                ?.let { results[host ?: ""] = it }
                        } finally {
                            latch.countDown()
                        }
                    }.apply { isDaemon = true; start() }
                }
                // Waits at most 12 seconds, then picks from whatever results have arrived.
                latch.await(12, java.util.concurrent.TimeUnit.SECONDS)
                // If no host answered, nothing is stored and the remembered host is left as it
                // was.
                val winner = results.minByOrNull { it.value }?.key ?: return@Thread
                lastGood = winner
                prefs()?.edit()?.putString(KEY_FASTEST, winner)?.apply()
            } finally {
                // Runs even on the early return above, so a probe with no winner still frees the
                // flag.
                probing.set(false)
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Measures milliseconds from before opening the connection until the first body byte arrives,
     * or returns 0 on any exception or non-2xx status.
     */
    private fun latency(url: String): Long {
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
                instanceFollowRedirects = true
                // Asks for only the first 1024 bytes; a 206 partial reply still passes the 2xx
                // check.
                setRequestProperty("Range", "bytes=0-1023")
                setRequestProperty("User-Agent", UA)
            }
            if (conn.responseCode / 100 == 2) {
                conn.inputStream.use { it.read() }
                (System.nanoTime() - start) / 1_000_000
            } else 0
        } catch (_: Exception) {
            0
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Maps a URL back to the mirror whose prefix it starts with; direct and custom-prefix URLs
     * give "", the same key probe uses for the direct route.
     */
    private fun host(url: String): String =
        MIRRORS.firstOrNull { url.startsWith("https://${it.host}/") }?.host ?: ""

    fun isGithub(url: String): Boolean = GITHUB_HOSTS.any { url.startsWith("https://$it/") }

    fun isCatalog(url: String): Boolean = CATALOGS.any { url.startsWith(it) }

    fun candidates(target: String): List<String> {
        if (isCatalog(target) || target.startsWith("https://api.github.com/")) return listOf(target)
        val prefs = prefs() ?: return listOf(target)
        // URLs on other hosts pass through unchanged.
        if (!isGithub(target)) return listOf(target)
        val api = target.startsWith("https://api.github.com/")
        // Wraps the target in each mirror, in MIRRORS order.
        val proxies = MIRRORS
            .filter { !(api && !it.api) }
            .map { proxy(it, target) }
        // Auto gives the direct URL, then the mirrors; mirror mode puts the chosen mirror first,
        // then direct, then all mirrors, and distinct drops the repeated chosen URL while keeping
        // its first place.
        return when (prefs.getString(KEY_MODE, MODE_AUTO)) {
            MODE_DIRECT -> listOf(target)
            MODE_MIRROR -> {
                val mirror = picked(prefs, api)
                listOfNotNull(mirror?.let { proxy(it, target) }) + listOf(target) + proxies.quickest()
            }
            MODE_CUSTOM -> {
                listOfNotNull(customProxy(prefs, target)) + listOf(target) + proxies.quickest()
            }
            else -> {
                val auto = listOf(target)
                if (api) auto else auto + proxies.quickest()
            }
        }.distinct()
    }

    /**
     * The stable sort moves the URL of the remembered mirror to the front and keeps the rest in
     * list order; when the remembered host is "" or null nothing matches and the order is
     * unchanged.
     */
    private fun List<String>.quickest() = sortedBy { if (host(it) == lastGood) 0 else 1 }

    fun succeeded(source: String) {
        // A success through the direct URL or a custom prefix stores "", so quickest then falls
        // back to list order.
        lastGood = host(source)
    }

    fun failed() {
        // Clear the in-memory and the persisted fastest host.
        lastGood = null
        prefs()?.edit()?.remove(KEY_FASTEST)?.apply()
    }

    fun mode(context: Context) = prefs(context).getString(KEY_MODE, MODE_AUTO) ?: MODE_AUTO
    fun setMode(context: Context, mode: String) =
        prefs(context).edit().putString(KEY_MODE, if (mode in MODES) mode else MODE_AUTO).apply()

    fun mirror(context: Context): String {
        val value = prefs(context).getString(KEY_MIRROR, "") ?: ""
        // An empty or unknown stored value reads back as the first mirror; setMirror stores "" for
        // hosts not in the list.
        return MIRRORS.firstOrNull { it.host == value }?.host ?: MIRRORS.first().host
    }
    fun setMirror(context: Context, host: String) =
        prefs(context).edit().putString(KEY_MIRROR, if (MIRRORS.any { it.host == host }) host else "").apply()

    fun custom(context: Context) = prefs(context).getString(KEY_CUSTOM, "") ?: ""
    fun setCustom(context: Context, prefix: String) =
        prefs(context).edit().putString(KEY_CUSTOM, normalizePrefix(prefix)).apply()

    // Stored as "host:port"; empty means no proxy.
    fun proxyHostPort(context: Context) = prefs(context).getString(KEY_PROXY, "") ?: ""
    fun setProxy(context: Context, value: String) =
        prefs(context).edit().putString(KEY_PROXY, normalizeProxy(value)).apply()

    /**
     * Uses the context from init, so it returns null before init or when no proxy is stored.
     */
    fun httpProxy(): java.net.Proxy? = proxyOf(prefs()?.getString(KEY_PROXY, "") ?: "")
    internal fun proxyOf(value: String): java.net.Proxy? {
        val host = value.substringBefore(':')
        // The "" default makes a value without a colon give no port and so no proxy; "proxy:8080"
        // gives host proxy and port 8080.
        val port = value.substringAfter(':', "").toIntOrNull() ?: return null
        if (host.isEmpty()) return null
        return java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress(host, port))
    }

    /** Clears every stored setting and the in-memory fastest host. */
    fun reset(context: Context) {
        lastGood = null
        prefs(context).edit().clear().apply()
    }

    /**
     * The no-argument form depends on init having stored a context; the other form works at any
     * time.
     */
    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun proxy(mirror: Mirror, target: String) = "https://${mirror.host}/$target"

    private fun picked(prefs: SharedPreferences, api: Boolean): Mirror? {
        val pick = prefs.getString(KEY_MIRROR, "") ?: ""
        val mirror = MIRRORS.firstOrNull { it.host == pick } ?: MIRRORS.firstOrNull()
        // An unknown stored pick falls back to the first mirror; for API targets a mirror without
        // API support is swapped for the first one with it.
        return if (api && mirror != null && !mirror.api) MIRRORS.firstOrNull { it.api } else mirror
    }

    private fun customProxy(prefs: SharedPreferences, target: String): String? {
        val prefix = normalizePrefix(prefs.getString(KEY_CUSTOM, "") ?: "")
        // The full target URL is appended after the prefix: <prefix>/https://github.com/...
        return prefix.takeIf { it.isNotEmpty() }?.let { "$it/$target" }
    }

    private fun normalizePrefix(raw: String): String {
        val value = raw.trim().trimEnd('/')
            .takeIf { it.isNotEmpty() && !it.startsWith("http://") } ?: return ""
        return if (value.startsWith("https://")) value else "https://$value"
    }

    /** Lenient parse: "http://proxy:8080/" -> "proxy:8080"; no host or no valid port -> "". */
    internal fun normalizeProxy(raw: String): String {
        // "host:99999" fails the port range check and "host" alone gives port 0, so both are
        // stored as "", meaning no proxy.
        val value = raw.trim().removePrefix("http://").trimEnd('/')
        val host = value.substringBefore(':')
        val port = value.substringAfter(':', "").toIntOrNull() ?: 0
        return if (host.isNotEmpty() && port in 1..65535) "$host:$port" else ""
    }

    data class Mirror(val host: String, val api: Boolean)
}
