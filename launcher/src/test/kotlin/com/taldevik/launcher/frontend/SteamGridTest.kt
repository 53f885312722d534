/*
 * Checks the two-way link between art chosen in the launcher and the files in a Steam account's
 * userdata/<id>/config/grid folder. SteamGameArt.choose copies a picked file into the grid under
 * the slot's name: <appid>p for the cover and <appid>_logo for the logo, with the logo position in
 * <appid>.json. SteamGrid.sync then takes over whatever changed in the grid. A new file becomes
 * the chosen art, a removed one clears it, and a rewritten json sets the position. The account
 * folder must exist first, and both the runtime root and the steam-art folder are wiped
 * afterwards.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteamGridTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Account 42 is the userdata folder created in steamAccount; the getter resolves the active
     * root on every use.
     */
    private val grid get() = File(SessionPrefs.activeSteamRoot(context), "userdata/42/config/grid")
    private val game = Library.SteamGame(440, "Team Fortress 2", null, Library.INTERNAL, 440L)

    private fun png(name: String, size: Int) = File(context.cacheDir, name).apply {
        // A PNG header followed by size zero bytes, so files of different sizes have different
        // contents.
        writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(size))
    }

    @Before
    fun steamAccount() {
        // Only config is made here; the grid folder under it is left to the code under test.
        File(SessionPrefs.activeSteamRoot(context), "userdata/42/config").mkdirs()
    }

    @After
    fun cleanUp() {
        LinuxRuntime.rootDir(context).deleteRecursively()
        File(context.filesDir, "steam-art").deleteRecursively()
    }

    @Test
    fun chosenArtGoesToTheGridAndArtChangedInSteamComesBack() {
        val ours = png("ours.png", 100)
        assertTrue(SteamGameArt.choose(context, game, AddedGameArt.Slot.COVER, AddedGameArt.Option("file", ours.path, ours.path)))
        val placed = File(grid, "440p.png")
        assertArrayEquals(ours.readBytes(), placed.readBytes())
        // chosenSource gives the option's kind and path as a pair, here ("file", path).
        assertEquals("file" to ours.path, SteamGameArt.chosenSource(context, 440, AddedGameArt.Slot.COVER))
        val shown = SteamGameArt.withOverrides(context, game)
        assertArrayEquals(ours.readBytes(), shown.art!!.readBytes())
        // Nothing changed in Steam: a sync leaves everything as it is.
        val target = SteamGrid.target(game, context)
        // The grid still holds exactly what choose placed, so sync reports false, meaning nothing
        // changed.
        assertFalse(SteamGrid.sync(context, listOf(target)))

        // Steam puts its own image in the slot: it becomes the game's art.
        placed.delete()
        // Steam's file keeps the slot name 440p with a jpg extension, and it still counts as the
        // cover slot.
        val steams = File(grid, "440p.jpg").apply { writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + ByteArray(300)) }
        assertTrue(SteamGrid.sync(context, listOf(target)))
        // The chosen file now holds Steam's bytes, and its source reads "steam".
        assertArrayEquals(steams.readBytes(), SteamGameArt.chosenFile(context, 440, AddedGameArt.Slot.COVER)!!.readBytes())
        assertEquals("steam", SteamGameArt.chosenSource(context, 440, AddedGameArt.Slot.COVER).first)

        // Removed in Steam: the art goes too, and the game shows Steam's own cover again.
        steams.delete()
        assertTrue(SteamGrid.sync(context, listOf(target)))
        assertNull(SteamGameArt.chosenFile(context, 440, AddedGameArt.Slot.COVER))
        // With no override left, withOverrides hands back the very same game object.
        assertSame(game, SteamGameArt.withOverrides(context, game))
    }

    @Test
    fun resetEmptiesTheSlotAndTheLogoPositionFollowsTheGridFile() {
        val ours = png("logo.png", 50)
        assertTrue(SteamGameArt.choose(context, game, AddedGameArt.Slot.LOGO, AddedGameArt.Option("file", ours.path, ours.path)))
        // A logo lands in 440_logo and keeps the source's png extension.
        assertTrue(File(grid, "440_logo.png").isFile)
        SteamGameArt.reset(context, game, AddedGameArt.Slot.LOGO)
        assertFalse(File(grid, "440_logo.png").exists())
        assertNull(SteamGameArt.chosenFile(context, 440, AddedGameArt.Slot.LOGO))

        // With no 440.json present, position falls back to LogoPosition.DEFAULT.
        assertEquals(LogoPosition.DEFAULT, SteamGameArt.position(context, game))
        val centred = LogoPosition.Value(LogoPosition.Pin.CENTER, 40, 30)
        // setPosition writes the block into 440.json, storing CENTER as CenterCenter.
        assertTrue(SteamGameArt.setPosition(context, game, centred))
        val json = JSONObject(File(grid, "440.json").readText())
        assertEquals("CenterCenter", json.getJSONObject("logoPosition").getString("pinnedPosition"))
        assertEquals(centred, SteamGameArt.position(context, game))

        // A position set in Steam is taken over by the next sync.
        File(grid, "440.json").writeText(LogoPosition.toJson(LogoPosition.Value(LogoPosition.Pin.UPPER_LEFT, 20, 20)).toString())
        SteamGrid.sync(context, listOf(SteamGrid.target(game, context)))
        assertEquals(LogoPosition.Pin.UPPER_LEFT, SteamGameArt.position(context, game).pin)

        // A null position deletes 440.json rather than writing an empty block, and position
        // reverts to DEFAULT.
        assertTrue(SteamGameArt.setPosition(context, game, null))
        assertFalse(File(grid, "440.json").exists())
        assertEquals(LogoPosition.DEFAULT, SteamGameArt.position(context, game))
    }
}
