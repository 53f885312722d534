/*
 * STAND-IN for the launcher's native Epic engine (a JNI library): it signs in to Epic, reads the
 * store's shelves, achievements and cloud saves, splits launch commands and downloads and
 * installs builds. The library is not here. This object answers the members the launcher calls
 * with the plainest work Epic's web services allow, each op one or two HTTPS requests through the
 * app's proxy setting (DownloadSource.httpProxy). Where the engine assembles a build's files from
 * the chunks its binary manifest lists, this one reads a JSON manifest (BuildVersionString,
 * LaunchExeString, LaunchCommand, PrereqName, PrereqPath, FileManifestList of Filename, FileSize,
 * InstallTags) and fetches each file whole from the CDN folder the manifest is in. The OAuth
 * client the engine signs in with is not part of this source: its id is a placeholder and the
 * code exchange sends no client secret.
 */
package com.taldevik.launcher.stores.epic

import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import com.taldevik.launcher.core.DownloadSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object EpicNative {
    private const val CLIENT_ID = "YOUR_CLIENT_ID"
    private const val REDIRECT = "https://www.epicgames.com/id/api/redirect"
    private const val TOKEN = "https://account-public-service-prod.ol.epicgames.com/account/api/oauth/token"
    private const val GRAPHQL = "https://store.epicgames.com/graphql"
    private const val SAVES = "https://datastorage-public-service-liveegs.live.use1a.on.epicgames.com/api/v1/access/egstore/savesync"

    interface InstallListener {
        fun onStatus(message: String)
        fun onCheck(done: Long, total: Long, curFile: Int, totalFiles: Int)
        fun onSizes(downloadBytes: Long, installDiskBytes: Long)
        fun onProgress(downloaded: Long, total: Long, curFile: Int, totalFiles: Int)
        fun onInstall(done: Long, total: Long, curFile: Int, totalFiles: Int)
        fun onLog(line: String)
        fun beforeReplace(): Boolean
        fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String)
    }

    class InstallResult(val cancelled: Boolean, val success: Boolean, val error: String, val result: JSONObject?)

    /** Runs [op] with [args]; null when the service could not be reached. */
    fun call(op: String, args: JSONObject = JSONObject()): JSONObject? = runCatching {
        when (op) {
            "auth.config" -> JSONObject()
                .put("startUrl", "https://www.epicgames.com/id/login?redirectUrl=" + Uri.encode("$REDIRECT?clientId=$CLIENT_ID&responseType=code"))
                .put("redirectPrefix", REDIRECT).put("webViewUserAgent", "")
            "auth.codeFromPage" -> JSONObject().put("code", codeFrom(args.getString("text")))
            "auth.signIn" -> signIn(args.getString("code"))
            "achievements" -> achievements(args)
            "cloud.list" -> cloudList(args)
            "cloud.writeLinks" -> cloudLinks(args)
            "launch.args" -> JSONObject().put("args", JSONArray(launchArgs(args)))
            "launch.split" -> JSONObject().put("args", JSONArray(split(args.getString("command"))))
            "shop.shelves" -> shelves(args.getString("country"))
            else -> null
        }
    }.getOrNull()

    /** Reads the body of GET [body]'s "url" ("cloud.read"). */
    fun fetch(op: String, body: JSONObject): ByteArray? =
        if (op != "cloud.read") null else http(body.getString("url"))?.takeIf { it.first / 100 == 2 }?.second

    /** PUTs [data] to [body]'s "url" ("cloud.write"). */
    fun send(op: String, body: JSONObject, data: ByteArray): JSONObject? {
        if (op != "cloud.write") return null
        val (code, _) = http(body.getString("url"), "PUT", mapOf("Content-Type" to "application/octet-stream"), data) ?: return null
        return if (code / 100 == 2) JSONObject() else JSONObject().put("error", "HTTP $code")
    }

    /** The build version and launch arguments a manifest names. */
    fun inspect(manifest: ByteArray, request: JSONObject): JSONObject? {
        // Only a JSON manifest parses here, so the binary manifest the engine reads gives null.
        val m = runCatching { JSONObject(String(manifest, Charsets.UTF_8)) }.getOrNull() ?: return null
        return JSONObject().put("buildVersion", m.optString("BuildVersionString"))
            .put("args", JSONArray(split(m.optString("LaunchCommand"))))
    }

    /**
     * Installs the build [request]'s "info" describes into its "gameDir": the files with the
     * wanted "tags" are downloaded into the scratch folder (or the game's ".chunks"), then moved
     * into place, the listener told of each step.
     */
    fun install(request: JSONObject, listener: InstallListener, cancelled: AtomicBoolean): InstallResult {
        fun failed(error: String) = InstallResult(false, false, error, null).also { listener.onComplete(false, false, error, "") }
        val info = request.getJSONObject("info").toString()
        val cdn = EpicDownloadManager.parseCdnUrls(info).firstOrNull() ?: return failed("The build lists no CDN")
        listener.onStatus("Reading the manifest\u2026")
        val manifest = EpicDownloadManager.downloadManifest(info, listOf(cdn))?.let(::manifest)
            ?: return failed("The manifest could not be read")
        val tags = request.optJSONArray("tags")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
        val files = manifest.files.filter { f -> f.tags.isEmpty() || f.tags.any { it in tags } }
        if (files.any { f -> f.path.split('/').any { it.isEmpty() || it == "." || it == ".." } }) return failed("The manifest names a path outside the game")
        val total = files.sumOf { it.fileSize() }
        listener.onSizes(total, total)
        val game = File(request.getString("gameDir"))
        // This folder holds whole files here, each named by its place in the wanted list, rather
        // than the chunks the engine's binary manifest lists.
        val staging = request.optString("scratchDir").ifEmpty { null }?.let(::File) ?: File(game, ".chunks")
        staging.mkdirs()
        var done = 0L
        files.forEachIndexed { i, f ->
            val url = "${cdn.base}${cdn.dir}/${f.path.split('/').joinToString("/", transform = Uri::encode)}" +
                if (cdn.auth.isEmpty()) "" else "?${cdn.auth}"
            val got = download(url, File(staging, "$i.part"), cancelled) { n ->
                done += n
                listener.onProgress(done, total, i + 1, files.size)
            } ?: return if (cancelled.get()) InstallResult(true, false, "", null) else failed("Could not download ${f.path}")
            listener.onLog("${f.path}: $got bytes")
        }
        val replacing = game.listFiles().orEmpty().any { it.name != staging.name && !it.name.startsWith(".taldevik") }
        if (replacing && !listener.beforeReplace()) return failed("The install could not be marked as updating")
        var moved = 0L
        files.forEachIndexed { i, f ->
            val target = File(game, f.path)
            target.parentFile?.mkdirs()
            val part = File(staging, "$i.part")
            // The scratch folder of a removable target is on another volume, where a rename cannot reach.
            if (!part.renameTo(target) && !runCatching { part.copyTo(target, true); part.delete() }.getOrDefault(false)) {
                return failed("Could not move ${f.path} into place")
            }
            moved += target.length()
            listener.onInstall(moved, total, i + 1, files.size)
        }
        staging.deleteRecursively()
        val result = JSONObject().put("launchExe", manifest.launchExe).put("deploymentId", "")
            .put("buildVersion", manifest.buildVersion).put("prereqPath", manifest.prereqPath)
            .put("prereqName", manifest.prereqName).put("prereqRead", manifest.prereqRead).put("diskBytes", moved)
        listener.onComplete(true, false, "", result.toString())
        return InstallResult(false, true, "", result)
    }

    private fun manifest(bytes: ByteArray): EpicManifest? {
        val m = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return null
        val list = m.optJSONArray("FileManifestList") ?: return null
        val files = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { f ->
            val tags = f.optJSONArray("InstallTags")
            EpicManifest.FileEntry(f.optString("Filename").replace('\\', '/'), f.optLong("FileSize"), List(tags?.length() ?: 0) { tags!!.optString(it) })
        }
        return EpicManifest(bytes, files, m.optString("BuildVersionString"), m.optString("LaunchExeString"),
            m.optString("PrereqName"), m.optString("PrereqPath"), m.has("PrereqPath"))
    }

    /** The authorization code: a "code" query parameter, else the "authorizationCode" of the page at [text]. */
    private fun codeFrom(text: String): String {
        val uri = Uri.parse(text)
        uri.getQueryParameter("code")?.let { return it }
        val cookie = runCatching { CookieManager.getInstance().getCookie(text) }.getOrNull()
        val (code, body) = http(text, headers = listOfNotNull(cookie?.let { "Cookie" to it }).toMap()) ?: return ""
        return if (code / 100 != 2) "" else JSONObject(String(body, Charsets.UTF_8)).optString("authorizationCode")
    }

    private fun signIn(code: String): JSONObject {
        val form = "grant_type=authorization_code&token_type=eg1&code=" + Uri.encode(code)
        val basic = Base64.encodeToString("$CLIENT_ID:".toByteArray(), Base64.NO_WRAP)
        val (status, body) = http(TOKEN, "POST", mapOf("Authorization" to "basic $basic", "Content-Type" to "application/x-www-form-urlencoded"), form.toByteArray())
            ?: throw IOException("no answer")
        val answer = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        return if (status / 100 == 2) answer else JSONObject().put("error", answer.optString("errorMessage").ifEmpty { "HTTP $status" })
    }

    private fun achievements(args: JSONObject): JSONObject {
        val query = """query(${'$'}sandboxId: String!, ${'$'}locale: String, ${'$'}accountId: String!) {
            Achievement { productAchievementsRecordBySandbox(sandboxId: ${'$'}sandboxId, locale: ${'$'}locale) {
                achievements { achievement { name hidden unlockedDisplayName unlockedDescription unlockedIconLink lockedIconLink } } } }
            PlayerAchievement { playerAchievementGameRecordsBySandbox(epicAccountId: ${'$'}accountId, sandboxId: ${'$'}sandboxId) {
                records { playerAchievements { playerAchievement { achievementName unlocked unlockDate } } } } } }"""
        val vars = JSONObject().put("sandboxId", args.getString("namespace")).put("locale", args.optString("locale"))
            .put("accountId", args.optString("accountId"))
        val data = graphql(query, vars, args.optString("accessToken"))
        val player = HashMap<String, JSONObject>()
        data.optJSONObject("PlayerAchievement")?.optJSONObject("playerAchievementGameRecordsBySandbox")?.optJSONArray("records")
            ?.let { records -> objects(records).forEach { r -> objects(r.optJSONArray("playerAchievements")).forEach { p ->
                p.optJSONObject("playerAchievement")?.let { player[it.optString("achievementName")] = it } } } }
        val defs = data.optJSONObject("Achievement")?.optJSONObject("productAchievementsRecordBySandbox")?.optJSONArray("achievements")
            ?: throw IOException("no achievements record")
        val list = JSONArray()
        objects(defs).mapNotNull { it.optJSONObject("achievement") }.forEach { a ->
            val mine = player[a.optString("name")]
            val unlocked = mine?.optBoolean("unlocked") == true
            list.put(JSONObject().put("id", a.optString("name")).put("name", a.optString("unlockedDisplayName"))
                .put("description", a.optString("unlockedDescription")).put("hidden", a.optBoolean("hidden"))
                .put("unlocked", unlocked)
                .put("unlockedAt", if (unlocked) runCatching { Instant.parse(mine!!.optString("unlockDate")).epochSecond }.getOrDefault(0L) else 0L)
                .put("icon", a.optString("unlockedIconLink")).put("iconLocked", a.optString("lockedIconLink")))
        }
        return JSONObject().put("list", list)
    }

    private fun saves(args: JSONObject) = "$SAVES/${Uri.encode(args.getString("accountId"))}/${Uri.encode(args.getString("appName"))}/"

    private fun cloudList(args: JSONObject): JSONObject {
        val (code, body) = http(saves(args), headers = mapOf("Authorization" to "bearer ${args.getString("accessToken")}"))
            ?: return JSONObject().put("error", "no answer")
        if (code / 100 != 2) return JSONObject().put("error", "HTTP $code")
        val files = JSONObject(String(body, Charsets.UTF_8)).optJSONObject("files") ?: JSONObject()
        val out = JSONArray()
        files.keys().forEach { name ->
            val f = files.getJSONObject(name)
            out.put(JSONObject().put("name", name).put("hash", f.optString("hash")).put("readLink", f.optString("readLink"))
                .put("modified", runCatching { Instant.parse(f.optString("lastModified")).toEpochMilli() }.getOrDefault(-1L)))
        }
        return JSONObject().put("files", out)
    }

    private fun cloudLinks(args: JSONObject): JSONObject {
        val request = JSONObject().put("files", args.getJSONArray("names")).toString().toByteArray()
        val (code, body) = http(saves(args), "POST", mapOf("Authorization" to "bearer ${args.getString("accessToken")}", "Content-Type" to "application/json"), request)
            ?: return JSONObject().put("error", "no answer")
        if (code / 100 != 2) return JSONObject().put("error", "HTTP $code")
        val files = JSONObject(String(body, Charsets.UTF_8)).optJSONObject("files") ?: JSONObject()
        val links = JSONObject()
        files.keys().forEach { links.put(it, files.getJSONObject(it).optString("writeLink")) }
        return JSONObject().put("links", links)
    }

    /** The arguments Epic games expect from their launcher, then the game's [args] "additional" ones. */
    private fun launchArgs(args: JSONObject): List<String> = listOf(
        "-epicapp=${args.optString("appName")}", "-epicenv=Prod", "-EpicPortal",
        "-epicusername=${args.optString("displayName")}", "-epicuserid=${args.optString("accountId")}",
        "-epiclocale=${args.optString("locale")}", "-epicsandboxid=${args.optString("namespace")}",
    ) + listOfNotNull(args.optString("deploymentId").ifEmpty { null }?.let { "-epicdeploymentid=$it" }) +
        split(args.optString("additional"))

    /** A command line cut into arguments at blanks outside double quotes; the quotes go. */
    private fun split(command: String): List<String> {
        val out = mutableListOf<String>()
        val arg = StringBuilder()
        var quoted = false
        var any = false
        for (c in command) {
            when {
                c == '"' -> { quoted = !quoted; any = true }
                c.isWhitespace() && !quoted -> { if (any) out += arg.toString(); arg.clear(); any = false }
                else -> { arg.append(c); any = true }
            }
        }
        if (any) out += arg.toString()
        return out
    }

    private fun shelves(country: String): JSONObject {
        val fields = "elements { title id namespace description productSlug urlSlug developerDisplayName publisherDisplayName " +
            "releaseDate keyImages { type url } tags { name } items { id } price(country: \$country) { totalPrice { " +
            "discountPrice originalPrice fmtPrice { originalPrice discountPrice } } } }"
        val base = "country: \$country, category: \"games/edition/base\", count: 20"
        val query = "query(\$country: String!) { Catalog { " +
            "new: searchStore($base, sortBy: \"releaseDate\", sortDir: \"DESC\") { $fields } " +
            "deals: searchStore($base, onSale: true) { $fields } " +
            "free: searchStore($base, freeGame: true) { $fields } " +
            "trending: searchStore($base) { $fields } } }"
        val catalog = graphql(query, JSONObject().put("country", country), null).getJSONObject("Catalog")
        val out = JSONObject()
        val art = JSONArray()
        for (shelf in listOf("new", "deals", "free", "trending")) {
            val items = JSONArray()
            objects(catalog.optJSONObject(shelf)?.optJSONArray("elements")).forEach { e ->
                val item = shopItem(e)
                items.put(item)
                if (shelf == "new" && art.length() < 5) item.optString("image").takeIf { it.isNotEmpty() }?.let(art::put)
            }
            out.put(shelf, items)
        }
        return out.put("art", art)
    }

    /** One storefront game in the shape the shelves cache keeps (EpicShelves.itemJson). */
    private fun shopItem(e: JSONObject): JSONObject {
        val images = objects(e.optJSONArray("keyImages")).associate { it.optString("type") to it.optString("url") }
        val total = e.optJSONObject("price")?.optJSONObject("totalPrice")
        val shown = total?.optJSONObject("fmtPrice")
        val original = total?.optLong("originalPrice") ?: 0L
        val final = total?.optLong("discountPrice") ?: 0L
        val tags = objects(e.optJSONArray("tags")).map { it.optString("name") }.filter { it.isNotEmpty() }
        val slug = e.optString("productSlug").ifEmpty { e.optString("urlSlug") }
        return JSONObject().put("id", e.optString("id")).put("title", e.optString("title"))
            .put("image", images["OfferImageWide"] ?: images["DieselStoreFrontWide"] ?: "")
            .put("tall", images["OfferImageTall"] ?: images["DieselStoreFrontTall"] ?: images["Thumbnail"] ?: "")
            .put("tags", tags.joinToString(", ")).put("allTags", JSONArray(tags))
            .put("free", total != null && final == 0L).put("hasPrice", total != null)
            .put("final", shown?.optString("discountPrice").orEmpty()).put("orig", shown?.optString("originalPrice").orEmpty())
            .put("disc", if (original > 0) ((original - final) * 100 / original).toInt() else 0)
            .put("url", if (slug.isEmpty()) "" else "https://store.epicgames.com/p/$slug")
            .put("dev", e.optString("developerDisplayName")).put("pub", e.optString("publisherDisplayName"))
            .put("rel", e.optString("releaseDate")).put("desc", e.optString("description"))
            .put("extra", JSONObject().put("namespace", e.optString("namespace"))
                .put("items", objects(e.optJSONArray("items")).joinToString(",") { it.optString("id") }))
    }

    private fun graphql(query: String, variables: JSONObject, token: String?): JSONObject {
        val body = JSONObject().put("query", query).put("variables", variables).toString().toByteArray()
        val headers = mapOf("Content-Type" to "application/json") + listOfNotNull(token?.let { "Authorization" to "bearer $it" })
        val (code, answer) = http(GRAPHQL, "POST", headers, body) ?: throw IOException("no answer")
        if (code / 100 != 2) throw IOException("HTTP $code")
        return JSONObject(String(answer, Charsets.UTF_8)).getJSONObject("data")
    }

    private fun objects(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }

    /** Streams [url] into [to], telling [progress] of each piece; the size, or null when it failed or was [cancelled]. */
    private fun download(url: String, to: File, cancelled: AtomicBoolean, progress: (Int) -> Unit): Long? = runCatching {
        val http = open(url)
        try {
            if (http.responseCode != 200) return null
            var size = 0L
            http.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled.get()) return null
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        size += n
                        progress(n)
                    }
                }
            }
            size
        } finally {
            http.disconnect()
        }
    }.getOrNull()

    /** [method] [url] with [headers] and [body]: the status and the body, or null when nothing answered. */
    private fun http(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Pair<Int, ByteArray>? =
        runCatching {
            val http = open(url)
            try {
                http.requestMethod = method
                headers.forEach(http::setRequestProperty)
                if (body != null) {
                    http.doOutput = true
                    http.outputStream.use { it.write(body) }
                }
                val code = http.responseCode
                code to ((if (code < 400) http.inputStream else http.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
            } finally {
                http.disconnect()
            }
        }.getOrNull()

    private fun open(url: String): HttpURLConnection {
        val proxy = DownloadSource.httpProxy()
        return ((if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
        }
    }
}
