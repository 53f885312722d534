/*
 * A JUnit rule whose before() makes a fresh root and leaf certificate for the listed hosts, starts
 * the mock server, and swaps the JVM's default HttpsURLConnection socket factory (and, if asked,
 * the default ProxySelector). after() puts those back and shuts the server down. Between the two,
 * dispatch runs on the server's threads and records each request under a lock. Tests register
 * answers, then poll with waitFor while the main looper and Compose snapshots are pumped.
 */
package com.taldevik.launcher

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Serves https://[hosts]/... from this test, with no network: a local server that acts as an
 * HTTP proxy (CONNECT) for those hosts and answers with a certificate the test trusts. Answers
 * are keyed "host/path?query"; a key ending in "*" answers every request that starts with the
 * rest. The code under test reaches it through [proxy] (the app's own proxy setting) or, with
 * [asDefaultProxy], through the JVM's default proxy selector.
 */
class LocalHttps(private vararg val hosts: String, private val asDefaultProxy: Boolean = false) : ExternalResource() {
    /**
     * Guarded by synchronized(answers), because dispatch reads it from the server's threads while
     * tests write it.
     */
    private val answers = HashMap<String, MockResponse>()
    /**
     * Keys are "host/path?query" as served, appended under a lock on this list.
     */
    val requests = mutableListOf<String>()
    /** The requests as received, headers and body included. */
    val received = mutableListOf<RecordedRequest>()
    private val server = MockWebServer()
    /**
     * Saved in before() and restored in after(), so later tests get the JVM's default factory
     * back.
     */
    private var oldFactory: SSLSocketFactory? = null
    private var oldSelector: ProxySelector? = null

    /** "localhost:port", the form DownloadSource.setProxy takes. */
    val proxy: String get() = "${server.hostName}:${server.port}"

    fun answer(url: String, response: MockResponse) = synchronized(answers) {
        answers[url.removePrefix("https://")] = response
    }

    fun answer(url: String, body: String) = answer(url, MockResponse().setBody(body))

    /** Waits with the main looper running, for what the app's threads post to it; a timeout names the requests made. */
    fun waitFor(check: () -> Boolean) {
        // The deadline is 20 s in nanoseconds from the first call.
        val end = System.nanoTime() + 20_000_000_000
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out; asked for $requests")
            // A 5 ms sleep between checks gives the app's background threads time to post their
            // work.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            // What the app's threads wrote to Compose state, told as the platform's snapshot manager would: an
            // earlier test's teardown can leave that manager's main-thread dispatch dropped by Robolectric.
            Snapshot.sendApplyNotifications()
        }
    }

    override fun before() {
        // certificateAuthority(0) allows no intermediate CAs, so this root signs the leaf
        // directly.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        // Each host becomes a subject alternative name, so hostname checks pass for every host
        // served.
        val leaf = HeldCertificate.Builder().signedBy(root).apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        // The server presents the leaf together with the root as its chain.
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        val clientCerts = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
        // true makes the server act as a tunnel proxy that expects CONNECT before TLS.
        server.useHttps(serverCerts.sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // Every connection opens with CONNECT, after which it turns to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse {
                // CONNECT requests are not recorded and get the TLS upgrade response.
                if (request.method == "CONNECT") return peek()
                // The port is stripped from Host and the path keeps its query; for example Host
                // "h:443" with path "/a?b=1" gives "h/a?b=1".
                val key = request.getHeader("Host")!!.substringBefore(':') + request.path
                synchronized(requests) { requests += key; received += request }
                return synchronized(answers) {
                    // An exact key wins; if several wildcard keys match, which one is used depends
                    // on HashMap iteration order.
                    answers[key] ?: answers.entries.firstOrNull { (k, _) -> k.endsWith("*") && key.startsWith(k.dropLast(1)) }?.value
                } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Only HttpsURLConnection's default factory is swapped; clients that build their own
        // socket factory do not trust the test root.
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory())
        if (asDefaultProxy) {
            oldSelector = ProxySelector.getDefault()
            val address = server.toProxyAddress()
            ProxySelector.setDefault(object : ProxySelector() {
                // Every URI, whatever its host, is routed through the local server.
                override fun select(uri: URI?) = listOf(address)
                // Connection failures are ignored, and no other proxy is tried.
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
            })
        }
    }

    override fun after() {
        // The factory is restored only if before() got far enough to save it.
        oldFactory?.let(HttpsURLConnection::setDefaultSSLSocketFactory)
        if (asDefaultProxy) ProxySelector.setDefault(oldSelector)
        // Shutting the server down frees its port and threads.
        server.shutdown()
    }
}
