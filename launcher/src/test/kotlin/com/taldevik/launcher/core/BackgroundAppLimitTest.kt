/*
 * Tests BackgroundAppLimit, which sets the activity_manager max_cached_processes device_config
 * value through the paired wireless ADB shell and later puts it back. Adbd is a fake daemon, and
 * the tests read and write its deviceConfig map directly. @Before pairs with it so the shell
 * answers. applyAsync and restoreAsync finish on a worker thread, so results are polled with
 * settle.
 */
package com.taldevik.launcher.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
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
class BackgroundAppLimitTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val key = "activity_manager/max_cached_processes"

    @Before
    fun pairedDevice() {
        Adbd.reset()
        Adbd.setWirelessDebugging(true)
        // The code opened here must match the one passed to pair below.
        Adbd.openPairing("424242")
        val pairing = Adbd.pairingEndpoint(context)!!
        runBlocking { WirelessAdbFix.pair(context, pairing.host, pairing.port, "424242") }
    }

    @After
    fun reset() = Adbd.reset()

    /** Waits for the limit's worker thread to get through what was queued. */
    private fun settle(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s. On timeout it returns quietly, and the assertion that
        // follows reports the failure.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    @Test
    fun theLimitIsSetForTheSessionAndPutBackAfter() {
        Adbd.deviceConfig[key] = "32"
        BackgroundAppLimit.applyAsync(context, 4)
        settle { Adbd.deviceConfig[key] == "4" }
        assertEquals("4", Adbd.deviceConfig[key])
        assertTrue(BackgroundAppLimit.applied(context))
        // A second limit in the same session keeps the value from before the first.
        BackgroundAppLimit.applyAsync(context, 1)
        BackgroundAppLimit.restoreAsync(context)
        settle { !BackgroundAppLimit.applied(context) }
        assertEquals("32", Adbd.deviceConfig[key])

        // A key that was unset before is deleted again rather than pinned.
        Adbd.deviceConfig.remove(key)
        BackgroundAppLimit.applyAsync(context, 0)
        settle { Adbd.deviceConfig[key] == "0" }
        BackgroundAppLimit.restoreAsync(context)
        settle { !BackgroundAppLimit.applied(context) }
        assertNull(Adbd.deviceConfig[key])
    }

    @Test
    fun anUnreachableShellChangesNothingAndARestoreIsRetried() {
        Adbd.deviceConfig[key] = "32"
        Adbd.setWirelessDebugging(false)
        BackgroundAppLimit.applyAsync(context, 4)
        // A refused apply changes nothing, so there is nothing to poll for; a fixed wait gives the
        // worker time to try.
        Thread.sleep(300)
        assertFalse(BackgroundAppLimit.applied(context))

        Adbd.setWirelessDebugging(true)
        BackgroundAppLimit.applyAsync(context, 4)
        settle { Adbd.deviceConfig[key] == "4" }
        Adbd.setWirelessDebugging(false)
        BackgroundAppLimit.restoreAsync(context)
        // Again a fixed wait, since a failed restore leaves no change to poll for.
        Thread.sleep(300)
        // The failed restore keeps the saved value for the next one.
        assertTrue(BackgroundAppLimit.applied(context))
        Adbd.setWirelessDebugging(true)
        BackgroundAppLimit.restoreAsync(context)
        settle { !BackgroundAppLimit.applied(context) }
        assertEquals("32", Adbd.deviceConfig[key])
    }
}
