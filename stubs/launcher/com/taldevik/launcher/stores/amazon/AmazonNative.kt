/*
 * STAND-IN for the launcher's native Amazon Games engine (a JNI library): it signs in to Amazon,
 * lists the owned games, works out how an installed game starts and downloads and installs
 * builds. The library is not here. This object answers the members the launcher calls with the
 * plainest work Amazon's web services allow, each op one or two HTTPS requests through the app's
 * proxy setting (DownloadSource.httpProxy). Where the engine assembles a build from the binary
 * manifest its download folder holds, this one reads a JSON manifest ("manifest.json": "files"
 * of "path" and "size") there and fetches each file whole. The device type the engine registers
 * as is not part of this source: it is a placeholder.
 */
package com.taldevik.launcher.stores.amazon

import android.net.Uri
import android.util.Base64
import com.taldevik.launcher.core.DownloadSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object AmazonNative {
    private const val DEVICE_TYPE = "YOUR_DEVICE_TYPE"
    private const val RETURN_TO = "https://www.amazon.com/ap/maplanding"
    private const val REGISTER = "https://api.amazon.com/auth/register"
    private const val ENTITLEMENTS = "https://gaming.amazon.com/api/distribution/entitlements"
    private const val DISTRIBUTION = "https://gaming.amazon.com/api/distribution/v2/public"

    interface InstallListener {
        fun onStatus(text: String)
        fun onCheck(doneBytes: Long, totalBytes: Long, filesDone: Int, filesTotal: Int)
        fun onSizes(pendingBytes: Long, totalBytes: Long)
        fun onProgress(done: Long, total: Long, filesDone: Int, filesTotal: Int)
        fun onLog(line: String)
        fun beforeReplace(): Boolean
        fun onComplete(ok: Boolean, cancelledFlag: Boolean, error: String, result: String)
    }

    class InstallResult(val cancelled: Boolean, val success: Boolean, val error: String, val result: JSONObject?)

    /** Runs [op] with [args]; null when the service could not be reached. */
    fun call(op: String, args: JSONObject = JSONObject()): JSONObject? = runCatching {
        when (op) {
            "auth.start" -> start()
            "auth.register" -> register(args)
            "library" -> library(args.getString("accessToken"))
            "launch.spec" -> spec(File(args.getString("gameDir")))
            "launch.env" -> JSONObject().put("env", JSONArray())
            else -> null
        }
    }.getOrNull()

    /** Amazon's sign-in page for a new device serial, with a PKCE challenge. */
    private fun start(): JSONObject {
        val serial = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }.uppercase()
        val clientId = "$serial#$DEVICE_TYPE".toByteArray().joinToString("") { "%02x".format(it) }
        val verifier = Base64.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val query = listOf(
            "openid.ns" to "http://specs.openid.net/auth/2.0", "openid.mode" to "checkid_setup",
            "openid.claimed_id" to "http://specs.openid.net/auth/2.0/identifier_select",
            "openid.identity" to "http://specs.openid.net/auth/2.0/identifier_select",
            "openid.ns.oa2" to "http://www.amazon.com/ap/ext/oauth/2", "openid.oa2.response_type" to "code",
            "openid.oa2.scope" to "device_auth_access", "openid.oa2.client_id" to "device:$clientId",
            "openid.oa2.code_challenge_method" to "S256", "openid.oa2.code_challenge" to challenge,
            "openid.return_to" to RETURN_TO, "openid.assoc_handle" to "amzn_sonic_games_launcher",
        ).joinToString("&") { (k, v) -> "$k=${Uri.encode(v)}" }
        return JSONObject().put("startUrl", "https://www.amazon.com/ap/signin?$query").put("userAgent", "")
            .put("redirectMarker", RETURN_TO).put("serial", serial).put("clientId", clientId).put("verifier", verifier)
    }

    /** Registers the device with the code the landing [args] "url" carries: the tokens and the account's name. */
    private fun register(args: JSONObject): JSONObject {
        val code = Uri.parse(args.getString("url")).getQueryParameter("openid.oa2.authorization_code")
            ?: return JSONObject().put("noCode", true)
        val body = JSONObject()
            .put("auth_data", JSONObject().put("authorization_code", code).put("client_domain", "DeviceLegacy")
                .put("client_id", args.optString("clientId")).put("code_algorithm", "SHA-256").put("code_verifier", args.optString("verifier")))
            .put("registration_data", JSONObject().put("device_serial", args.optString("serial")).put("device_type", DEVICE_TYPE).put("domain", "Device"))
            .put("requested_extensions", JSONArray(listOf("customer_info"))).put("requested_token_type", JSONArray(listOf("bearer")))
        val (status, answer) = http(REGISTER, body, emptyMap()) ?: return JSONObject().put("error", "no answer")
        if (status / 100 != 2) return JSONObject().put("error", "HTTP $status")
        val success = answer.getJSONObject("response").getJSONObject("success")
        val bearer = success.getJSONObject("tokens").getJSONObject("bearer")
        return JSONObject().put("accessToken", bearer.getString("access_token")).put("refreshToken", bearer.optString("refresh_token"))
            .put("expiresAt", System.currentTimeMillis() + bearer.optString("expires_in").toLong() * 1000)
            .put("displayName", success.optJSONObject("extensions")?.optJSONObject("customer_info")?.optString("name").orEmpty())
    }

    /** The owned games, page after page. */
    private fun library(token: String): JSONObject {
        val games = JSONArray()
        var next: String? = null
        do {
            val body = JSONObject().put("Operation", "GetEntitlements").put("maxResults", 50).put("nextToken", next ?: JSONObject.NULL)
            val (status, answer) = http(ENTITLEMENTS, body, target("entitlement.AnimusEntitlementsService.GetEntitlements", token))
                ?: return JSONObject().put("error", "no answer")
            if (status / 100 != 2) return JSONObject().put("error", "HTTP $status")
            val list = answer.optJSONArray("entitlements") ?: JSONArray()
            for (i in 0 until list.length()) {
                val e = list.getJSONObject(i)
                val product = e.getJSONObject("product")
                val details = product.optJSONObject("productDetail")?.optJSONObject("details")
                games.put(JSONObject().put("id", product.getString("id")).put("title", product.optString("title"))
                    .put("entitlementId", e.getString("id")).put("sku", product.optString("sku"))
                    .put("image", details?.optString("backgroundUrl1").orEmpty()).put("tall", product.optString("iconUrl")))
            }
            next = answer.optString("nextToken").ifEmpty { null }
        } while (next != null)
        return JSONObject().put("games", games)
    }

    /** How the game in [dir] starts, from the "fuel.json" it ships: its "Main" "Command" and "Args". */
    private fun spec(dir: File): JSONObject {
        val fuel = File(dir, "fuel.json").takeIf { it.isFile } ?: return JSONObject().put("exe", "")
        val main = JSONObject(fuel.readText()).optJSONObject("Main") ?: JSONObject()
        return JSONObject().put("exe", main.optString("Command").replace('\\', '/')).put("args", main.optJSONArray("Args") ?: JSONArray())
            .put("source", "fuel.json")
    }

    /** Downloads the build [request]'s "entitlementId" names into its "gameDir", the listener told of each step. */
    fun install(request: JSONObject, listener: InstallListener, cancelled: AtomicBoolean): InstallResult {
        fun failed(error: String) = InstallResult(false, false, error, null).also { listener.onComplete(false, false, error, "") }
        listener.onStatus("Asking for the download\u2026")
        val ask = JSONObject().put("entitlementId", request.getString("entitlementId")).put("Operation", "GetGameDownloadOperation")
        val (status, answer) = http(DISTRIBUTION, ask, target("external.AnimusDistributionService.GetGameDownload", request.getString("accessToken")))
            ?: return failed("Amazon did not answer")
        if (status / 100 != 2) return failed("HTTP $status")
        val spec = GameDownloadSpec(answer.getString("downloadUrl").trimEnd('/'), answer.optString("versionId"))
        val (code, text) = get("${spec.downloadUrl}/manifest.json") ?: return failed("The manifest could not be read")
        if (code != 200) return failed("The manifest could not be read (HTTP $code)")
        val list = JSONObject(String(text, Charsets.UTF_8)).getJSONArray("files")
        val files = (0 until list.length()).map { list.getJSONObject(it) }.map { it.getString("path").replace('\\', '/') to it.optLong("size") }
        if (files.any { (p, _) -> p.split('/').any { it.isEmpty() || it == "." || it == ".." } }) return failed("The manifest names a path outside the game")
        val manifest = ParsedManifest(files.sumOf { it.second }, files.size)
        listener.onSizes(manifest.totalInstallSize, manifest.totalInstallSize)
        val game = File(request.getString("gameDir")).apply { mkdirs() }
        if (game.listFiles().orEmpty().any { !it.name.startsWith(".taldevik") } && !listener.beforeReplace()) return failed("The install could not be marked as updating")
        var done = 0L
        files.forEachIndexed { i, (path, _) ->
            val target = File(game, path).apply { parentFile?.mkdirs() }
            val part = File(target.path + ".part")
            val ok = download("${spec.downloadUrl}/${path.split('/').joinToString("/", transform = Uri::encode)}", part, cancelled) { n ->
                done += n
                listener.onProgress(done, manifest.totalInstallSize, i, manifest.fileCount)
            }
            if (!ok) {
                part.delete()
                return if (cancelled.get()) InstallResult(true, false, "", null) else failed("Could not download $path")
            }
            if (!part.renameTo(target)) return failed("Could not move $path into place")
            listener.onLog("$path: ${target.length()} bytes")
        }
        val result = JSONObject().put("versionId", spec.versionId).put("totalBytes", done)
        listener.onComplete(true, false, "", result.toString())
        return InstallResult(false, true, "", result)
    }

    private fun target(op: String, token: String) = mapOf(
        "X-Amz-Target" to "com.amazon.animusdistributionservice.$op", "x-amzn-token" to token, "Content-Encoding" to "amz-1.0",
    )

    private fun open(url: String): HttpURLConnection {
        val proxy = DownloadSource.httpProxy()
        return ((if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
        }
    }

    /** POSTs [body] to [url] with [headers]: the status and the JSON answer, or null when nothing answered. */
    private fun http(url: String, body: JSONObject, headers: Map<String, String>): Pair<Int, JSONObject>? = runCatching {
        val http = open(url)
        try {
            http.requestMethod = "POST"
            http.setRequestProperty("Content-Type", "application/json")
            headers.forEach(http::setRequestProperty)
            http.doOutput = true
            http.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = http.responseCode
            val text = (if (code < 400) http.inputStream else http.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            code to (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
        } finally {
            http.disconnect()
        }
    }.getOrNull()

    private fun get(url: String): Pair<Int, ByteArray>? = runCatching {
        val http = open(url)
        try {
            http.responseCode.let { it to (if (it < 400) http.inputStream.use { s -> s.readBytes() } else ByteArray(0)) }
        } finally {
            http.disconnect()
        }
    }.getOrNull()

    /** Streams [url] into [to], telling [progress] of each piece; false when it failed or was [cancelled]. */
    private fun download(url: String, to: File, cancelled: AtomicBoolean, progress: (Int) -> Unit): Boolean = runCatching {
        val http = open(url)
        try {
            if (http.responseCode != 200) return false
            http.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled.get()) return false
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        progress(n)
                    }
                }
            }
            true
        } finally {
            http.disconnect()
        }
    }.getOrDefault(false)
}
