package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.StoreNet
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * itch.io's REST API, authenticated with the user's personal API key.
 */
object ItchApi {
    /**
     * API host; WEB below serves store pages and the key settings page.
     */
    private const val BASE = "https://api.itch.io"
    private const val WEB = "https://itch.io"

    /** Page that lists and manages these keys. */
    const val KEYS_PAGE = "$WEB/user/settings/api-keys"

    /** GET <path>, authenticated; null on failure or an unparseable response. */
    fun get(path: String, key: String): JSONObject? =
        StoreNet.get("$BASE$path", authorization = key, timeoutMs = 25000)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Returns only the user object, or null if the request or parsing fails.
     */
    fun profile(key: String): JSONObject? = get("/profile", key)?.optJSONObject("user")

    /** One page of owned titles, 500 per page. */
    fun ownedKeys(key: String, page: Int): JSONObject? =
        get("/profile/owned-keys?page=$page&per_page=500", key)

    /** The account's own collections. */
    fun collections(key: String): JSONArray? = get("/profile/collections", key)?.optJSONArray("collections")

    /** One page of a collection's games. */
    fun collectionGames(key: String, collectionId: String, page: Int): JSONObject? =
        get("/collections/$collectionId/collection-games?page=$page", key)

    /** All upload files for a game, scoped to the download key when one is given. */
    fun uploads(key: String, gameId: String, downloadKeyId: String): JSONArray? =
        get("/games/$gameId/uploads" + keyQuery(downloadKeyId), key)?.optJSONArray("uploads")

    /**
     * The query is URL-encoded as UTF-8; page is passed through unchanged.
     */
    fun search(key: String, query: String, page: Int): JSONArray? =
        get("/search/games?query=" + URLEncoder.encode(query, "UTF-8") + "&page=$page", key)
            ?.optJSONArray("games")

    /** Absolute download URL for an upload. */
    fun downloadUrl(uploadId: String, downloadKeyId: String): String =
        "$BASE/uploads/$uploadId/download" + keyQuery(downloadKeyId)

    /**
     * A blank key id adds no query, so the request is made with the API key alone.
     */
    private fun keyQuery(downloadKeyId: String) =
        if (downloadKeyId.isBlank()) "" else "?download_key_id=$downloadKeyId"

    /**
     * The slug is appended as is, so it must already be URL-safe.
     */
    fun pageUrl(slug: String) = "$WEB/$slug"
}
