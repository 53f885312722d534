/*
 * Looks up and downloads community artwork through SteamGridDB's v2 REST API. A caller reads the
 * stored key, resolves a game to an Id with gameId (by Steam app id, then by name search), and
 * then lists images for a slot or downloads the first cover. Every request goes through get, which
 * sends the key as a bearer token. get maps 404 and success=false answers to null, and throws on
 * other HTTP codes and network failures. So "not found" and "unreachable" stay distinguishable.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.core.Downloader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Community artwork from SteamGridDB, through its v2 API. Every call needs the user's own API key;
 * without one, [key] is "" and nothing is asked.
 */
object SteamGridDb {
    private const val API = "https://www.steamgriddb.com/api/v2"
    private const val PREFS = "steamgriddb"
    private const val KEY = "apiKey"
    /**
     * Applied separately to connecting and to each read.
     */
    private const val TIMEOUT_MS = 15_000

    /** A game's id in SteamGridDB. */
    data class Id(val value: Int)

    /** One image: its [thumb] preview and its [url]. */
    class Image(val thumb: String, val url: String)

    /** The user's API key, or "" when none is set. */
    fun key(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty().trim()

    /**
     * The game by its Steam app id when one is known, else the first search match for [name];
     * null when neither finds it. Throws when the service cannot be reached.
     */
    fun gameId(key: String, steamAppId: Int?, name: String): Id? {
        /**
         * Only a positive app id is looked up. A miss, or a non-positive id in the answer, falls
         * through to the name search instead of returning null.
         */
        if (steamAppId != null && steamAppId > 0) {
            get(key, "/games/steam/$steamAppId")?.optJSONObject("data")?.optInt("id")
                ?.takeIf { it > 0 }?.let { return Id(it) }
        }
        if (name.isBlank()) return null
        /**
         * URLEncoder uses form encoding, where a space becomes "+". In a path segment a space must
         * be %20, so "Half Life" becomes "Half%20Life". A literal "+" in the name was already
         * encoded as %2B and is not affected.
         */
        val term = URLEncoder.encode(name.trim(), "UTF-8").replace("+", "%20")
        /**
         * Only the first autocomplete match is taken.
         */
        return get(key, "/search/autocomplete/$term")?.optJSONArray("data")?.optJSONObject(0)
            ?.optInt("id")?.takeIf { it > 0 }?.let(::Id)
    }

    /** The images SteamGridDB has of game [id] for [slot], best rated first as the service orders them. */
    fun images(key: String, id: Id, slot: AddedGameArt.Slot): List<Image> {
        // Cover asks for portrait 600x900 grids, and wide asks for either of two landscape grid
        // sizes. The other slots use their own endpoints without a size filter.
        val path = when (slot) {
            AddedGameArt.Slot.COVER -> "/grids/game/${id.value}?dimensions=600x900"
            AddedGameArt.Slot.WIDE -> "/grids/game/${id.value}?dimensions=920x430,460x215"
            AddedGameArt.Slot.BACKGROUND -> "/heroes/game/${id.value}"
            AddedGameArt.Slot.ICON -> "/icons/game/${id.value}"
            AddedGameArt.Slot.LOGO -> "/logos/game/${id.value}"
        }
        // A null answer (no key, 404, success=false) or a missing data array gives an empty list.
        val data = get(key, path)?.optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.mapNotNull {
            // Entries without an https URL are dropped. A missing thumb falls back to the full
            // image URL.
            val url = it.optString("url").takeIf { u -> u.startsWith("https://") } ?: return@mapNotNull null
            Image(it.optString("thumb").ifEmpty { url }, url)
        }
    }

    /** Downloads game [id]'s first portrait grid into [dir] as the cover "p.jpg"; true when it arrived. */
    fun download(key: String, id: Id, dir: File): Boolean {
        // The first image in the service's order, or false at once when there is none.
        val image = images(key, id, AddedGameArt.Slot.COVER).firstOrNull() ?: return false
        return Downloader.downloadFile(image.url, File(dir, "p.jpg"), false, "") {}
    }

    /** The JSON answer of [path]; null for "not found" or an unsuccessful answer. Throws when unreachable. */
    private fun get(key: String, path: String): JSONObject? {
        // With an empty key no request is made. Every public call then yields null, an empty list
        // or false.
        if (key.isEmpty()) return null
        val conn = URL(API + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Authorization", "Bearer $key")
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            if (code == 404) return null
            // Any non-2xx code other than 404 throws, so callers treat a failing service like an
            // unreachable one.
            if (code / 100 != 2) throw IOException("HTTP $code")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A body that parses but has success=false is treated like "not found".
            return json.takeIf { it.optBoolean("success") }
        } finally {
            // Runs on return and on throw alike, so the connection is closed on every path.
            conn.disconnect()
        }
    }
}
