package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The keys SessionPrefs writes against SettingsReset's list. SettingsReset waits on other parts
 * (ControllerPrefs, AgentAccess, GameEnvironment, LinuxRuntime), so its rule is looked up at run
 * time and the test is skipped while it is not in the build.
 */
@RunWith(RobolectricTestRunner::class)
class SessionPrefsResetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = SessionPrefs.sessionPrefs(context)

    private val isSessionSetting: ((String) -> Boolean)? = runCatching {
        val reset = Class.forName("com.taldevik.launcher.session.SettingsReset")
        val instance = reset.getField("INSTANCE").get(null)
        val rule = reset.declaredMethods.first { it.name.startsWith("isSessionSetting") }.apply { isAccessible = true }
        val check: (String) -> Boolean = { key -> rule.invoke(instance, key) as Boolean }
        check
    }.getOrNull()

    @After
    fun clear() {
        prefs.edit().clear().commit()
    }

    @Test
    fun aResetTakesTheSettingsAndLeavesTheRememberedValues() {
        val rule = isSessionSetting
        assumeTrue("SettingsReset is not in the build yet", rule != null)
        rule!!
        prefs.edit().clear().commit()
        SessionPrefs.setRailLabels(context, false)
        SessionPrefs.setFusionHudPosition(context, 10f, 20f)
        SessionPrefs.setAndroidDriver(context, "a")
        SessionPrefs.setLinuxDriver(context, "l")
        SessionPrefs.setGameDebugLogsEnabled(context, true)
        SessionPrefs.setBootMovie(context, "dd60")
        SessionPrefs.setBootMovieApplyNext(context, true)
        SessionPrefs.setBootMovieSteamSeen(context, "/movies/x.webm")
        SessionPrefs.setBootMovieVolume(context, 40)
        SessionPrefs.setBootMovieSeconds(context, 5)
        assertEquals(emptyList<String>(), prefs.all.keys.filterNot(rule))

        prefs.edit().clear().commit()
        SessionPrefs.setRomsDir(context, "/roms")
        SessionPrefs.setSlowUsbDismissed(context, setOf("1/x"))
        SessionPrefs.setLibraryCardLevel(context, 3)
        SessionPrefs.setLibraryShowTitle(context, false)
        SessionPrefs.setLibraryShowSize(context, false)
        SessionPrefs.setLibraryShowUninstalled(context, true)
        SessionPrefs.setGpuAutoInstalled(context, setOf("d"))
        SessionPrefs.setBootMovieCustomName(context, "mine.webm")
        SessionPrefs.addedGameAppId(context, "/games/a", 7L)
        SessionPrefs.setAddedGameArtSource(context, "/games/a", "cover", "steam")
        SessionPrefs.setBattleNetNoSteamSet(context)
        assertEquals(emptyList<String>(), prefs.all.keys.filter(rule))
    }
}
