/*
 * Keeps the list of itch.io games the user owns, cached as JSON in the itch.io preferences with a
 * sync timestamp. `sync` decides whether to reuse that cache, report a sign-in or fetch problem,
 * or refetch. A refetch pages through owned download keys via `fetch`, turns each into a
 * `CatalogItem` through `items` and `item`, then stores and publishes the result. All UI state
 * changes go through `StoresState.post`, and a shared flag stops two syncs from overlapping.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.SharedPreferences
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.cleanStoreText
import com.taldevik.launcher.stores.mergeItems
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * itch.io Library: every game you own, from the download keys your purchases and bundles
 * created. The list is cached in the itch.io preferences between syncs.
 */
internal object ItchLibrary {

  private const val KEY_CACHE = "library_cache"
  private const val KEY_AT = "library_synced_at"

  /** Upper bound on pages of owned keys fetched per sync. */
  private const val MAX_PAGES = 20

  /** Six hours. */
  private const val THROTTLE_MS = 6 * 60 * 60 * 1000L

  /**
   * Set only while a sync runs; a call that arrives during a running sync returns at once and is
   * not queued.
   */
  private val running = AtomicBoolean(false)

  /**
   * Returns an empty list when nothing is cached or when the stored JSON fails to parse.
   */
  fun cached(context: Context): List<CatalogItem> {
    val raw = ItchPrefs.get(context).getString(KEY_CACHE, null) ?: return emptyList()
    return runCatching { ItchCatalog.list(JSONArray(raw)) }.getOrDefault(emptyList())
  }

  fun sync(context: Context, force: Boolean) {
    val app = context.applicationContext
    if (!running.compareAndSet(false, true)) return
    try {
      val key = ItchAuth.key(app)
      val cached = cached(app)
      val prefs = ItchPrefs.get(app)
      // Without a key, any cached games stay visible, but the store is flagged as needing sign-in.
      if (key.isBlank()) {
        StoresState.post {
          StoresState.status.remove(Store.ITCH)
          if (cached.isNotEmpty()) StoresState.library[Store.ITCH] = cached
          StoresState.problems[Store.ITCH] = app.getString(R.string.stores_sync_sign_in)
        }
        return
      }
      // A missing timestamp reads as 0, so the cache counts as stale until one successful sync has
      // stored a time.
      val fresh = cached.isNotEmpty() && !force &&
        System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L) < THROTTLE_MS
      if (fresh) {
        StoresState.post { StoresState.library[Store.ITCH] = cached }
        return
      }

      // The progress status is shown only for a first load or a forced sync, so background
      // refreshes of a visible list stay quiet.
      if (cached.isEmpty() || force) StoresState.post {
        StoresState.status[Store.ITCH] = app.getString(R.string.stores_sync_game_list)
      }

      val items = fetch(key)
      if (items == null) {
        StoresState.post {
          StoresState.status.remove(Store.ITCH)
          if (cached.isNotEmpty()) StoresState.library[Store.ITCH] = cached
          StoresState.problems[Store.ITCH] = app.getString(R.string.stores_sync_failed)
        }
        return
      }

      // The cache is replaced only after a complete fetch, because a failed page makes `fetch`
      // return null.
      prefs.edit()
        .putString(KEY_CACHE, ItchCatalog.array(items).toString())
        .putLong(KEY_AT, System.currentTimeMillis())
        .apply()
      StoresState.post {
        StoresState.status.remove(Store.ITCH)
        StoresState.problems.remove(Store.ITCH)
        // The new items are merged with whatever the store currently shows, or with the cache if
        // it shows nothing yet.
        StoresState.library[Store.ITCH] = mergeItems(StoresState.library[Store.ITCH] ?: cached, items)
      }
      StoresState.logLine("itch.io: ${items.size} owned games")
    } finally {
      running.set(false)
    }
  }

  /**
   * Returns 0 when there is no key, the item lacks the download-key or game ids in `extra`, or no
   * Windows upload is found.
   */
  fun size(context: Context, item: CatalogItem): Long {
    val app = context.applicationContext
    val key = ItchAuth.key(app).takeIf(String::isNotBlank) ?: return 0L
    val downloadKeyId = item.extra["downloadKeyId"] ?: ""
    if (downloadKeyId.isEmpty()) return 0L
    val gameId = item.extra["gameId"] ?: ""
    if (gameId.isEmpty()) return 0L
    val upload = ItchUploads.windows(ItchApi.uploads(key, gameId, downloadKeyId)) ?: return 0L
    return ItchUploads.size(upload)
  }

  /** Collects owned games across pages, deduplicated by id. Null when a page request fails,
   *  so the cache is only replaced by a completed fetch. */
  private fun fetch(key: String): List<CatalogItem>? {
    val items = mutableListOf<CatalogItem>()
    var entries = 0
    // Stops at the first empty page; if all 20 pages are full, later keys are never read.
    for (page in 1..MAX_PAGES) {
      val batch = ItchApi.ownedKeys(key, page) ?: return null
      val owned = batch.optJSONArray("owned_keys")
        ?: batch.optJSONArray("ownedKeys")
        ?: return null
      if (owned.length() == 0) break
      items += items(owned)
      // Counts raw key entries, including ones later skipped or merged as duplicates, so it can
      // exceed the logged game count.
      entries += owned.length()
    }
    // `distinctBy` keeps the first item with each id.
    return items.distinctBy(CatalogItem::id).also {
      StoresState.logLine("itch.io: $entries download keys, ${it.size} games")
    }
  }

  /**
   * Skips any entry that is not an object or has no `game` object.
   */
  internal fun items(keys: JSONArray): List<CatalogItem> =
    (0 until keys.length()).mapNotNull { i ->
      val entry = keys.optJSONObject(i) ?: return@mapNotNull null
      val game = entry.optJSONObject("game") ?: return@mapNotNull null
      item(game, entry.optString("id"))
    }

  /** Reads a field under its snake_case name, falling back to the camelCase one. */
  private fun JSONObject.text(snake: String, camel: String): String =
    optString(snake).ifBlank { optString(camel) }

  internal fun item(game: JSONObject, downloadKeyId: String): CatalogItem? {
    val gameId = game.optLong("id")
    // Entries with a missing or non-positive game id are dropped.
    if (gameId <= 0L) return null
    val author = game.optJSONObject("user")
    val page = game.optString("url").ifBlank {
      val author = author?.optString("username").orEmpty()
      if (author.isBlank()) ItchApi.pageUrl(gameId.toString())
      else ItchApi.pageUrl("$author/$gameId")
    }
    val traits = game.optJSONArray("traits")
      ?.let { traits -> (0 until traits.length()).map(traits::optString) }.orEmpty()
    val platforms = game.optJSONObject("platforms")
    val sale = game.optJSONObject("sale")
    // Only a rate strictly between 0 and 1 counts as a discount.
    val discount = sale?.optDouble("rate")?.takeIf { it > 0 && it < 1 }
    // Price and buyability are read under both snake_case and camelCase keys.
    val base = game.optLong("min_price", game.optLong("minPrice")).takeIf {
      val buyable = game.optBoolean("can_be_bought", game.optBoolean("canBeBought", "can_be_bought" in traits))
      buyable && it > 0
    }
    val percent = discount?.let { (it * 100).roundToInt() } ?: 0
    val priceText = base?.let(::money).orEmpty()
    // For example, a base of 1000 cents with a rate of 0.25 gives a percent of 25 and a sale price
    // of 750 cents, shown as "$7.50".
    val salePriceText = when {
      percent <= 0 || priceText.isEmpty() -> ""
      else -> money((base!! * (1.0 - discount!!)).roundToInt().toLong())
    }
    val platformsText = buildList {
      if ("p_windows" in traits || platforms?.optBoolean("windows") == true) add("Windows")
      if ("p_linux" in traits || platforms?.optBoolean("linux") == true) add("Linux")
      if ("p_osx" in traits || platforms?.optBoolean("osx") == true) add("macOS")
    }.joinToString(", ")
    // The id is the slug of the page URL, or the numeric game id when that slug is blank.
    return CatalogItem(
      store = Store.ITCH,
      id = ItchCatalog.slug(page).ifBlank { gameId.toString() },
      title = game.optString("title").ifBlank { "itch.io game $gameId" },
      imageUrl = game.text("cover_url", "coverUrl").ifBlank { game.text("still_cover_url", "stillCoverUrl") }.takeIf(String::isNotBlank),
      tags = platformsText,
      isFree = priceText.isEmpty(),
      owned = downloadKeyId.isNotBlank() || priceText.isNotEmpty(),
      finalPrice = if (salePriceText.isNotEmpty()) salePriceText else priceText,
      originalPrice = if (salePriceText.isNotEmpty()) priceText else "",
      discountPercent = if (salePriceText.isNotEmpty()) percent else 0,
      storeUrl = page,
      developer = author?.text("display_name", "displayName").orEmpty()
        .ifBlank { author?.optString("username").orEmpty() },
      publisher = author?.text("display_name", "displayName").orEmpty()
        .ifBlank { author?.optString("username").orEmpty() },
      releaseDate = game.text("published_at", "publishedAt").take(10),
      description = cleanStoreText(game.text("short_text", "shortText")),
      // Only entries that came with a download key can be installed: they carry it in extra.
      extra = if (downloadKeyId.isBlank()) emptyMap()
        else mapOf("downloadKeyId" to downloadKeyId, "gameId" to gameId.toString()),
    )
  }

  /**
   * Formats cents as dollars, so 1999 becomes "$19.99" and 5 becomes "$0.05".
   */
  private fun money(cents: Long): String = "$" + (cents / 100) + "." + (cents % 100).toString().padStart(2, '0')
}
