/*
 * Turns the launcher service's manifest answer into CDN entries and fetches the manifest file from
 * them. parseCdnUrls splits each listed manifest URI into a base, a folder and a query string.
 * downloadManifest rebuilds one URL per CDN from the first manifest's file name and tries the CDNs
 * in order until one answers 200.
 */
package com.taldevik.launcher.stores.epic

import com.taldevik.launcher.core.DownloadSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** A build's manifest file, fetched from the CDNs the launcher service lists for it. */
object EpicDownloadManager {
    /**
     * The CDNs of a build ([EpicApiClient.getManifestApiJson]'s answer): per listed manifest, the
     * host, the folder the manifest is in and its query parameters (the CDN's access key).
     */
    fun parseCdnUrls(manifestJson: String): List<EpicCdn> {
        // A reply that is not JSON, or has no manifests array, gives an empty list rather than an
        // error.
        val manifests = runCatching { JSONObject(manifestJson).getJSONArray("manifests") }.getOrNull() ?: return emptyList()
        return (0 until manifests.length()).mapNotNull { i ->
            val m = manifests.optJSONObject(i) ?: return@mapNotNull null
            // Entries whose uri is not a valid URL are skipped.
            val url = runCatching { URL(m.optString("uri")) }.getOrNull() ?: return@mapNotNull null
            val params = m.optJSONArray("queryParams")
            // Each queryParams entry becomes name=value, and the entries are joined with & as they
            // come. For example, a=1 and b=2 give a=1&b=2.
            val auth = (0 until (params?.length() ?: 0)).mapNotNull { params?.optJSONObject(it) }
                .joinToString("&") { "${it.optString("name")}=${it.optString("value")}" }
            EpicCdn("${url.protocol}://${url.authority}", url.path.substringBeforeLast('/'), auth)
        }
    }

    /** The manifest file's bytes from the first of [cdns] that serves it; null when none does. */
    fun downloadManifest(manifestJson: String, cdns: List<EpicCdn>): ByteArray? {
        // The file name comes from the first manifest only, with any query cut off. It is appended
        // to every CDN's folder.
        val name = runCatching { JSONObject(manifestJson).getJSONArray("manifests").getJSONObject(0).getString("uri") }
            .getOrNull()?.substringAfterLast('/')?.substringBefore('?') ?: return null
        for (cdn in cdns) {
            val url = "${cdn.base}${cdn.dir}/$name" + if (cdn.auth.isNotEmpty()) "?${cdn.auth}" else ""
            // Any failure, including a non-200 status, moves on to the next CDN.
            runCatching { get(url) }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun get(url: String): ByteArray {
        val proxy = DownloadSource.httpProxy()
        // The connection goes through DownloadSource's HTTP proxy when it gives one.
        val http = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        try {
            http.connectTimeout = 20_000
            http.readTimeout = 30_000
            // Only 200 counts. Any other status throws, and the finally block still disconnects.
            if (http.responseCode != 200) throw IOException("HTTP ${http.responseCode}")
            return http.inputStream.use { it.readBytes() }
        } finally {
            http.disconnect()
        }
    }
}
