/*
 * Feeds values and poses through each listener type the way a link would, then reads the result
 * from Glasses' shared state. Each listener is made with a link generation, and only the current
 * generation's reports count. Value reports are posted to the glasses thread, so each step ends
 * with settle before reading Glasses.state. Glasses lives for the whole process, so the state and
 * the pose sink are reset after use.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reports from each kind of link land in the one glasses state, and only from the current link. */
@RunWith(RobolectricTestRunner::class)
class GlassesLinkReportsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Waits until the glasses thread has run everything posted so far. */
    private fun settle() {
        // The five-second bound makes a stuck thread fail the test instead of hanging it.
        val done = CountDownLatch(1)
        Glasses.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Before
    fun start() {
        Glasses.init(context)
        // Waits for whatever init queued before any listener reports.
        settle()
    }

    // Glasses is process-wide: leave the state as a fresh process has it.
    @After
    fun reset() {
        Glasses.publish { GlassesState() }
    }

    @Test
    fun valuesFromEveryLinkKindMapOntoTheState() {
        // Listeners made with this generation count as the current link.
        val generation = Glasses.linkGeneration
        // The SDK reports brightness as 5, volume as 50 and the film as 14.
        GlassesSdkListener(generation).run { onValue(5, 3); onValue(50, 6); onValue(14, 1) }
        settle()
        // Code 14 with value 1 turns sunblock on.
        Glasses.state.value.let {
            assertEquals(3, it.brightness)
            assertEquals(6, it.volume)
            assertTrue(it.sunblock)
        }
        // XREAL reports brightness as 6 and its dimmer as 14.
        GlassesXrealListener(generation).run { onValue(6, 4); onValue(14, 0) }
        // Rokid reports brightness as 6.
        GlassesRokidListener(generation).onValue(6, 2)
        // A report from a link that has since been replaced changes nothing.
        GlassesV2Listener(generation - 1).onValue(50, 1)
        settle()
        // Later reports win. GlassesRokidListener's brightness 2 replaces GlassesXrealListener's
        // 4, and the dimmer 0 clears sunblock. Volume keeps 6 because the stale listener's report
        // was dropped.
        Glasses.state.value.let {
            assertEquals(2, it.brightness)
            assertEquals(6, it.volume)
            assertEquals(false, it.sunblock)
        }
        // Unavailable with networkMissing sets the matching string resource as controlError and
        // marks the glasses disconnected.
        GlassesXrealListener(generation).onUnavailable(networkMissing = true)
        settle()
        assertEquals(context.getString(R.string.glasses_xreal_network_missing), Glasses.state.value.controlError)
        assertEquals(false, Glasses.state.value.connected)
    }

    @Test
    fun posesReachTheSinkOnlyFromTheCurrentLink() {
        val seen = mutableListOf<FloatArray>()
        // Keeps only the quaternion parts; the fifth argument is ignored.
        val sink = Glasses.PoseSink { x, y, z, w, _ -> seen += floatArrayOf(x, y, z, w) }
        Glasses.setPoseSink(sink)
        try {
            val generation = Glasses.linkGeneration
            GlassesRokidListener(generation).onPose(ByteArray(64), floatArrayOf(0f, 0f, 0.6f, 0.8f), 1L)
            // The assertions follow with no settle, so the test expects a current-link pose to
            // reach the sink during onPose itself.
            GlassesRayNeoListener(generation + 1).onPose(ByteArray(33), floatArrayOf(1f, 0f, 0f, 0f), 2L)
            assertEquals(1, seen.size)
            assertArrayEquals(floatArrayOf(0f, 0f, 0.6f, 0.8f), seen.single(), 0f)
        } finally {
            // Clearing in finally keeps this sink out of later tests even when an assertion fails.
            Glasses.clearPoseSink(sink)
        }
    }
}
