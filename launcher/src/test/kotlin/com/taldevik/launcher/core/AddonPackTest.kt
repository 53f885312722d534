/*
 * Runs AddonPack end to end against a local HTTPS server that answers for github.com. archive
 * builds a tar.zst body, and serve registers it at the release URL made from the pack name and
 * hash, then returns the matching AddonPack. Each test awaits the pack and then checks its state
 * and the folder it leaves. @Before sets DownloadSource to the test proxy in direct mode. @After
 * resets it so later test classes start from the defaults.
 */
package com.taldevik.launcher.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.LocalHttps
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddonPackTest {
    @get:Rule
    val web = LocalHttps("github.com")

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun useTheTestServer() {
        DownloadSource.init(context)
        // Direct mode keeps mirrors out, so each download goes only to the URL that serve
        // registered.
        DownloadSource.setMode(context, DownloadSource.MODE_DIRECT)
        DownloadSource.setProxy(context, web.proxy)
    }

    @After
    fun forgetIt() = DownloadSource.reset(context)

    /** A tar.zst holding [files] (name to content; content null for a symlink to "bin/tool"). */
    private fun archive(vararg files: Pair<String, String?>): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(ZstdOutputStream(out)).use { tar ->
            for ((name, text) in files) {
                // A null content becomes a symlink to bin/tool, so the tests can check that links
                // survive unpacking.
                if (text == null) {
                    tar.putArchiveEntry(TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK).apply { linkName = "bin/tool" })
                } else {
                    val bytes = text.toByteArray()
                    // Octal 755 is 493, the rwxr-xr-x bits; the first test checks that bin/tool
                    // comes out executable.
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong(); mode = "755".toInt(8) })
                    tar.write(bytes)
                }
                // Each entry is closed before the next one is put. use then closes the tar and
                // zstd streams, so out holds a finished frame before it is read.
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun serve(name: String, bytes: ByteArray): AddonPack {
        val sha = sha256(bytes)
        // The release tag carries the first 16 hex digits of the hash, so the path depends on the
        // exact bytes served.
        web.answer(
            "https://github.com/example-org/addon-packs/releases/download/pack-$name-${sha.take(16)}/$name.tar.zst",
            MockResponse().setBody(Buffer().write(bytes)),
        )
        // The list names the files a finished pack must hold; the incomplete case below leaves out
        // version and fails.
        return AddonPack(name, sha, bytes.size.toLong(), listOf("bin/tool", "version"))
    }

    @Test
    fun aPackIsDownloadedCheckedAndUnpacked() {
        // The "./" entry is a symlink named like the archive root, and the pack must still install
        // with it present.
        val pack = serve("tools", archive("./" to null, "bin/tool" to "#!/bin/sh\n", "version" to "7", "current" to null))
        assertTrue(pack.await(context))
        assertEquals(AddonPack.State.Ready, pack.state.value)
        val dir = pack.dir(context)
        assertEquals("7", File(dir, "version").readText())
        assertTrue(File(dir, "bin/tool").canExecute())
        assertEquals("bin/tool", java.nio.file.Files.readSymbolicLink(File(dir, "current").toPath()).toString())
        // Only the finished version is left: no archive, no partial folder.
        assertEquals(listOf(dir.name), dir.parentFile!!.list()!!.toList())
        // refresh on a pack that is already installed reports Ready.
        assertEquals(AddonPack.State.Ready, pack.refresh(context))
    }

    @Test
    fun aPackThatDoesNotMatchItsHashOrLeavesItsFolderFails() {
        val good = archive("bin/tool" to "x", "version" to "1")
        val pack = serve("tampered", good)
        // The server hands out other bytes under the pack's name.
        web.answer(
            "https://github.com/example-org/addon-packs/releases/download/pack-tampered-${sha256(good).take(16)}/tampered.tar.zst",
            MockResponse().setBody(Buffer().write(archive("bin/tool" to "y", "version" to "1"))),
        )
        assertFalse(pack.await(context))
        assertEquals(AddonPack.State.Failed, pack.refresh(context))
        assertFalse(pack.installed(context))

        // The ../../outside entry would land two levels above the pack folder. The install must
        // fail without writing that file and must leave no archive or partial folder behind.
        val escaping = serve("escaping", archive("bin/tool" to "x", "version" to "1", "../../outside" to "x"))
        assertFalse(escaping.await(context))
        assertFalse(File(context.filesDir, "outside").exists())
        assertFalse(File(context.filesDir, "addons/escaping").list()!!.any { it.endsWith(".partial") || it.endsWith(".zst") })

        // Without the required version file, the pack must fail and must not count as installed.
        val incomplete = serve("incomplete", archive("bin/tool" to "x"))
        assertFalse(incomplete.await(context))
        assertFalse(incomplete.installed(context))
    }
}
