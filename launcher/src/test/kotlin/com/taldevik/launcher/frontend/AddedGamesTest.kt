/*
 * Tests AddedGames, which turns folders under the bound game roots and folders registered in
 * AddedExes into game entries. Each entry has a chosen executable, guest paths and ids. @Before
 * binds a cache root to /mnt/games through the gameFolderBinds preference. It also registers a
 * Tools folder on external storage with a picked executable. @After removes the folders,
 * preferences, added-exes.json and the Linux runtime root, so no test sees another's data. The
 * remaining tests map paths both ways and read a binary shortcuts list from the most recent
 * account's config folder.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddedGamesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val root get() = File(context.cacheDir, "games-root")
    private val tools get() = File(Environment.getExternalStorageDirectory(), "Tools")

    /**
     * The files are zero-filled, so size is the only thing that sets them apart.
     */
    private fun exe(dir: File, name: String, bytes: Int = 1024) =
        File(dir, name).apply { parentFile?.mkdirs(); writeBytes(ByteArray(bytes)) }

    @Before
    fun folders() {
        SessionPrefs.sessionPrefs(context).edit()
            .putString("gameFolderBinds", JSONObject().put(root.path, "/mnt/games").toString()).commit()
        // The crash handler and the redistributable are larger than the game's executable, yet
        // neither may be chosen.
        exe(File(root, "Hollow Knight"), "UnityCrashHandler64.exe", 4096)
        exe(File(root, "Hollow Knight"), "hollow_knight.exe")
        exe(File(root, "Hollow Knight"), "redist/vcredist_x64.exe", 8192)
        // A folder holding no executable and a dot folder must not become games.
        File(root, "Notes").mkdirs()
        File(root, "Notes/readme.txt").writeText("no game here")
        exe(File(root, ".trash"), "old.exe")
        // A folder outside the roots, registered with the executable the user picked.
        exe(tools, "big.exe", 8192)
        exe(tools, "run.exe")
        AddedExes.put(context, AddedExes.Entry(tools.path, File(tools, "run.exe").path, picked = true))
    }

    @After
    fun cleanUp() {
        root.deleteRecursively()
        tools.deleteRecursively()
        SessionPrefs.sessionPrefs(context).edit().clear().commit()
        File(context.filesDir, "added-exes.json").delete()
        LinuxRuntime.rootDir(context).deleteRecursively()
    }

    @Test
    fun scanFindsTheGameFoldersAndTheirExecutables() {
        val games = AddedGames.scan(context)
        // Only the folder with an executable and the registered folder appear, in this order.
        assertEquals(listOf("Hollow Knight", "Tools"), games.map { it.name })

        val knight = games[0]
        assertEquals("hollow_knight.exe", knight.exe.name)
        assertEquals("/mnt/games/Hollow Knight/hollow_knight.exe", knight.guestExe)
        assertEquals("/mnt/games/Hollow Knight", knight.guestDir)
        // Helper executables are dropped from the candidates altogether, not just passed over.
        assertFalse(knight.candidates.any { it.name.startsWith("vcredist") || it.name.startsWith("UnityCrash") })
        // appId must have bit 31 set, and gameId holds it in the upper 32 bits ORed with
        // 0x2000000.
        assertTrue(knight.appId and 0x80000000L != 0L)
        assertEquals((knight.appId shl 32) or 0x2000000L, knight.gameId)

        val picked = games[1]
        assertEquals("run.exe", picked.exe.name)
        // Tools is outside the bound root, under external storage, which the guest path shows
        // under /sdcard.
        assertEquals("/sdcard/Tools/run.exe", picked.guestExe)

        // The id a folder got first is kept, even once another executable is picked for it.
        AddedExes.put(context, AddedExes.Entry(tools.path, File(tools, "big.exe").path, picked = true))
        val again = AddedGames.single(context, tools.path)!!
        assertEquals("big.exe", again.exe.name)
        assertEquals(picked.appId, again.appId)
    }

    @Test
    fun guestAndHostPathsMapBothWays() {
        assertEquals(File(root, "Hollow Knight"), AddedGames.hostPath(context, "/mnt/games/Hollow Knight"))
        // A guest path outside the bindings resolves inside the Linux runtime root.
        assertEquals(File(LinuxRuntime.rootDir(context), "root/Games"), AddedGames.hostPath(context, "/root/Games"))
        // A path that climbs out of its binding through .. maps to nothing, and so does a relative
        // one.
        assertNull(AddedGames.hostPath(context, "/mnt/games/../../etc"))
        assertNull(AddedGames.hostPath(context, "relative/path"))
        assertEquals("/", AddedGames.guestPath(context, LinuxRuntime.rootDir(context)))
        assertNull(AddedGames.guestPath(context, File("/elsewhere/game.exe")))
        // The path is normalised before it is matched.
        assertEquals("/mnt/games/a", AddedGames.guestPath(context, File(root, "x/../a")))
    }

    /** A binary shortcuts.vdf with one shortcut of [appId]. */
    private fun shortcuts(appId: Long): ByteArray {
        val out = ByteArrayOutputStream()
        fun str(s: String) { out.write(s.toByteArray()); out.write(0) }
        // A 0 tag opens a named nested map; the shortcuts map holds a single entry named "0".
        out.write(0); str("shortcuts")
        out.write(0); str("0")
        // Tag 2 is a 32-bit integer, written lowest byte first.
        out.write(2); str("appid")
        for (i in 0 until 4) out.write((appId ushr (8 * i)).toInt() and 0xff)
        // Tag 1 is a string field.
        out.write(1); str("AppName"); str("Hollow Knight")
        // Three 8s close the entry, the shortcuts map and the outer map.
        out.write(8); out.write(8); out.write(8)
        return out.toByteArray()
    }

    @Test
    fun inSteamReadsTheShortcutsOfTheMostRecentAccount() {
        val steam = SessionPrefs.activeSteamRoot(context)
        File(steam, "config").mkdirs()
        // Two accounts, and only the second is marked MostRecent "1".
        File(steam, "config/loginusers.vdf").writeText(
            "\"users\"\n{\n\t\"76561197960265729\"\n\t{\n\t\t\"AccountName\"\t\t\"a\"\n\t\t\"MostRecent\"\t\t\"0\"\n\t}\n" +
                "\t\"76561197960265730\"\n\t{\n\t\t\"AccountName\"\t\t\"b\"\n\t\t\"MostRecent\"\t\t\"1\"\n\t}\n}\n",
        )
        val game = AddedGames.scan(context).first()
        File(steam, "userdata/1/config").mkdirs()
        File(steam, "userdata/1/config/shortcuts.vdf").writeBytes(shortcuts(game.appId))
        File(steam, "userdata/2/config").mkdirs()
        // The most recent account resolves to userdata/2, while the shortcut so far sits only
        // under userdata/1.
        assertEquals(File(steam, "userdata/2/config"), AddedGames.accountConfig(steam))
        // A shortcut under the other account does not count.
        assertFalse(AddedGames.inSteam(context, game.appId))

        File(steam, "userdata/2/config/shortcuts.vdf").writeBytes(shortcuts(game.appId))
        assertTrue(AddedGames.inSteam(context, game.appId))
        // Flipping the lowest bit gives an id that no shortcut has.
        assertFalse(AddedGames.inSteam(context, game.appId xor 1))
    }
}
