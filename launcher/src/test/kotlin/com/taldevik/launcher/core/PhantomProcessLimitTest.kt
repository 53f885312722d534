/*
 * Tests PhantomProcessLimit.blocksSteam on the limit read from live global settings, stepping the
 * monitor flag through unset, "true" and "false" under Robolectric.
 */
package com.taldevik.launcher.core

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhantomProcessLimitTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Reads the setting again on each call, so every assertion sees the value just written.
     */
    private fun blocks() = PhantomProcessLimit.blocksSteam(PhantomProcessLimit.read(context))

    @Test
    fun theLimitHoldsUntilChildProcessRestrictionsAreTurnedOff() {
        // Android's default: the monitor flag is unset, so the limit is in force.
        assertTrue(blocks())
        Settings.Global.putString(context.contentResolver, PhantomProcessLimit.MONITOR_FLAG, "true")
        assertTrue(blocks())
        // "Disable child process restrictions" stores the flag as false.
        Settings.Global.putString(context.contentResolver, PhantomProcessLimit.MONITOR_FLAG, "false")
        assertFalse(blocks())
    }

    @Test
    fun androidElevenHasNoLimit() {
        // A Limit built with 30, the API level of Android 11, and null must not block.
        assertFalse(PhantomProcessLimit.blocksSteam(PhantomProcessLimit.Limit(30, null)))
    }
}
