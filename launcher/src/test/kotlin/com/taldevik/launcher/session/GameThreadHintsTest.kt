/*
 * Checks GameThreadHints. start reports off until the pref is set, and then reports that this
 * device is not the one the hints are for. holdsPace accepts a frame rate that matches the refresh
 * rate or a whole divisor of it. pick chooses which threads get the hint from their share of a
 * core.
 */
package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameThreadHintsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun hintsStartOnlyWhenAskedForAndOnTheHandheldTheyAreTunedFor() {
        assertEquals("game thread hints: off", GameThreadHints.start(context))
        SessionPrefs.setGameThreadHints(context, true)
        // Turning the pref on still starts nothing here: the reply names the only device the hints
        // run on.
        assertEquals("game thread hints: Odin 3 only", GameThreadHints.start(context))
    }

    @Test
    fun paceIsTheRefreshRateOrAWholeDivisorAndBoostedThreadsStayLonger() {
        // Rates are matched loosely, so 29 counts as a quarter of 120, while 45 divides 120 by no
        // whole number. A zero refresh rate is refused, and so is 8 fps at 8 Hz.
        assertTrue(GameThreadHints.holdsPace(60.0, 120.0))
        assertTrue(GameThreadHints.holdsPace(29.0, 120.0))
        assertFalse(GameThreadHints.holdsPace(45.0, 120.0))
        assertFalse(GameThreadHints.holdsPace(60.0, 0.0))
        assertFalse(GameThreadHints.holdsPace(8.0, 8.0))

        // a new thread needs 60% of a core, a boosted one keeps its hint down to 15%; two at most
        assertEquals(setOf(2), GameThreadHints.pick(emptySet(), mapOf(1 to 0.3, 2 to 0.9)))
        // Boosted thread 1 keeps its hint at 0.3, and thread 2 joins at 0.9. That fills both
        // slots, leaving 3 out at 0.8. At 0.1 thread 1 loses its hint, so 2 and 3 are picked.
        assertEquals(setOf(1, 2), GameThreadHints.pick(setOf(1), mapOf(1 to 0.3, 2 to 0.9, 3 to 0.8)))
        assertEquals(setOf(3, 2), GameThreadHints.pick(setOf(1), mapOf(1 to 0.1, 2 to 0.7, 3 to 0.8)))
    }
}
