package com.taldevik.launcher.stores.epic

import com.taldevik.launcher.stores.CloudFile
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Epic Cloud save files through the native `cloud.*` ops: list the cloud
 * files of a game, download one, and upload a set of named files.
 */
object EpicSaveSync {

    private fun base(token: String, accountId: String, appName: String): JSONObject =
        JSONObject().put("accessToken", token).put("accountId", accountId).put("appName", appName)

    /** List every cloud file for this game. */
    fun list(token: String, accountId: String, appName: String): List<CloudFile> {
        val resp = EpicNative.call("cloud.list", base(token, accountId, appName))
            ?: throw IOException("Epic cloud is unavailable")
        if (resp.has("error")) throw IOException(resp.optString("error"))
        // A response without a files array means no cloud saves, not an error.
        val arr = resp.optJSONArray("files") ?: return emptyList()
        // Entries that are not JSON objects are dropped rather than failing the listing.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            CloudFile(
                name = it.optString("name"),
                modifiedMs = it.optLong("modified", -1L),
                hash = it.optString("hash").ifEmpty { null },
                readLink = it.optString("readLink").ifEmpty { null },
            )
        }
    }

    /** Download one cloud file's bytes with its modified time. Throws if it has no link or the download fails. */
    fun read(file: CloudFile): Pair<ByteArray, Long> {
        val link = file.readLink ?: throw IOException("no download link for ${file.name}")
        val body = org.json.JSONObject().put("url", link)
        val bytes = EpicNative.fetch("cloud.read", body)
            ?: throw IOException("Epic cloud download failed")
        // The modified time comes from the listing, not from the download.
        return bytes to file.modifiedMs
    }

    /**
     * Upload local files to the given cloud names. Obtains write links in
     * one call, then uploads each file. Returns each written cloud name
     * mapped to -1 (no server timestamp is recorded).
     */
    fun write(
        token: String, accountId: String, appName: String,
        files: Map<String, ByteArray>,
    ): Map<String, Long> {
        // An empty set skips the link request entirely, so no native call is made.
        if (files.isEmpty()) return emptyMap()
        val names = JSONArray(files.keys.toList())
        val resp = EpicNative.call(
            "cloud.writeLinks", base(token, accountId, appName).put("names", names),
        ) ?: throw IOException("Epic cloud is unavailable")
        if (resp.has("error")) throw IOException(resp.optString("error"))
        // A missing links object is treated as empty, so each name then fails below with "no
        // upload link".
        val links = resp.optJSONObject("links") ?: JSONObject()
        val written = LinkedHashMap<String, Long>()
        for ((name, data) in files) {
            // A name with no link fails the whole upload; names before it in iteration order are
            // already written and stay in the returned map only if it completes.
            val url = links.optString(name, "")
            if (url.isEmpty()) throw IOException("no upload link for $name")
            val body = org.json.JSONObject().put("url", url)
            val r = EpicNative.send("cloud.write", body, data)
                ?: throw IOException("Epic cloud upload failed")
            if (r.has("error")) throw IOException(r.optString("error"))
            // Cloud names keep the caller's map iteration order because the result is a
            // LinkedHashMap.
            written[name] = -1L
        }
        return written
    }
}
