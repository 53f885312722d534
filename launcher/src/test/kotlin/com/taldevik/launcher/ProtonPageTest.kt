/*
 * Serves a release list and a Proton archive from a local HTTPS server, then walks the front end
 * from Setup to the Proton page, installs the listed build and removes it again. releases() must
 * run before the page opens, because it answers the URLs and switches downloads to direct mode.
 * cleanUp undoes that mode and deletes the runtime root, so later tests start without the
 * installed tool.
 */
package com.taldevik.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.LinuxRuntime
import io.airlift.compress.zstd.ZstdOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Proton releases page, from Setup: the launcher's releases listed, one installed into Steam's tools, then removed. */
@RunWith(RobolectricTestRunner::class)
class ProtonPageTest {
    /**
     * Order 0, so the local server, set as the default proxy for both GitHub hosts, is up before
     * the activity starts and makes its first requests.
     */
    @get:Rule(order = 0)
    val web = LocalHttps("github.com", "api.github.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * True when at least one node carries the text, without failing when none does.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @After
    fun cleanUp() {
        DownloadSource.reset(activity)
        LinuxRuntime.rootDir(activity).deleteRecursively()
    }

    /** A release whose archive holds a Proton build (its proton script and version file), beside the runtime's. */
    private fun releases() {
        val out = ByteArrayOutputStream()
        // A zstd-compressed tar with two entries. Each entry's size is set before its bytes are
        // written, as the tar format requires.
        TarArchiveOutputStream(ZstdOutputStream(out)).use { tar ->
            for ((name, body) in listOf("proton" to "#!/bin/sh\n", "version" to "1712345678 proton-10.0-3")) {
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = body.length.toLong() })
                tar.write(body.toByteArray())
                tar.closeArchiveEntry()
            }
        }
        val archive = out.toByteArray()
        val url = "https://github.com/Droid-Deck/TaldeVik/releases/download/v2/proton-10.0-arm64.tar.zst"
        web.answer(url, MockResponse().setBody(Buffer().write(archive)))
        // Lower-case hex SHA-256 of the exact archive bytes, given as the asset's digest so a
        // check over the downloaded bytes matches.
        val sha = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        // The release also lists a rootfs asset, which the page must leave out; the test checks
        // that it is not shown.
        web.answer("https://api.github.com/repos/Droid-Deck/TaldeVik/releases", """[{"tag_name": "v2", "assets": [
            {"name": "rootfs.tar.zst", "browser_download_url": "https://github.com/x/rootfs.tar.zst", "size": 1},
            {"name": "proton-10.0-arm64.tar.zst", "browser_download_url": "$url", "size": ${archive.size}, "digest": "sha256:$sha"}]}]""")
        // Direct mode sends downloads straight to the URLs above, which the local server answers.
        DownloadSource.setMode(activity, DownloadSource.MODE_DIRECT)
    }

    @Test
    fun setupListsTheReleasesAndOneInstallsIntoSteamsToolsThenIsRemoved() {
        releases()
        // The runtime's root directory has to exist, since the tool is installed beneath it.
        File(LinuxRuntime.rootDir(activity), "root").mkdirs()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        rule.onNodeWithText(text(R.string.setup_tool_protons)).performScrollTo().performClick()

        rule.waitUntil(10_000) { shows("proton-10.0-arm64") }
        assertFalse(shows("rootfs"))
        rule.onNodeWithText(text(R.string.proton_install_now)).performClick()
        val tool = File(LinuxRuntime.rootDir(activity), "root/.local/share/Steam/compatibilitytools.d/proton-10.0-arm64")
        // The shown version is the text after the first field of the archive's version file, here
        // proton-10.0-3.
        val installed = text(R.string.proton_installed_compatible, "proton-10.0-3", text(R.string.steam_compat_label))
        rule.waitUntil(10_000) { shows(installed) }
        assertEquals("#!/bin/sh\n", File(tool, "proton").readText())

        rule.onNodeWithText(text(R.string.store_remove)).performClick()
        rule.waitUntil(5_000) { shows(text(R.string.proton_not_installed)) }
        // Removal deletes the tool's directory from Steam's compatibilitytools.d.
        assertFalse(tool.exists())
    }
}
