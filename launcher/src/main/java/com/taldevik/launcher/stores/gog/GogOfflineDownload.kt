/*
 * Reads one named array of a GOG downloads JSON object and turns it into downloads, each made of
 * file parts. parse keeps only the entries that still have parts after the file filtering, and
 * size adds up the bytes of those parts.
 */
package com.taldevik.launcher.stores.gog

import org.json.JSONArray
import org.json.JSONObject

data class GogOfflineDownload(
    val id: String,
    val name: String,
    val version: String,
    val language: String,
    val parts: List<GogOfflinePart>,
) {
    /**
     * Recomputed on each read; a part whose JSON had no size adds 0.
     */
    val size: Long get() = parts.sumOf { it.size }

    companion object {
        // Windows entries only; files without a link and downloads without files are dropped.
        fun parse(downloads: JSONObject, kind: String): List<GogOfflineDownload> {
            // A missing kind array gives an empty list, not null.
            return (downloads.optJSONArray(kind)?.objects()?.toList().orEmpty())
                .filter { it.optString("os") == "windows" }
                .mapNotNull { item ->
                    val files = item.optJSONArray("files")?.objects().orEmpty()
                    val parts = files.mapNotNull { file ->
                        val url = file.optString("downlink").ifBlank { file.optString("manualUrl") }
                        if (url.isBlank()) null else GogOfflinePart(
                            id = file.optString("id"),
                            name = file.optString("filename"),
                            url = url,
                            size = file.optLong("size"),
                            md5 = file.optString("md5"),
                        )
                    }
                    // A blank entry id falls back to the first part's id; name becomes "GOG
                    // download" only when the key is missing.
                    if (parts.isEmpty()) null else GogOfflineDownload(
                        id = item.optString("id").ifBlank { parts.first().id },
                        name = item.optString("name", "GOG download"),
                        version = item.optString("version"),
                        language = item.optString("language"),
                        parts = parts,
                    )
                }
        }
    }
}
