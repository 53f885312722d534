/*
 * Checks StoreNet's GET and JSON POST through DownloadSource's proxy against a local HTTPS server
 * for two hosts. Headers, the bearer token and the body are read back from the server's received
 * requests, and every failure is expected to come back as null.
 */
package com.taldevik.launcher.stores

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.core.DownloadSource
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreNetTest {
    @get:Rule
    val web = LocalHttps("api.itch.io", "gameplay.gog.com")

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun proxy() {
        // Init comes before setProxy, and reset after each test stops the proxy leaking into other
        // tests.
        DownloadSource.init(context)
        DownloadSource.setProxy(context, web.proxy)
    }

    @After
    fun forget() = DownloadSource.reset(context)

    @Test
    fun requestsGoThroughTheProxyWithTheirTokenAndFailuresGiveNull() {
        web.answer("https://api.itch.io/profile", """{"user":{"id":7}}""")
        // The authorization argument is a bare token that goes out as "Bearer KEY".
        assertEquals("""{"user":{"id":7}}""", StoreNet.get("https://api.itch.io/profile", authorization = "KEY", userAgent = "Galaxy", headers = mapOf("X-Gog-Lc" to "de-DE")))
        val got = web.received.single()
        assertEquals("Bearer KEY", got.getHeader("Authorization"))
        assertEquals("Galaxy", got.getHeader("User-Agent"))
        assertEquals("de-DE", got.getHeader("X-Gog-Lc"))

        web.answer("https://gameplay.gog.com/search", """{"data":[]}""")
        // postJson sends the body as given, labelled application/json, using POST.
        assertEquals("""{"data":[]}""", StoreNet.postJson("https://gameplay.gog.com/search", """{"q":"x"}""", headers = mapOf("x-auth-token" to "t")))
        val posted = web.received.last()
        assertEquals("POST", posted.method)
        assertEquals("""{"q":"x"}""", posted.body.readUtf8())
        assertEquals("application/json", posted.getHeader("Content-Type"))

        // Not found, a server error and a cut connection are all no answer.
        assertNull(StoreNet.get("https://api.itch.io/missing"))
        web.answer("https://api.itch.io/broken", MockResponse().setResponseCode(503).setBody("down"))
        assertNull(StoreNet.get("https://api.itch.io/broken"))
        // Nothing listens on port 1, so the connection fails. timeoutMs keeps the failed attempt
        // within two seconds.
        DownloadSource.setProxy(context, "localhost:1")
        assertNull(StoreNet.get("https://api.itch.io/profile", timeoutMs = 2000))
    }
}
