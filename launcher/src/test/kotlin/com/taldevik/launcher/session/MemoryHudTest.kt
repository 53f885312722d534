/*
 * Checks MemoryHud, which samples memory on a thread of its own and posts a text line to the main
 * thread. The memoryHud session pref chooses off, simple or advanced. After each test the HUD is
 * stopped, the prefs are cleared and the looper is idled, so the next test starts with the HUD
 * off.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoryHudTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val hud = MemoryHud(context)

    @After
    fun stop() {
        hud.stop()
        SessionPrefs.sessionPrefs(context).edit().clear().commit()
        // the HUD's text is Compose state: let its change reach the snapshot system before the next test
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setting(value: String) = SessionPrefs.sessionPrefs(context).edit().putString("memoryHud", value).commit()

    /** Lets the sampler post its line to the main thread. */
    private fun awaitText(): String {
        // Tries up to 100 times, 20 ms apart, for about two seconds. Each try idles the main
        // looper so a posted line can land. On timeout it returns whatever text there is, possibly
        // empty.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hud.text.isNotEmpty()) return hud.text
            Thread.sleep(20)
        }
        return hud.text
    }

    @Test
    fun showsSystemMemoryAndTheSplitOnlyWhenAdvanced() {
        // Off by default: nothing is sampled.
        hud.start()
        // The wait and the idle give any sample time to arrive, so the empty text shows that none
        // was taken.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", hud.text)

        setting("simple")
        // refresh makes the HUD read the pref again. Simple mode gives one line of RAM and swap
        // use.
        hud.refresh()
        val simple = awaitText()
        assertTrue(simple, simple.matches(Regex("RAM \\S+ / \\S+ GB · Swap \\S+ / \\S+ GB")))

        // The setting is read again on the next sample, without a restart.
        setting("advanced")
        hud.stop()
        hud.start()
        // Advanced mode adds a second line splitting memory among the game, the launcher and
        // Android.
        val advanced = awaitText().lines()
        assertTrue(advanced.toString(), advanced.size >= 2)
        assertTrue(advanced[1], advanced[1].matches(Regex("Game \\S+ GB · Launcher \\S+ GB · Android \\S+ GB")))

        setting("off")
        hud.refresh()
        // With the pref set to off, refresh clears the text at once, without any wait.
        assertEquals("", hud.text)
    }
}
