/*
 * Sends GET and JSON POST requests. get and postJson build the header map and pass it to request.
 * request opens the connection, through the proxy when one is set, writes any body, reads the
 * reply with a size cap and always disconnects. Failures are logged with the URL redacted and come
 * back as null.
 */
package com.taldevik.launcher.stores

import android.util.Log
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.readText
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP(S) requests to the stores' web services, through the proxy set in [DownloadSource]. Each
 * answer is the body of a 2xx response as UTF-8 text, or null on any failure.
 */
object StoreNet {
    private const val TAG = "StoreNet"
    private const val UA = "TaldeVik-Android"
    private const val TIMEOUT_MS = 20_000

    /** An answer larger than this is refused rather than buffered. */
    private const val MAX_BYTES = 16 * 1024 * 1024

    /** GET [url]; [authorization] is a bearer token. */
    fun get(
        url: String,
        authorization: String? = null,
        timeoutMs: Int = TIMEOUT_MS,
        userAgent: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String? = request("GET", url, null, timeoutMs, userAgent,
        headers + listOfNotNull(authorization?.let { "Authorization" to "Bearer $it" }))

    /** POST the JSON text [body] to [url]. */
    fun postJson(url: String, body: String, timeoutMs: Int = TIMEOUT_MS, headers: Map<String, String> = emptyMap()): String? =
        request("POST", url, body, timeoutMs, null, mapOf("Content-Type" to "application/json") + headers)

    private fun request(
        method: String, url: String, body: String?, timeoutMs: Int, userAgent: String?, headers: Map<String, String>,
    ): String? = try {
        val u = URL(url)
        val proxy = DownloadSource.httpProxy()
        val conn = ((if (proxy != null) u.openConnection(proxy) else u.openConnection()) as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", userAgent ?: UA)
            // These headers are set after User-Agent, so a User-Agent in headers replaces the
            // default. In get, the authorization argument wins over an Authorization entry in
            // headers. In postJson, headers can replace the Content-Type.
            headers.forEach(::setRequestProperty)
        }
        try {
            if (body != null) {
                conn.doOutput = true
                // doOutput is set before the stream is opened so that the body can be sent; a
                // request with no body never writes one.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            conn.readText(MAX_BYTES)
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // A malformed URL, a connection failure or a timeout all end here. The URL is logged
        // without its query or sign-in details.
        Log.w(TAG, "$method ${StoreLog.redactUrl(url)}: ${e.message ?: e.javaClass.simpleName}")
        null
    }
}
