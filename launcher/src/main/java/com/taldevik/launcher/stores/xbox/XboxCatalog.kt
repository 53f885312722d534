/*
 * Turns a stored access snapshot and Microsoft catalog data into Xbox catalog items. access()
 * checks that the snapshot matches the account and market and is fresh, then labels each usable
 * entitlement "owned" or "gamepass" by following satisfiedByProductId links up to a subscription
 * plan. products() and product() fetch display-catalog rows in batches and keep only games with an
 * MSIXVC desktop package or a cloud stream. product() records its flags in extra, where the
 * extension properties and mergeEditions() read them back.
 */
package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreNet
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Xbox flags kept in [CatalogItem.extra], and merging of cloud-only editions into the PC entry
 * of the same title.
 */

val CatalogItem.xboxPc: Boolean get() = extra["pc"] != "0"

/**
 * Unlike xboxPc, where only an explicit "0" means false, cloud needs an explicit "1", the value
 * flag() writes.
 */
val CatalogItem.xboxCloud: Boolean get() = extra["cloud"] == "1"

/**
 * Falls back to the item's own id when cloudId is missing or empty; mergeEditions() sets it to the
 * absorbed cloud-only edition's id.
 */
val CatalogItem.xboxCloudId: String get() = extra["cloudId"]?.takeIf { it.isNotEmpty() } ?: id

/** Folds a cloud-only entry into the PC-only entry of the same title; everything else passes through. */
fun mergeEditions(games: List<CatalogItem>): List<CatalogItem> {
    // Titles match case-insensitively, ignoring everything but letters and digits.
    fun key(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "")

    // Only entries that stream but have no PC package can be folded into another entry.
    val cloudOnly = games.filter { !it.xboxPc && it.xboxCloud }
    // If several cloud-only entries share a key, only the first is folded and the rest stay in the
    // result.
    val byName = cloudOnly.groupBy { key(it.title) }
    // Ids of absorbed editions, dropped from the result after mapping.
    val merged = HashSet<String>()
    return games.map { item ->
        val edition = if (item.xboxPc && !item.xboxCloud) {
            // Example: a PC-only "Sky Rally: 2" and a cloud-only "SKY RALLY 2" both give the key
            // "skyrally2", so they merge.
            byName[key(item.title)]?.firstOrNull()
                ?.also { merged += it.id }
        } else null
        // The PC entry keeps its own id and gains the cloud flag, with cloudId pointing at the
        // absorbed edition.
        if (edition != null) item.copy(extra = item.extra + mapOf("cloud" to "1", "cloudId" to edition.id))
        else item
    }.filterNot { it.id in merged }
}

object XboxCatalog {
    /**
     * Both list ids are only passed to cloudList() as the query id.
     */
    private const val CLOUD_GAME_PASS = "29a81209-df6f-41fd-a528-2ae6b91f719c"
    private const val CLOUD_ALL = "ce573635-7c18-4d0c-9d68-90b932393470"
    /**
     * matches() requires the whole string, so an id must be exactly 12 uppercase letters or
     * digits.
     */
    private val productId = Regex("[A-Z0-9]{12}")
    /**
     * Subscription product ids; satisfiedByProductId chains that end at one of these count as Game
     * Pass access.
     */
    private val plans = setOf(
        "CFQ7TTC0KGQ8", "CFQ7TTC0KHS0", "CFQ7TTC0P85B", "CFQ7TTC0K5DJ", "CFQ7TTC0K6L8", "CFQ7TTC10QFD",
    )
    /**
     * Labels for the "plan" extra; CFQ7TTC0K6L8 is in plans but has no label here, so its
     * affirmations are skipped.
     */
    private val pcPlans = mapOf(
        "CFQ7TTC0KGQ8" to "PC Game Pass",
        "CFQ7TTC0KHS0" to "Game Pass Ultimate",
        "CFQ7TTC0P85B" to "Xbox Game Pass Premium",
        "CFQ7TTC0K5DJ" to "Xbox Game Pass Essential",
        "CFQ7TTC10QFD" to "Xbox Game Pass (Starter Edition)",
    )

    /**
     * Returns product id to "owned" or "gamepass"; ids with neither are left out.
     */
    fun access(
        json: JSONObject,
        account: String,
        market: String,
        now: Instant = Instant.now(),
        report: (String) -> Unit = { },
    ): Map<String, String> {
        // Missing keys throw JSONException; any mismatch makes require() throw
        // IllegalArgumentException, rejecting the whole snapshot.
        require(json.getInt("schema") == 1 && json.getString("account") == account && json.getString("market") == market)
        val age = Duration.between(timestamp(json.getString("checkedAt")), now).seconds
        // Accepts a snapshot from 60 s in the future up to 299 s old; at 300 s it is rejected.
        require(age in -60..<300)
        // With no subscriptions key this is null, and plan checks rely on plan entitlements alone.
        val plansOwned = if (json.has("subscriptions")) {
            val rows = json.getJSONArray("subscriptions")
            // The length cap plus ids.add() lets each plan appear at most once.
            require(rows.length() <= plans.size)
            val ids = HashSet<String>()
            buildSet<String> {
                for (i in 0..<rows.length()) {
                    val row = rows.getJSONObject(i)
                    val id = row.getString("productId")
                    require(id in plans && ids.add(id))
                    val status = row.getString("status")
                    val end = timestamp(row.getString("endDate"))
                    if (status == "Active" && end.isAfter(now)) add(id)
                }
            }
        } else null
        val raw = json.getJSONArray("entitlements")
        // More than 10,000 rows rejects the whole snapshot.
        require(raw.length() <= 10_000)
        val invalid = HashSet<String>()
        val library = LinkedHashMap<String, JSONObject>()
        for (i in 0..<raw.length()) {
            // Non-object rows and malformed ids are skipped without marking the id invalid.
            val row = raw.optJSONObject(i) ?: continue
            val id = row.optString("productId")
            if (!productId.matches(id)) continue
            // opt() with type checks rejects values of the wrong JSON type, where optString()
            // would coerce them.
            val accepted = row.opt("status") is String
                && row.opt("isTrial") is Boolean
                && row.opt("special") is Boolean
                && row.opt("sharingSource") is String
                && runCatching { timestamp(row.getString("endDate")) }.isSuccess
                && (row.isNull("satisfiedByProductId") || productId.matches(row.optString("satisfiedByProductId")))
            // A repeated id drops both copies and keeps it in invalid, so later copies are also
            // rejected; rows A, A leave A out.
            if (!accepted || id in library || id in invalid) {
                invalid += id
                library.remove(id)
                continue
            }
            library[id] = row
        }
        // Keeps library order; ids whose kind is null are left out.
        val normalized = library.keys.mapNotNull { id -> kind(invalid, library, now, plansOwned, id)?.let { id to it } }.toMap()
        val unverified = library.values.count { row ->
            val parent = row.optString("satisfiedByProductId")
            parent in plans && !activePlan(library, plansOwned, now, parent)
        }
        val inactive = library.values.count { !active(now, it) }
        // The invalid count includes skipped non-object rows, malformed ids and duplicates.
        report(
            "library entitlements=${raw.length()} invalid=${raw.length() - library.size} restricted=$inactive " +
                "unverified-plan=$unverified owned=${normalized.values.count { it == "owned" }} " +
                "gamepass=${normalized.values.count { it == "gamepass" }}",
        )
        return normalized
    }

    private fun active(now: Instant, item: JSONObject) =
        item.getString("status") == "Active" &&
            !item.getBoolean("isTrial") && !item.getBoolean("special") &&
            item.getString("sharingSource") == "None" &&
            timestamp(item.getString("endDate")).isAfter(now)

    /**
     * A plan entitlement in the snapshot decides first, even against an active subscription;
     * otherwise the owned subscription set decides.
     */
    private fun activePlan(entitlements: Map<String, JSONObject>, plans: Set<String>?, now: Instant, id: String) =
        entitlements[id]?.let { active(now, it) } ?: (plans ?: emptySet()).contains(id)

    // Follows satisfiedByProductId links (at most 16 deep) to tell owned titles from Game Pass ones.
    private fun kind(
        invalid: Set<String>,
        entitlements: Map<String, JSONObject>,
        now: Instant,
        plans: Set<String>?,
        id: String,
        seen: Set<String> = emptySet(),
    ): String? {
        // seen and the 16-link cap stop cycles and long chains, which give null.
        if (id in invalid || id in seen || seen.size >= 16) return null
        val item = entitlements[id] ?: return null
        if (!active(now, item)) return null
        // No parent (blank or the text "null") means owned, unless the id is itself a plan.
        val parent = item.optString("satisfiedByProductId").takeIf { it.isNotBlank() && it != "null" } ?: return if (id in this.plans) null else "owned"
        if (parent in invalid) return null
        // this.plans is the plan id set and plans the owned subscriptions; for example, A
        // satisfied by B, with B satisfied by an active plan, gives A "gamepass".
        return when (parent) {
            in this.plans -> if (activePlan(entitlements, plans, now, parent)) "gamepass" else null
            else -> kind(invalid, entitlements, now, plans, parent, seen + id)
        }
    }

    /**
     * Needs an offset in the text; otherwise parse() throws.
     */
    private fun timestamp(value: String) = OffsetDateTime.parse(value).toInstant()

    /**
     * No cloud catalog is passed, so only items with an MSIXVC desktop package are kept.
     */
    fun products(ids: List<String>, access: Map<String, String> = emptyMap(), market: String = Xodus.market()) =
        rawProducts(ids, market).mapNotNull { product(it, access) }

    fun rawProducts(ids: List<String>, market: String = Xodus.market()): List<JSONObject> {
        // Ids are uppercased, validated and deduplicated, then sent 25 per request; 60 ids make
        // requests of 25, 25 and 10.
        val clean = ids.map { it.uppercase(Locale.ROOT) }.filter(productId::matches).distinct()
        return clean.chunked(25).flatMap {
            val url = "https://displaycatalog.mp.microsoft.com/v7.0/products?bigIds=${it.joinToString(",")}" +
                "&market=$market&languages=en-us,neutral"
            get(url).optJSONArray("Products").objects().filter { row -> it.contains(row.optString("ProductId").uppercase(Locale.ROOT)) }
        }
    }

    fun search(query: String, access: Map<String, String>): List<CatalogItem> {
        val id = query.uppercase(Locale.ROOT)
        // A valid product id skips text search and is looked up directly.
        if (productId.matches(id)) return products(listOf(id), access)
        // Other queries must be 2 to 100 characters long.
        if (query.length !in 2..<101) return emptyList()
        val url = "https://apps.microsoft.com/api/products/search?query=${URLEncoder.encode(query, "UTF-8")}" +
            "&mediaType=games&age=all&price=all&category=all&subscription=all&gl=${Xodus.market()}&hl=en-us"
        return products(get(url).optJSONArray("productsList").objects().map { it.optString("productId") }.take(60), access)
    }

    fun featured(access: Map<String, String>): List<CatalogItem> {
        val url = "https://apps.microsoft.com/api/Reco/GetComputedProductsList?" +
            "listName=TopTrending&pgNo=1&noItems=12&filteredCategories=AllProducts&mediaType=Games" +
            "&gl=${Xodus.market()}&hl=en-us&exp=0"
        return products(get(url).optJSONArray("productsList").objects().map { it.optString("productId") }.take(24), access)
    }

    /**
     * Returns null for non-games, missing titles, and products with neither an MSIXVC desktop
     * package nor a cloud stream.
     */
    internal fun product(
        data: JSONObject,
        access: Map<String, String>,
        cloud: XboxCloudCatalog? = null,
    ): CatalogItem? {
        val id = data.optString("ProductId").uppercase(Locale.ROOT)
        if (!productId.matches(id) || data.optString("ProductType") != "Game") return null
        // Only the first localized properties entry is used.
        val props = data.optJSONArray("LocalizedProperties").objects().firstOrNull() ?: return null
        val title = props.optString("ProductTitle").takeIf { it.isNotBlank() } ?: return null
        val packages = data.optJSONArray("DisplaySkuAvailabilities").objects()
            .flatMap { it.optJSONObject("Sku")?.optJSONObject("Properties")?.optJSONArray("Packages").objects() }
        val desktop = packages.filter { pkg ->
            pkg.optJSONArray("PlatformDependencies").objects().any { it.optString("PlatformName") == "Windows.Desktop" }
        }
        val msix = desktop.any { it.optString("PackageFormat").equals("MSIXVC", ignoreCase = true) }
        // With no cloud catalog, streams is false.
        val streams = cloud?.streams(id, access[id].orEmpty()) ?: false
        if (!msix && !streams) return null
        val images = props.optJSONArray("Images").objects()
        // Picks the first purpose with an https URI on the two store image hosts, with no user
        // info and no explicit port; "//" URIs get https: added.
        fun image(vararg purposes: String) = purposes.firstNotNullOfOrNull { purpose ->
            images.firstOrNull { it.optString("ImagePurpose") == purpose }?.optString("Uri")?.let {
                if (it.startsWith("//")) "https:$it" else it
            }?.let { value ->
                runCatching { URI(value) }.getOrNull()
            }?.takeIf { uri ->
                uri.scheme == "https" && uri.host in setOf("store-images.s-microsoft.com", "store-images.microsoft.com") &&
                    uri.userInfo == null && uri.port == -1
            }?.toString()
        }
        val accessValue = access[id]
        // Label of the first affirmation found in pcPlans, or empty.
        val plan = props.optJSONObject("EligibilityProperties")?.optJSONArray("Affirmations").objects()
            .mapNotNull { pcPlans[it.optString("AffirmationProductId")] }.firstOrNull().orEmpty()
        return CatalogItem(
            Store.XBOX, id, title,
            image("SuperHeroArt", "Hero", "BoxArt"), image("TitledPoster", "Poster", "BoxArt"),
            developer = props.optString("DeveloperName"),
            publisher = props.optString("PublisherName"),
            description = props.optString("ProductDescription"),
            owned = accessValue == "owned",
            sizeBytes = if (msix) desktop.maxOfOrNull { it.optLong("MaxDownloadSizeInBytes") } ?: 0L else 0L,
            storeUrl = "https://www.xbox.com/games/store/$id",
            extra = mapOf(
                "market" to Xodus.market(),
                "access" to (accessValue ?: ""),
                "pc" to flag(msix),
                "cloud" to flag(streams),
                "plan" to plan,
            ),
            subscription = accessValue == "gamepass",
        )
    }

    /**
     * Two network requests; either one failing throws IllegalStateException.
     */
    fun cloudCatalog(market: String = Xodus.market()) = XboxCloudCatalog(
        gamePass = cloudList(CLOUD_GAME_PASS, market),
        all = cloudList(CLOUD_ALL, market),
    )

    private fun cloudList(id: String, market: String): Set<String> =
        JSONArray(
            checkNotNull(StoreNet.get("https://catalog.gamepass.com/sigls/v2?id=$id&language=en-us&market=$market")) {
                "Xbox cloud list unavailable"
            },
        ).objects().mapNotNullTo(LinkedHashSet()) { it.optString("id").uppercase(Locale.ROOT).takeIf(productId::matches) }

    /**
     * The title becomes a slug: "Sky Rally: 2" gives "sky-rally-2", and a title with no letters or
     * digits gives "game".
     */
    fun cloudUrl(id: String, title: String, cloudId: String = id) =
        "https://www.xbox.com/play/launch/${title.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "game" }}/$cloudId"

    internal fun flag(value: Boolean) = if (value) "1" else "0"
    /**
     * A null array gives an empty list; non-object elements are skipped.
     */
    fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0..<length()).mapNotNull { optJSONObject(it) }
    /**
     * A null response throws IllegalStateException with the message shown; a body that is not a
     * JSON object makes JSONObject throw.
     */
    private fun get(url: String) =
        JSONObject(checkNotNull(StoreNet.get(url)) { "Microsoft Store could not be reached. Try again." })
}
