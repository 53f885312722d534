package com.taldevik.launcher.stores.itch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Upload (build) selection for itch.io: picks the Windows upload, skipping demo and external
 * builds, and reads the platform, size and file name of an upload.
 */
object ItchUploads {

    /**
     * The empty string counts as a game type, so an upload with no type, or a blank one, is
     * treated as a game.
     */
    private val GAME_TYPES = setOf("default", "flash", "unity", "java", "html", "")
    private val PLATFORM_TRAITS = setOf("p_windows", "p_linux", "p_osx", "p_android")

    /** Platform flags decide first; otherwise traits do, and an upload naming no platform counts as Windows. */
    fun windows(upload: JSONObject): Boolean {
        upload.optJSONObject("platforms")?.let {
            if (it.optBoolean("windows")) return true
            if (it.optBoolean("linux") || it.optBoolean("osx") || it.optBoolean("android")) return false
        }
        // With no platform flag set and no traits, the upload counts as Windows.
        val array = upload.optJSONArray("traits") ?: return true
        val traits = (0 until array.length()).map { array.optString(it) }
        if ("p_windows" in traits) return true
        return traits.none { it in PLATFORM_TRAITS }
    }

    /**
     * Demo and external uploads are never returned; returns null when none are left, otherwise the
     * newest, with the id breaking ties.
     */
    fun windows(uploads: JSONArray?): JSONObject? {
        if (uploads == null) return null
        val installable = (0 until uploads.length()).mapNotNull { uploads.optJSONObject(it) }
            .filter { it.optString("storage") != "external" && !it.optBoolean("demo") }
        if (installable.isEmpty()) return null
        // Each narrowing falls back to the wider list when nothing matches it.
        val games = installable.filter { it.optString("type") in GAME_TYPES }.ifEmpty { installable }
        // When no upload is Windows, the newest game upload of any platform is returned.
        val source = games.filter { windows(it) }.ifEmpty { games }
        return source.maxWithOrNull(
            compareBy<JSONObject>({ it.optString("updated_at", it.optString("updatedAt")) }, { it.optLong("id") })
        )
    }

    /**
     * Unlike windows(uploads), this never falls back to non-Windows uploads and returns null when
     * none match.
     */
    fun newestWindows(uploads: JSONArray?): JSONObject? {
        if (uploads == null) return null
        val tried = (0 until uploads.length()).mapNotNull { uploads.optJSONObject(it) }
            .filter { upload ->
                upload.optString("storage") != "external" &&
                    !upload.optBoolean("demo") &&
                    windows(upload)
            }
        // Prefer game-type uploads, falling back to any Windows upload.
        val source = tried.filter { it.optString("type") in GAME_TYPES }.ifEmpty { tried }
        // Newest wins; the id breaks ties.
        return source.maxWithOrNull(compareBy<JSONObject>({ updatedAt(it) }, { it.optLong("id") }))
    }

    /**
     * Flags and traits add up rather than override; "html" uploads also add "web". A result left
     * empty becomes {"windows"}.
     */
    fun platforms(upload: JSONObject): Set<String> = buildSet {
        upload.optJSONObject("platforms")?.let { p ->
            for (os in listOf("windows", "linux", "osx", "android"))
                if (p.optBoolean(os)) add(os)
        }
        upload.optJSONArray("traits")?.let { traits ->
            for (i in 0 until traits.length()) {
                when (traits.optString(i)) {
                    "p_windows" -> add("windows"); "p_linux" -> add("linux")
                    "p_osx" -> add("osx"); "p_android" -> add("android")
                }
            }
        }
        if (upload.optString("type") == "html") add("web")
    }.ifEmpty { setOf("windows") }

    fun byId(uploads: JSONArray?, id: String): JSONObject? {
        // A blank id matches nothing, even if an upload has an empty id.
        if (uploads == null || id.isBlank()) return null
        return (0 until uploads.length()).mapNotNull { uploads.optJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
    }

    /** Accepts both the snake_case and the camelCase key. */
    fun updatedAt(upload: JSONObject): String = upload.optString("updated_at", upload.optString("updatedAt"))

    /** Size, under either key. */
    fun size(upload: JSONObject): Long = upload.optLong("size", upload.optLong("size_bytes"))

    /** Strips any directory part from the upload's file name. */
    fun filename(upload: JSONObject): String = upload.optString("filename").substringAfterLast('/')
}
