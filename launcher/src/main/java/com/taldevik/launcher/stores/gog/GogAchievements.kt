/*
 * Fetches a GOG game's achievements for the signed-in user and turns them into Achievement
 * records. request first needs the user's token, then the game's client id and secret from client,
 * which come from per-product prefs or else from the manifest of the first listed Windows build.
 * It then trades those for a game-scoped token through GogAuth.gameToken and reads the gameplay
 * API. Each stage that can fail maps to its own Reason: SIGNED_OUT, NO_SERVICE or UNREACHABLE.
 * bytes downloads the manifest as raw bytes, and inflate turns them into text.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.util.Log
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreLog
import com.taldevik.launcher.stores.StoreNet
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.InflaterInputStream
import org.json.JSONObject

/** GOG Galaxy gameplay achievements. */
object GogAchievements : StoreAchievements(Store.GOG.id, Store.GOG.shortLabel) {
    private const val TAG = "GogAchievements"

    override fun request(context: Context, game: Game): Result {
        val accessToken = GogAuth.validToken(context)
            ?: return Result.Failed(Reason.SIGNED_OUT)
        val client = client(context, game.id, accessToken)
            ?: return Result.Failed(Reason.NO_SERVICE)
        val (clientId, clientSecret) = client

        val api = GogAuth.gameToken(context, clientId, clientSecret)
            ?: return Result.Failed(Reason.UNREACHABLE)
        val raw = StoreNet.get(
            "https://gameplay.gog.com/clients/$clientId/users/${api.userId}/achievements",
            api.accessToken,
            // Galaxy client user agent.
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) GOG Galaxy/2.0",
            // Ask for name/description in the system locale.
            headers = mapOf("X-Gog-Lc" to locale()),
        ) ?: return Result.Failed(Reason.UNREACHABLE)

        // A blank body or a missing items array means no achievements rather than a failure.
        if (raw.isBlank()) return Result.Found(emptyList())
        val items = JSONObject(raw).optJSONArray("items") ?: return Result.Found(emptyList())
        val out = ArrayList<Achievement>()
        for (i in 0 until items.length()) {
            val a = items.optJSONObject(i) ?: continue
            // achievement_id is used when achievement_key is empty, and entries with neither are
            // skipped.
            val key = a.optString("achievement_key").ifEmpty { a.optString("achievement_id") }
            if (key.isEmpty()) continue
            // Either blank or the literal text "null" counts as still locked.
            val dateUnlocked = a.optString("date_unlocked").takeUnless { it.isBlank() || it == "null" }
            // A missing visible flag defaults to true, so entries are not hidden unless the API
            // says so. A locked entry gets unlockedAt 0. Its icon falls back from the unlocked
            // image to the locked one.
            out += Achievement(
                id = key,
                name = a.optString("name").ifEmpty { key },
                description = a.optString("description"),
                hidden = !a.optBoolean("visible", true),
                unlocked = dateUnlocked != null,
                unlockedAt = dateUnlocked?.let { epochSeconds(it) } ?: 0L,
                icon = a.optString("image_url_unlocked").ifEmpty { a.optString("image_url_locked") }.takeIf { it.isNotEmpty() },
                iconLocked = a.optString("image_url_locked").takeIf { it.isNotEmpty() },
            )
        }
        return Result.Found(out)
    }

    /** The (client_id, client_secret) identifying this game on the gameplay API, cached per game. */
    private fun client(context: Context, productId: String, token: String): Pair<String, String>? {
        val prefs = GogPrefs.get(context)
        // Empty cached strings count as absent, so the network is skipped only when both values
        // are non-empty.
        val cachedId = prefs.getString("client_id_$productId", null)?.takeIf { it.isNotEmpty() }
        val cachedSecret = prefs.getString("client_secret_$productId", null)?.takeIf { it.isNotEmpty() }
        if (cachedId != null && cachedSecret != null) return cachedId to cachedSecret

        val builds = StoreNet.get(
            "https://content-system.gog.com/products/$productId/os/windows/builds?generation=2",
            token,
        ) ?: return null
        val items = JSONObject(builds).optJSONArray("items") ?: return null
        // Item 0 is used as it stands, with no sort, so the server's order decides which build's
        // manifest is read.
        val newest = items.optJSONObject(0) ?: return null
        val link = newest.optString("link").takeIf { it.isNotEmpty() } ?: return null
        val manifest = bytes(link, token) ?: return null
        // The manifest may be plain JSON or zlib-compressed.
        val json = JSONObject(inflate(manifest))
        val id = json.optString("clientId").takeIf { it.isNotEmpty() } ?: return null
        val secret = json.optString("clientSecret").takeIf { it.isNotEmpty() } ?: return null
        // The pair is stored only after both values are found, so a partial result is never
        // cached.
        prefs.edit().putString("client_id_$productId", id).putString("client_secret_$productId", secret).apply()
        return id to secret
    }

    private fun bytes(url: String, bearer: String): ByteArray? {
        var http: HttpURLConnection? = null
        return try {
            http = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            // Any non-2xx status gives null without reading a body.
            if (http.responseCode !in 200..299) null else http.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            // Only the redacted URL and the exception's class name are logged.
            Log.w(TAG, "GET failed ${StoreLog.redactUrl(url)}: ${e.javaClass.simpleName}")
            null
        } finally {
            // runCatching keeps a failing disconnect from replacing the value already returned.
            runCatching { http?.disconnect() }
        }
    }

    /** Plain JSON (starting with '{') is decoded directly; anything else is treated as zlib. */
    private fun inflate(data: ByteArray): String =
        if (data.isNotEmpty() && data[0] == '{'.code.toByte()) {
            // This uses the platform default charset, while the zlib path decodes explicitly as
            // UTF-8.
            String(data)
        } else {
            InflaterInputStream(ByteArrayInputStream(data)).use { it.readBytes().toString(Charsets.UTF_8) }
        }
}
