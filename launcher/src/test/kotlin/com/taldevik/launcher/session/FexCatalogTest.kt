/*
 * Checks FexCatalog against a local HTTPS server set as the download proxy. refresh allows one try
 * per ten minutes of the given clock, joins the catalogue's release and version into a Build with
 * a lower-case sha256, and caches that build on disk. A later answer whose URL does not match its
 * release is refused and the cached build kept. environment renders a build as three BL_FEX_
 * variables.
 */
package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.LocalHttps
import com.taldevik.launcher.core.DownloadSource
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FexCatalogTest {
    @get:Rule
    val web = LocalHttps("catalog.example")

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * 64 hex characters, the length of a sha256 digest.
     */
    private val sha = "ab".repeat(32)

    @Before
    fun useTheTestServer() {
        DownloadSource.init(context)
        DownloadSource.setProxy(context, web.proxy)
    }

    @After
    fun forgetIt() = DownloadSource.reset(context)

    @Test
    fun theCatalogueIsFetchedCachedAndKeptThroughBadAnswers() {
        // A start far from any earlier refresh of this process-wide object.
        val start = System.currentTimeMillis() + 3_600_000L
        // The server has no answer yet, so this first try returns null. It still starts the
        // ten-minute wait.
        assertNull(FexCatalog.refresh(context, start))

        web.answer(
            FexCatalog.CATALOG_URL,
            """{"release":"fex","version":"2509-r1","url":"https://releases.example/download/fex/fex.tzst","sha256":"${sha.uppercase()}"}""",
        )
        // Within ten minutes of the last try nothing is fetched.
        assertNull(FexCatalog.refresh(context, start + 60_000L))
        // Ten minutes after the failed try a fetch goes out. Release fex and version 2509-r1 join
        // into the tag fex-2509-r1, and the upper-case digest comes back lower-case.
        val build = FexCatalog.refresh(context, start + 600_000L)!!
        assertEquals(FexCatalog.Build("fex-2509-r1", "https://releases.example/download/fex/fex.tzst", sha), build)
        assertEquals(build, FexCatalog.cached(context))
        assertEquals(
            listOf("BL_FEX_TAG=fex-2509-r1", "BL_FEX_SHA256=$sha", "BL_FEX_URLS=https://releases.example/download/fex/fex.tzst"),
            FexCatalog.environment(build),
        )

        // A release whose URL does not match its name is refused; the last good one stays.
        web.answer(
            FexCatalog.CATALOG_URL,
            """{"release":"fex-2510-r1","url":"https://releases.example/download/fex-2509-r1/fex.tzst","sha256":"$sha"}""",
        )
        assertEquals(build, FexCatalog.refresh(context, start + 1_200_000L))
        assertEquals(build, FexCatalog.cached(context))
        // Three requests reached the server: the failed first one, the good one at ten minutes and
        // the refused one at twenty. The try at one minute never went out.
        assertEquals(3, web.requests.size)
        // The cached file is deleted so that no later test reads this build.
        File(context.filesDir, "fex-catalog.json").delete()
    }
}
