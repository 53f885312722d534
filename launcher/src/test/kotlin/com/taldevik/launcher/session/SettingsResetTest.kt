/*
 * Checks SettingsReset.resetAll, which clears the session settings, the app-ui prefs and some
 * steam_touch keys. It keeps the roms folder, the library card level and the custom boot movie
 * name. Per-game environment entries and profile folders are cleared only when gameProfiles is
 * true. Both calls here return true.
 */
package com.taldevik.launcher.session

import org.robolectric.Shadows.shadowOf
import org.junit.After
import android.os.Looper
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.GameEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsResetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = SessionPrefs.sessionPrefs(context)

    /**
     * Idles the main looper after the test so that any work posted to it runs first.
     */
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aResetTakesTheSettingsAndKeepsWhatTheUserMadeOrChose() {
        // Several settings that the reset clears are mixed with the roms folder, card level and
        // custom movie name, which must stay.
        SessionPrefs.setRailLabels(context, false)
        SessionPrefs.setAndroidDriver(context, "a")
        SessionPrefs.setGameDebugLogsEnabled(context, true)
        SessionPrefs.setBootMovie(context, "dd60")
        SessionPrefs.setBootMovieVolume(context, 40)
        SessionPrefs.setRomsDir(context, "/roms")
        SessionPrefs.setLibraryCardLevel(context, 3)
        SessionPrefs.setBootMovieCustomName(context, "mine.webm")
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().putFloat("scale", 1.2f).commit()
        // gyro is removed from steam_touch by the reset; kept is left in place.
        context.getSharedPreferences("steam_touch", Context.MODE_PRIVATE).edit().putBoolean("gyro", true).putBoolean("kept", true).commit()
        GameEnvironmentStore.save(context, GameEnvironment.Config(games = mapOf("730" to GameEnvironment.Game(noSteam = true))))

        assertTrue(SettingsReset.resetAll(context, gameProfiles = false))
        // Keys starting with questDefaults or quest2Defaults are excluded before comparing.
        assertEquals(setOf("romsDir", "libraryCardLevel", "bootMovieCustomName"), prefs.all.keys.filter { !it.startsWith("questDefaults") && !it.startsWith("quest2Defaults") }.toSet())
        // railLabels was set to false and reads true after the reset, so true is its default.
        assertTrue(SessionPrefs.railLabels(context))
        assertTrue(context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(setOf("kept"), context.getSharedPreferences("steam_touch", Context.MODE_PRIVATE).all.keys)
        // The noSteam choice for game 730 survives a reset without gameProfiles.
        assertTrue(GameEnvironment.gameNoSteam(GameEnvironmentStore.read(context), "730"))

        val profile = File(context.filesDir, "game-profiles/730").apply { mkdirs() }
        // With gameProfiles, the 730 entry is cleared and its profile folder deleted.
        assertTrue(SettingsReset.resetAll(context, gameProfiles = true))
        assertFalse(GameEnvironment.gameNoSteam(GameEnvironmentStore.read(context), "730"))
        assertFalse(profile.exists())
    }
}
