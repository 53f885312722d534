package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.os.Bundle
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Xbox Cloud Gaming ("xCloud") client. Minting a *session* is delegated to
 * Xodus (see [get]); requests then go to that session's own regional xCloud
 * endpoint, sending its continuation token with Xodus's exact request shape.
 */
object XboxCloudSession {

    /** Cache keyed by account — never handed to another account.
     *  `@Volatile` so a cached session set on one worker thread is visible to
     *  readers on another. */
    @Volatile private var cached: Session? = null

    /** Memoised `productId → xCloud titleId` from `/v2/titles`, keyed by the
     *  account it was fetched for so a different account never reuses it.
     *  `@Volatile` for cross-thread visibility. */
    @Volatile private var titleIds: Pair<String, Map<String, String>>? = null

    /** Mint (or reuse, if fresh for *this* account) the cloud session via
     *  Xodus's `cloud-token` mode, through the synchronous [Xodus.run].
     *  Blocking — call off the main thread. `synchronized` so two threads asking
     *  at once can't both run `Xodus.run`; the second entrant re-reads the cache. */
    @Synchronized
    fun get(app: Context, account: String): Session {
        // A cached session is reused only when it belongs to the same account and is still outside
        // the five-minute refresh window; otherwise a new one is minted.
        cached?.takeIf { it.account == account && it.fresh }?.let { return it }
        // `regions` is a JSONArray of {name,baseUri,isDefault} objects; it and
        // `gsToken`/`offering` are read strictly.
        val json = Xodus.run(app, listOf("cloud-token"), 60L)
        // A schema or account mismatch throws rather than caching a session that could be handed
        // to the wrong account.
        require(json.getInt("schema") == 1)
        require(json.getString("account") == account)
        val regions = json.getJSONArray("regions").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Region(o.getString("name"), o.getString("baseUri"), o.optBoolean("isDefault"))
            }
        }
        // The flagged default region wins; failing that, the first listed one; an empty list is an
        // error, so a session always has an endpoint.
        val chosen = regions.firstOrNull { it.isDefault }
            ?: regions.firstOrNull()
            ?: error("No Xbox Cloud Gaming region")
        // A missing duration reads as 0, which makes the session stale at once; the upper clamp
        // keeps expiresAt at most 24h out, e.g. 90000 becomes 86400 seconds.
        val duration = json.optLong("durationInSeconds").coerceIn(0, 24 * 60 * 60L)
        val session = Session(
            account = account,
            token = json.getString("gsToken"), offering = json.getString("offering"),
            baseUri = chosen.baseUri, regionList = regions,
            // optString gives "" for absent, so require non-empty.
            userToken = if (json.isNull("userToken")) null
                else json.optString("userToken").takeIf { it.isNotEmpty() },
            expiresAt = System.currentTimeMillis() + duration * 1000,
        )
        // The cache is written only after every strict read has passed, so a malformed reply never
        // leaves a half-built session behind.
        cached = session
        return session
    }

    /** Forget the cached session+titles so the next [get] mints fresh — otherwise
     *  the 5-min refresh-skew window could serve a now-dead token. */
    fun clear() {
        // Titles are cleared together with the session, so the next account or token starts from
        // an empty map.
        cached = null
        titleIds = null
    }

    // ─── Cross-process prefetch ────────────────────────────────────────────────
    // The main process mints the session and hands it over as a Bundle; only the
    // stream-time fields below cross the boundary.

    /** Ask the running app for a fresh-or-cached session on [account], or null if
     *  there is no reply or the returned session is stale or for another account.
     *  A returned `error` bundle is a real mint failure and is rethrown. */
    fun fromMainProcess(app: Context, account: String, timeoutSeconds: Long = 90): Session? {
        // The cache check comes before the cross-process request, so a fresh local session costs
        // no round trip.
        cached?.takeIf { it.account == account && it.fresh }?.let { return it }
        val reply = XboxCloudTokenService.request(app, account, timeoutSeconds) ?: return null
        // An error bundle is rethrown instead of returning null, keeping a real mint failure
        // distinct from no reply.
        reply.getString("error")?.let { error(it) }
        // Only a fresh reply for the requested account is cached; a stale or foreign one returns
        // null and leaves the cache untouched.
        return fromBundle(reply)?.takeIf { it.account == account && it.fresh }?.also { cached = it }
    }

    internal fun toBundle(s: Session): Bundle = Bundle().apply {
        putString("account", s.account)
        putString("token", s.token)
        putString("offering", s.offering)
        putString("baseUri", s.baseUri)
        putString("userToken", s.userToken)
        putLong("expiresAt", s.expiresAt)
        // Regions cross as three parallel lists with the same index order; fromBundle pairs them
        // back up by position.
        putStringArrayList("regionNames", ArrayList(s.regionList.map { it.name }))
        putStringArrayList("regionUris", ArrayList(s.regionList.map { it.baseUri }))
        putBooleanArray("regionDefaults", BooleanArray(s.regionList.size) { s.regionList[it].isDefault })
    }

    internal fun fromBundle(b: Bundle): Session {
        val names = b.getStringArrayList("regionNames") ?: arrayListOf()
        val uris = b.getStringArrayList("regionUris") ?: arrayListOf()
        val defaults = b.getBooleanArray("regionDefaults") ?: BooleanArray(0)
        // Names decide the count; a missing URI becomes "" and a missing default flag becomes
        // false instead of throwing.
        val regions = names.indices.map { i ->
            Region(names[i], uris.getOrElse(i) { "" }, defaults.getOrElse(i) { false })
        }
        return Session(
            account = b.getString("account") ?: "",
            token = b.getString("token") ?: "",
            offering = b.getString("offering") ?: "",
            baseUri = b.getString("baseUri") ?: "",
            regionList = regions,
            userToken = b.getString("userToken"),
            expiresAt = b.getLong("expiresAt"),
        )
    }

    /** Fetch (and memoise, per account) `productId → titleId` via the catalog
     *  `/v2/titles`. Each result carries the store `productId` and the xCloud
     *  `titleId`; entries with a malformed productId or titleId are skipped.
     *
     *  Fails closed on a non-200 (throws), so a bad call never masquerades as
     *  "not in catalog". */
    fun titles(session: Session): Map<String, String> {
        // The memo is reused only for the same account, never for another one.
        titleIds?.takeIf { it.first == session.account }?.let { return it.second }
        val reply = request(session, "GET", "/v2/titles")
        check(reply.status == 200) { "Xbox Cloud Gaming answered ${reply.status}" }
        val arr = JSONObject(reply.body).optJSONArray("results") ?: JSONArray()
        val map = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Uppercasing before the 12-character check lets lowercase IDs match; a missing
            // details object yields "" and the entry is skipped.
            val productId = o.optJSONObject("details")?.optString("productId").orEmpty()
                .uppercase(Locale.ROOT)
            val titleId = o.optString("titleId")
            // Blank or over-64-character title IDs are dropped along with malformed product IDs; a
            // later duplicate productId overwrites an earlier one in toMap.
            if (!productId.matches(Regex("[A-Z0-9]{12}")) || titleId.isBlank() || titleId.length > 64) null
            else productId to titleId
        }.toMap()
        titleIds = session.account to map
        return map
    }

    /**
     * One cloud call against [session]'s regional Xbox Cloud Gaming endpoint,
     * with Xodus's exact request shape: the continuation token as a bearer, JSON
     * content type, the `XboxComBrowser` client header, and an
     * `X-MS-Device-Info` blob. [body] is an optional JSON document.
     *
     * Blocking — call off the main thread. The caller inspects `.status` to decide
     * success or fall-through; on an error status the body is the error stream's.
     */
    fun request(
        session: Session, method: String, path: String, body: String? = null,
    ): Reply {
        // Path is appended as-is, so it must begin with "/" and baseUri must not end with one.
        val conn = (URL(session.baseUri + path).openConnection() as HttpURLConnection)
        try {
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            conn.requestMethod = method
            conn.setRequestProperty("Authorization", "Bearer ${session.token}")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Gssv-Client", "XboxComBrowser")
            conn.setRequestProperty("X-MS-Device-Info", deviceInfo(session.osName))
            if (body != null) {
                conn.doOutput = true
                // The body is written only when given, because setting doOutput can change how the
                // connection sends the request.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Any 2xx reads the normal stream; other statuses read errorStream, which may be null
            // and then gives "".
            val ok = status in 200..299
            // readBytes + a 16MB byte-cap before decoding; a missing stream reads as "".
            fun bound(stream: java.io.InputStream?): String {
                val bytes = stream?.use { it.readBytes() } ?: return ""
                // Bodies over 16,000,000 bytes throw instead of being decoded.
                require(bytes.size <= 16_000_000)
                return String(bytes, Charsets.UTF_8)
            }
            // disconnect in finally runs even when reading or the size check throws.
            return Reply(status, bound(if (ok) conn.inputStream else conn.errorStream))
        } finally { conn.disconnect() }
    }

    /**
     * The `X-MS-Device-Info` JSON blob, reporting [os] (the session's
     * fingerprint) as the OS name; everything else is a fixed desktop Chrome
     * profile.
     */
    private fun deviceInfo(os: String): String {
        val info = JSONObject()
            .put("appInfo", JSONObject().put("env", JSONObject()
                .put("clientAppId", "www.xbox.com").put("clientAppType", "browser")
                .put("clientAppVersion", "21.1.98").put("clientSdkVersion", "8.5.3")
                .put("httpEnvironment", "prod").put("sdkInstallId", "")))
            .put("dev", JSONObject()
                .put("hw", JSONObject().put("make", "Microsoft").put("model", "unknown").put("sdktype", "web"))
                .put("os", JSONObject().put("name", os).put("ver", "22631.2715")
                    .put("platform", "desktop"))
                .put("displayInfo", JSONObject()
                    .put("dimensions", JSONObject().put("widthInPixels", 1920).put("heightInPixels", 1080))
                    .put("pixelDensity", JSONObject().put("dpiX", 2).put("dpiY", 2)))
                .put("browser", JSONObject().put("browserName", "chrome").put("browserVersion", "119.0")))
        return info.toString()
    }

    class Region(
        val name: String,
        val baseUri: String,
        val isDefault: Boolean,
    )

    /** An HTTP response — the status and a bounded body string, returned by
     *  [request] as one value. */
    class Reply(val status: Int, val body: String)

    /**
     * A parsed view of the cloud credential: the account, the cloud token +
     * region, and the OS the client fingerprints as. It carries no refresh
     * material, so it can be passed between processes as a Bundle. Both the
     * in-process [XboxCloudSession.get] and the cross-process
     * [XboxCloudSession.fromMainProcess] produce one.
     */
    class Session(
        val account: String,
        val token: String,
        val offering: String,
        val baseUri: String,
        val regionList: List<Region>,
        val userToken: String?,
        /** Epoch-millis deadline (≤24h after minting). */
        internal val expiresAt: Long,
        /** OS name reported in the `X-MS-Device-Info` header. */
        val osName: String = "windows",
    ) {
        /**
         * Counts regionList, so it is 0 when a bundle carried no regions.
         */
        val regions: Int get() = regionList.size
        val fresh: Boolean
            get() = System.currentTimeMillis() < expiresAt - 5 * 60L * 1000L

        /** Bind to a chosen [regionName] (falling back to the current endpoint if
         *  unknown) + fingerprint [os]. */
        fun forStream(regionName: String, os: String): Session {
            // An unknown name keeps the current baseUri instead of failing, and every other field,
            // expiry included, is copied unchanged.
            val regionUri = regionList.firstOrNull { it.name == regionName }?.baseUri ?: baseUri
            return Session(account, token, offering, regionUri, regionList, userToken, expiresAt, os)
        }
    }
}
