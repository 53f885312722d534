/*
 * Checks that Library.steamGames builds its game list from Steam app manifests and cached art
 * under the arm64 Steam root. The manifest helper writes one appmanifest_<id>.acf key-value block.
 * The image helper drops a placeholder file under appcache/librarycache. Each test's files are
 * wiped afterwards.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so SessionPrefs is asked for the root on every use rather than once at
     * construction.
     */
    private val steam get() = SessionPrefs.steamRoot(context, "arm64")

    private fun manifest(appId: Int, name: String, dir: String, state: Int) =
        File(steam, "steamapps/appmanifest_$appId.acf").apply {
            parentFile?.mkdirs()
            // StateFlags carries the given state, and installdir names the folder under
            // steamapps/common that later becomes gameFiles.
            writeText("\"AppState\"\n{\n\t\"appid\"\t\"$appId\"\n\t\"name\"\t\"$name\"\n\t\"StateFlags\"\t\"$state\"\n\t\"installdir\"\t\"$dir\"\n}\n")
        }

    private fun image(path: String) = File(steam, "appcache/librarycache/$path").apply { parentFile?.mkdirs(); writeText("img") }

    @After
    fun cleanUp() {
        // Deletes the whole runtime root after every test, so each test starts from an empty tree.
        LinuxRuntime.rootDir(context).deleteRecursively()
    }

    @Test
    fun steamGamesAreTheInstalledGamesWithTheirCachedArt() {
        manifest(730, "Counter-Strike 2", "Counter-Strike Global Offensive", 4)
        File(steam, "steamapps/common/Counter-Strike Global Offensive").mkdirs()
        File(steam, "steamapps/compatdata/730").mkdirs()
        manifest(570, "Dota 2", "dota 2 beta", 2) // still downloading
        manifest(1493710, "Proton Experimental", "Proton - Experimental", 4) // a tool
        val cover = image("730_library_600x900.jpg") // the old flat layout
        val hero = image("730/9f3c/library_hero.jpg") // the per-app layout with a hash folder
        val logo = image("730/logo.png")

        // Of the three manifests only 730 comes back: the one in state 2 and the tool are both
        // left out.
        val games = Library.steamGames(context, "arm64")
        assertEquals(listOf(730), games.map { it.appId })
        val cs = games.single()
        assertEquals(Library.INTERNAL, cs.library)
        assertEquals(730L, cs.gameId)
        // Each slot is found in its own layout: the cover as a flat <id>_library_600x900 file, the
        // hero one hash folder deep, and the logo directly in the app folder. No icon file was
        // written, so icon stays null.
        assertEquals(cover, cs.art)
        assertEquals(hero, cs.hero)
        assertEquals(logo, cs.logo)
        assertNull(cs.icon)
        assertEquals(File(steam, "steamapps/common/Counter-Strike Global Offensive"), cs.gameFiles)
        assertEquals(File(steam, "steamapps/compatdata/730"), cs.protonPrefix)
        assertEquals("730", cs.profileKey)
        assertTrue(Library.fromSteamClient(cs))
        // A game whose source is "added" is not counted as coming from the Steam client. In the
        // next check, 4294967291 is 4294967296 − 5, which is −5 read as an unsigned 32-bit value.
        assertFalse(Library.fromSteamClient(Library.SteamGame(-5, "Tool", null, "added", source = "added")))
        // A negative (shortcut) id is keyed by its unsigned value.
        assertEquals("4294967291", Library.SteamGame(-5, "Tool", null, "added").profileKey)
    }
}
