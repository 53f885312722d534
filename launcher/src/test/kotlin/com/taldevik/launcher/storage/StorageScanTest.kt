/*
 * Builds a fake Linux root with a Steam library, a second library on external storage, Flatpak
 * apps and old session logs, then checks what StorageScan.scan reports and what StorageState
 * cleans. The @Before fixture lays down every file the assertions count: installed games, a
 * runtime tool, prefixes and shader caches with no manifest, and a libraryfolders.vdf naming the
 * second library. The cleaning test drives StorageState, whose work ends on a worker and is posted
 * back to the main looper. settle() pumps that looper until the cleaning flag drops.
 * SessionState.running is process-wide, so the fixture and cleanup both reset it.
 */
package com.taldevik.launcher.storage

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SecondaryLibrary
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * RealLstat replaces Os.lstat so the scan sees real inodes and link counts. Without it, the
 * hard-linked copy of Game A could not be told apart from the original.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealLstat::class])
class StorageScanTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use re-reads the Steam root that SessionPrefs gives for the arm64 guest.
     */
    private val steam get() = SessionPrefs.steamRoot(context, "arm64")
    /**
     * The vdf below names this library by the guest path /sdcard/SteamLibrary, and the test
     * expects the scan to report game 400 from it.
     */
    private val external get() = File(Environment.getExternalStorageDirectory(), "SteamLibrary")

    /**
     * Writes a file of exactly `bytes` bytes, creating its parents. The default 8192 fills two 4
     * KiB blocks under RealLstat, so every fixture file counts as nonzero.
     */
    private fun file(dir: File, name: String, bytes: Int = 8192) =
        File(dir, name).apply { parentFile?.mkdirs(); writeBytes(ByteArray(bytes) { 1 }) }

    /**
     * Writes a minimal appmanifest in Steam's KeyValues text form with appid, name, StateFlags,
     * installdir and a fixed LastPlayed. Only the manifests decide which compatdata folders count
     * as belonging to a game.
     */
    private fun manifest(library: File, appId: Int, name: String, dir: String, state: Int = 4) =
        File(library, "steamapps/appmanifest_$appId.acf").apply {
            parentFile?.mkdirs()
            writeText("\"AppState\"\n{\n\t\"appid\"\t\t\"$appId\"\n\t\"name\"\t\t\"$name\"\n" +
                "\t\"StateFlags\"\t\t\"$state\"\n\t\"installdir\"\t\t\"$dir\"\n\t\"LastPlayed\"\t\t\"1700000000\"\n}\n")
        }

    @Before
    fun fakeLinuxRootAndLibraries() {
        // The client's own library: one game with prefix and shaders, an old runtime, leftovers.
        manifest(steam, 100, "Game A", "GameA")
        // 64 KiB of game data. Together with the hard link below,
        // scanSortsGamesToolsLeftoversAndLogs requires Game A's size to fall between 64 KiB and
        // 128 KiB, so the linked copy must be counted once.
        val data = file(steam, "steamapps/common/GameA/game.bin", 64 * 1024)
        // A hard link to the same data, which takes no more room.
        java.nio.file.Files.createLink(File(data.parentFile, "same.bin").toPath(), data.toPath())
        // Gives game 100 a prefix and a shader cache, so both of its sizes are above zero.
        file(steam, "steamapps/compatdata/100/pfx/user.reg")
        file(steam, "steamapps/shadercache/100/cache.bin")
        // The soldier runtime is installed with a manifest, but the test expects it reported as an
        // UNUSED tool with the OLD_RUNTIME reason.
        manifest(steam, SteamStorage.SOLDIER, "Steam Linux Runtime 2.0 (soldier)", "SteamLinuxRuntime_soldier")
        file(steam, "steamapps/common/SteamLinuxRuntime_soldier/run")
        // 200 was played (a save in its prefix); 300 left only an empty prefix and shaders.
        file(steam, "steamapps/compatdata/200/pfx/drive_c/save.dat")
        file(steam, "steamapps/compatdata/300/steam_autocloud.vdf")
        file(steam, "steamapps/shadercache/300/cache.bin")
        // A second library on the external storage, named by libraryfolders.vdf with its guest path.
        File(steam, "steamapps/libraryfolders.vdf").writeText(
            "\"libraryfolders\"\n{\n\t\"0\"\n\t{\n\t\t\"path\"\t\t\"/root/.local/share/Steam\"\n\t\t\"label\"\t\t\"\"\n\t}\n" +
                "\t\"1\"\n\t{\n\t\t\"path\"\t\t\"/sdcard/SteamLibrary\"\n\t\t\"label\"\t\t\"Card\"\n" +
                "\t\t\"apps\"\n\t\t{\n\t\t\t\"400\"\t\t\"1\"\n\t\t}\n\t}\n}\n",
        )
        manifest(external, 400, "Game B", "GameB")
        file(external, "steamapps/common/GameB/game.bin")
        // The external game's prefix lives under the app's private data, under
        // filesDir/steam-libraries, not next to the game.
        file(SecondaryLibrary.privateRoot(context.filesDir, external), "steamapps/compatdata/400/pfx/user.reg")
        // Two desktop apps: one deployed with a desktop entry, one whose deployment is gone.
        val flatpak = File(LinuxRuntime.rootDir(context), "root/.local/share/flatpak/app")
        // This desktop entry's Name gives the display name "Editor Deluxe". org.example.Gone has
        // no export at all, and the test expects it named "Gone" from its id.
        File(flatpak, "org.example.Editor/current/active/export/share/applications/org.example.Editor.desktop").apply {
            parentFile?.mkdirs()
            writeText("[Desktop Entry]\nType=Application\nName=Editor Deluxe\n")
        }
        file(flatpak, "org.example.Gone/x86_64/stable/files/bin")
        // An earlier session's logs.
        file(File(context.filesDir, "sessions/old"), "log.txt")
        // Another test may leave a session marked running, which blocks cleaning.
        SessionState.running = false
    }

    @After
    fun cleanUp() {
        SessionState.running = false
        // Removes every root the fixture wrote, including steam-libraries where the external
        // game's prefix went.
        LinuxRuntime.rootDir(context).deleteRecursively()
        external.deleteRecursively()
        File(context.filesDir, "sessions").deleteRecursively()
        File(context.filesDir, "steam-libraries").deleteRecursively()
        // StorageState's fields are Compose state: let their changes reach the snapshot system
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scanSortsGamesToolsLeftoversAndLogs() {
        // scan returns its report directly on the calling thread.
        val report = StorageScan.scan(context)

        val a = report.games.single { it.appId == 100 }
        assertEquals("Game A", a.name)
        assertTrue(a.internal)
        assertTrue(a.game >= 64 * 1024 && a.game < 2 * 64 * 1024)
        assertTrue(a.prefix > 0 && a.shaders > 0)
        assertEquals(File(steam, "steamapps/compatdata/100").path, a.prefixDir?.path)
        // The external library's game keeps its prefix in the app's private data root.
        val b = report.games.single { it.appId == 400 }
        assertFalse(b.internal)
        assertEquals("Card", b.library)
        assertTrue(b.prefixDir!!.path.startsWith(File(context.filesDir, "steam-libraries").path))

        val soldier = report.tools.single { it.key == "app:${SteamStorage.SOLDIER}" }
        assertEquals(ToolState.UNUSED, soldier.state)
        assertEquals(ToolReason.OLD_RUNTIME, soldier.reason)

        assertTrue(report.leftoversChecked)
        // Only the manifest-less 200 and 300 show up, in that order. Game 100 has a manifest, and
        // 400's prefix lives in the private root.
        assertEquals(listOf(200, 300), report.leftovers.map { it.appId })
        assertFalse(report.leftovers.single { it.appId == 200 }.safe)
        assertTrue(report.leftovers.single { it.appId == 300 }.safe)
        assertEquals(listOf("old"), report.logs.map { it.name })
        assertTrue(report.buckets.getValue(Bucket.GAMES) > 0)
        assertEquals(setOf("Editor Deluxe", "Gone"), report.flatpakApps.map { it.name }.toSet())
    }

    /** Runs the main looper until the worker of the running action has posted its end. */
    private fun settle() {
        // A 20-second bound, so a worker that never posts its end fails the assertion instead of
        // hanging the run.
        val until = System.currentTimeMillis() + 20_000
        while (StorageState.cleaning && System.currentTimeMillis() < until) {
            // Robolectric's main looper only runs posted work when idled. The sleep gives the
            // worker thread time to post.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertFalse(StorageState.cleaning)
    }

    @Test
    fun cleaningFreesOnlyTheSafeLeftoversAndNothingWhileASessionRuns() {
        // Starts at -1 rather than null, so a callback delivering null can be told apart from no
        // callback at all.
        var result: Long? = -1L
        SessionState.running = true
        // While a session runs, clean answers null at once, with no settling, and removeLeftover
        // below touches nothing.
        StorageState.clean(context, setOf(CleanItem.LEFTOVERS)) { result = it }
        assertNull(result)
        StorageState.removeLeftover(context, StorageScan.scan(context).leftovers.single { it.appId == 200 })
        assertFalse(StorageState.cleaning)
        assertTrue(File(steam, "steamapps/compatdata/300").exists())
        assertTrue(File(steam, "steamapps/compatdata/200").exists())

        SessionState.running = false
        result = -1L
        StorageState.clean(context, setOf(CleanItem.LEFTOVERS)) { result = it }
        settle()
        // Once the session has ended, the callback gets a non-negative number.
        assertTrue(result != null && result!! >= 0)
        assertFalse(File(steam, "steamapps/compatdata/300").exists())
        assertFalse(File(steam, "steamapps/shadercache/300").exists())
        // The played game's prefix is not safe, so it stays until removed on its own.
        assertTrue(File(steam, "steamapps/compatdata/200/pfx/drive_c/save.dat").exists())
        assertTrue(File(steam, "steamapps/compatdata/100").exists())

        // After the clean, StorageState keeps a report that still lists 200. Removing it on its
        // own then deletes the save as well, and leaves 100's shader cache alone.
        StorageState.removeLeftover(context, StorageState.report!!.leftovers.single { it.appId == 200 })
        settle()
        assertFalse(File(steam, "steamapps/compatdata/200").exists())
        assertTrue(File(steam, "steamapps/shadercache/100/cache.bin").exists())
        assertEquals(emptyList<Int>(), StorageState.report!!.leftovers.map { it.appId })
    }
}
