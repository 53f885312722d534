/*
 * Tests how DownloadSource orders the URLs a GitHub release asset can come from, and how
 * Downloader walks that list. The rule answers for GitHub and four mirror hosts and records the
 * host of each request in web.requests. @Before and @After reset the saved mode, mirror and
 * remembered fastest source, so each test starts in auto mode with no history.
 */
package com.taldevik.launcher.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.LocalHttps
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadSourceTest {
    @get:Rule
    val web = LocalHttps("github.com", "gh-proxy.com", "gh-proxy.org", "ghproxy.net", "ghfast.top")

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A release download URL; each mirror candidate is the mirror host with this full URL
     * appended.
     */
    private val asset = "https://github.com/example-org/tools/releases/download/v1/tool.bin"

    @Before
    fun start() {
        DownloadSource.init(context)
        DownloadSource.reset(context)
        DownloadSource.setProxy(context, web.proxy)
    }

    @After
    fun forgetIt() = DownloadSource.reset(context)

    @Test
    fun aBlockedGithubDownloadComesFromAMirrorThatIsThenTriedFirst() {
        // GitHub itself does not answer (404); only ghproxy.net serves the file.
        web.answer("https://ghproxy.net/$asset", "payload")
        val target = File(context.cacheDir, "tool.bin")
        val sha = "239f59ed55e737c77147cf55ad0c1b030b6d7ee748a7426952f9b852d5a935e5"
        // This succeeds only after Downloader steps past every source that does not answer.
        assertTrue(Downloader.downloadFile(asset, target, true, sha) {})
        assertEquals("payload", target.readText())
        // Sources are tried in candidate order and the walk stops at the first that serves the
        // file, so the last mirror never sees a request.
        assertEquals(listOf("github.com", "gh-proxy.com", "gh-proxy.org", "ghproxy.net"), web.requests.map { it.substringBefore('/') })
        // Auto mode: the original first, then the mirrors with the one that worked ahead.
        assertEquals(
            listOf(asset, "https://ghproxy.net/$asset", "https://gh-proxy.com/$asset", "https://gh-proxy.org/$asset", "https://ghfast.top/$asset"),
            DownloadSource.candidates(asset),
        )
    }

    @Test
    fun modesOrderTheSourcesAndAFailedRunForgetsTheFastest() {
        // succeeded records this mirror as the fastest. In mirror mode it then follows the chosen
        // mirror and the original.
        DownloadSource.succeeded("https://ghfast.top/$asset")
        DownloadSource.setMode(context, DownloadSource.MODE_MIRROR)
        DownloadSource.setMirror(context, "ghproxy.net")
        assertEquals(
            listOf("https://ghproxy.net/$asset", asset, "https://ghfast.top/$asset", "https://gh-proxy.com/$asset", "https://gh-proxy.org/$asset"),
            DownloadSource.candidates(asset),
        )
        DownloadSource.setMode(context, DownloadSource.MODE_CUSTOM)
        // The trailing slash of the custom host is dropped, so the candidate has no double slash.
        DownloadSource.setCustom(context, "dl.example.net/")
        assertEquals("https://dl.example.net/$asset", DownloadSource.candidates(asset).first())
        // Catalogues and non-GitHub hosts are always fetched from where they are.
        val catalog = "https://raw.githubusercontent.com/Droid-Deck/TaldeVik-CI/main/index.json"
        assertEquals(listOf(catalog), DownloadSource.candidates(catalog))
        assertEquals(listOf("https://example.org/a"), DownloadSource.candidates("https://example.org/a"))

        // Nothing serves the file: the download fails, leaves nothing, and the fastest is forgotten.
        val target = File(context.cacheDir, "missing.bin")
        // No source serves this file, so every candidate is tried and the run fails.
        assertFalse(Downloader.downloadFile(asset, target, true, "") {})
        assertFalse(target.exists() || File(target.path + ".part").exists())
        DownloadSource.setMode(context, DownloadSource.MODE_AUTO)
        // After the failed run nothing is remembered as fastest, so the default first mirror
        // follows the original again.
        assertEquals("https://gh-proxy.com/$asset", DownloadSource.candidates(asset)[1])
    }
}
