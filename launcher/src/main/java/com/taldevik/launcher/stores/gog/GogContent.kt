/*
 * Wraps GOG's content system and product API for installs and updates. snapshot fetches a build's
 * manifest and keeps the depots matching the install record's products and language. It expands
 * each depot manifest into file entries and returns the record moved to that build. patches does
 * the same for the delta patch between two builds, and links turns secure_link templates into
 * per-product CDN URL lists. Manifests are fetched with the bearer token through the download
 * proxy and may be zlib-compressed or plain JSON. json and bytes throw IOException on failure, and
 * token throws when signed out.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.stores.StoreNet
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.InflaterInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * GOG's content services: a game's builds, its product record with the offline installers and
 * patches, the manifests that list a build's files, delta patches between builds and the signed
 * CDN links files download from. A request that fails throws, with the message to show.
 */
object GogContent {
    private const val CONTENT = "https://content-system.gog.com"

    /** The signed-in account's token; throws when signed out. */
    fun token(context: Context): String =
        GogAuth.validToken(context) ?: error(context.getString(R.string.stores_sync_sign_in))

    /** The Windows builds of [productId], newest first ("items"). */
    fun builds(productId: String, token: String): JSONObject =
        json("$CONTENT/products/${Uri.encode(productId)}/os/windows/builds?generation=2", token)

    /** The product record with its offline "downloads" (installers and patches). */
    fun product(id: String, token: String): JSONObject =
        json("https://api.gog.com/products/${Uri.encode(id)}?expand=downloads", token)

    /**
     * [record] moved to [build]: the build's manifest (without its client secret) and the files
     * of its depots for the record's products and language, each with its path, size, md5,
     * chunks and product; folders as "directory" entries.
     */
    fun snapshot(record: GogInstallRecord, build: GogBuild, token: String): GogInstallRecord {
        // The manifest is fetched from build.link and inflated before parsing. Any fetch or parse
        // failure throws out of snapshot.
        val manifest = JSONObject(inflate(bytes(build.link, token)))
        val files = JSONArray()
        manifest.optJSONArray("depots")?.objects().orEmpty().filter { depot ->
            val languages = depot.optJSONArray("languages")?.strings().orEmpty()
            // A depot is kept when its productId is one of the record's products and its languages
            // list is empty, holds "*", or holds the record's language in any case.
            depot.optString("productId") in record.products &&
                (languages.isEmpty() || "*" in languages || languages.any { it.equals(record.language, true) })
        }.forEach { depot ->
            items(depot.getString("manifest"), token).forEach { item ->
                val path = item.getString("path").replace('\\', '/')
                // Directory items become path-only entries marked directory, with no size or
                // chunks.
                if (item.optString("type") == "DepotDirectory") {
                    files.put(JSONObject().put("path", path).put("directory", true))
                    return@forEach
                }
                val chunks = item.optJSONArray("chunks") ?: JSONArray()
                // Without a file md5, a file of exactly one chunk takes that chunk's md5. With
                // several chunks the md5 stays empty.
                val md5 = item.optString("md5").ifEmpty { chunks.takeIf { it.length() == 1 }?.getJSONObject(0)?.optString("md5").orEmpty() }
                // The size is the sum of the chunk sizes. For example, chunks of 1,048,576 and 200
                // give 1,048,776.
                files.put(JSONObject().put("path", path).put("size", chunks.objects().sumOf { it.optLong("size") })
                    .put("md5", md5).put("chunks", chunks).put("product", depot.getString("productId"))
                    .apply { item.optString("sha256").takeIf { it.isNotEmpty() }?.let { put("sha256", it) } })
            }
        }
        // copy changes only the build fields, the sanitized manifest and the files, and keeps the
        // rest of the record.
        return record.copy(generation = build.generation, build = build.id, version = build.version, branch = build.branch,
            manifest = sanitize(manifest), files = files)
    }

    /** The delta patches from [before]'s build to [target]'s, one entry per changed file; none when GOG has no patch. */
    fun patches(before: GogInstallRecord, target: GogInstallRecord, token: String): JSONArray {
        val out = JSONArray()
        // There is no patch when the old record has no build or is already on the target build, so
        // the result is empty.
        if (before.build.isBlank() || before.build == target.build) return out
        // A missing or unparsable patch answer, or one without a link, also gives an empty result
        // instead of throwing. Fetch failures after that point throw.
        val patch = StoreNet.get("$CONTENT/products/${Uri.encode(target.id)}/patches?_version=4" +
            "&from_build_id=${Uri.encode(before.build)}&to_build_id=${Uri.encode(target.build)}", token)
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return out
        val link = patch.optString("link").ifEmpty { return out }
        // Patch depots are filtered by the target's products only, not by language.
        JSONObject(inflate(bytes(link, token))).optJSONArray("depots")?.objects().orEmpty()
            .filter { it.optString("productId") in target.products }
            .forEach { depot ->
                items(depot.getString("manifest"), token, "patches/store").forEach { diff ->
                    out.put(JSONObject().put("path", diff.optString("path_target").replace('\\', '/'))
                        .put("md5_source", diff.optString("md5_source")).put("md5_target", diff.optString("md5_target"))
                        .put("chunks", diff.optJSONArray("chunks") ?: JSONArray()).put("product", depot.getString("productId")))
                }
            }
        return out
    }

    /** [download] with each part's link resolved to the file's own address. */
    fun resolveDownload(download: GogOfflineDownload, token: String): GogOfflineDownload =
        download.copy(parts = download.parts.map { part ->
            val answer = StoreNet.get(part.url, token)?.let { runCatching { JSONObject(it) }.getOrNull() }
            // A part takes the downlink from its answer. A failed request or an empty downlink
            // keeps the original url.
            part.copy(url = answer?.optString("downlink")?.ifEmpty { null } ?: part.url)
        })

    /** Per product of [target], the CDN endpoints its files (or, with [patches], its patches) download from. */
    fun links(target: GogInstallRecord, token: String, patches: Boolean = false): JSONObject {
        val out = JSONObject()
        // The products are the record's own plus any named on its files, with blanks and
        // duplicates removed.
        val products = (target.products + target.files.objects().map { it.optString("product") }).filter { it.isNotEmpty() }.distinct()
        for (product in products) {
            val root = if (patches) "&root=${Uri.encode("/patches/store")}" else ""
            // The request asks for path=/. json throws if any product's request fails, so no
            // partial result is returned.
            val answer = json("$CONTENT/products/${Uri.encode(product)}/secure_link?_version=2&generation=2&path=/$root", token)
            out.put(product, JSONArray(answer.optJSONArray("urls")?.objects().orEmpty().map { url ->
                val params = url.optJSONObject("parameters") ?: JSONObject()
                // Each {key} placeholder in url_format is replaced by that parameter's value. For
                // example, a{x}b with x=1 gives a1b. Placeholders with no matching parameter stay
                // as they are.
                params.keys().asSequence().fold(url.optString("url_format")) { format, key ->
                    format.replace("{$key}", params.optString(key))
                }
            }))
        }
        return out
    }

    /** Where a chunk with this compressed md5 is on the CDN. */
    fun cdnPath(md5: String): String = "${md5.substring(0, 2)}/${md5.substring(2, 4)}/$md5"

    /** A build manifest fit to keep with an install: without the game's client secret. */
    fun sanitize(manifest: JSONObject): JSONObject = JSONObject(manifest.toString()).apply { remove("clientSecret") }

    /** The items of the depot manifest [hash] under the CDN folder [root]. */
    private fun items(hash: String, token: String, root: String = "content-system/v2/meta"): List<JSONObject> =
        JSONObject(inflate(bytes("$CONTENT/$root/${cdnPath(hash)}", token))).getJSONObject("depot").getJSONArray("items").objects()

    /**
     * A failed request and an unparsable answer throw the same IOException.
     */
    private fun json(url: String, token: String): JSONObject =
        StoreNet.get(url, token)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: throw IOException("GOG did not answer")

    /** Manifests come zlib-compressed or as plain JSON. */
    private fun inflate(data: ByteArray): String =
        if (data.isNotEmpty() && data[0] == '{'.code.toByte()) String(data, Charsets.UTF_8)
        else InflaterInputStream(ByteArrayInputStream(data)).use { it.readBytes().toString(Charsets.UTF_8) }

    private fun bytes(url: String, token: String): ByteArray {
        val proxy = DownloadSource.httpProxy()
        val http = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        try {
            http.connectTimeout = 20_000
            http.readTimeout = 30_000
            // Every fetch carries the bearer token, CDN paths included.
            http.setRequestProperty("Authorization", "Bearer $token")
            // Any status other than 200 throws, with the status in the message, and the finally
            // block still disconnects.
            if (http.responseCode != 200) throw IOException("GOG manifest unavailable (HTTP ${http.responseCode})")
            return http.inputStream.use { it.readBytes() }
        } finally {
            http.disconnect()
        }
    }
}
