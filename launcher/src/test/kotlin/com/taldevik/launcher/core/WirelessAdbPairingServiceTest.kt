/*
 * Drives WirelessAdbPairingService through its stages against the fake Adbd. The service starts
 * Waiting and, once the pairing dialog opens, asks for the code through a notification with a
 * reply field. It ends in Done or Failed, and cancel returns it to Idle. answer plays the user's
 * reply by sending the action's intent back through startCommand. awaitStage polls the stage held
 * on the class because the service works off the test thread.
 */
package com.taldevik.launcher.core

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.core.WirelessAdbPairingService.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WirelessAdbPairingServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<WirelessAdbPairingService>

    @Before
    fun start() {
        Adbd.reset()
        Adbd.setWirelessDebugging(true)
        // The service is created and started once; each later reply reuses this controller with a
        // higher start id.
        service = Robolectric.buildService(WirelessAdbPairingService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        // The stage lives on the class, not the instance, so the run is cancelled before the
        // service is destroyed.
        WirelessAdbPairingService.cancel(context)
        service.destroy()
        Adbd.reset()
    }

    private fun awaitStage(wanted: (Stage) -> Boolean): Stage {
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s and returns the stage held then, so a timeout shows up
        // as a mismatch in the caller's assertion.
        while (!wanted(WirelessAdbPairingService.stage.value) && System.currentTimeMillis() < until) Thread.sleep(20)
        return WirelessAdbPairingService.stage.value
    }

    /** Types [code] into the notification's answer field, as the user does. */
    private fun answer(code: String) {
        // single fails the test unless there is exactly one notification, one action and one
        // remote input.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val action = notification.actions.single()
        val input = action.remoteInputs.single()
        // The pending intent's saved intent is copied, so adding the reply does not touch the
        // original.
        val reply = Intent(shadowOf(action.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(arrayOf(input), reply, Bundle().apply { putCharSequence(input.resultKey, code) })
        service.withIntent(reply).startCommand(0, 2)
    }

    @Test
    fun theCodeIsAskedForOnceTheDialogOpensAndARefusedCodeIsAskedAgain() {
        assertEquals(Stage.Waiting, WirelessAdbPairingService.stage.value)
        Adbd.openPairing("135790")
        // The code is asked for only once the dialog opens; a null error marks the first prompt.
        assertEquals(Stage.CodeNeeded(null), awaitStage { it is Stage.CodeNeeded })

        answer("111111")
        assertEquals(
            Stage.CodeNeeded(context.getString(R.string.adbpair_wrong_code)),
            awaitStage { it is Stage.CodeNeeded && it.error != null },
        )
        // Spaces around the code must not stop pairing.
        answer(" 135790 ")
        assertEquals(Stage.Done, awaitStage { it == Stage.Done })
        // Paired: the device's shell now answers the app.
        assertEquals("null\n", WirelessAdbFix.shell(context, "device_config get activity_manager max_cached_processes"))
    }

    @Test
    fun aClosedDialogFailsTheRunAndCancelEndsIt() {
        Adbd.openPairing("135790")
        awaitStage { it is Stage.CodeNeeded }
        Adbd.closePairing()
        answer("135790")
        // When the dialog is closed before the reply, the run fails instead of asking again.
        assertTrue(awaitStage { it is Stage.Failed } is Stage.Failed)

        // A new run starts over, and cancelling it leaves the guide nothing to show.
        service.withIntent(Intent(context, WirelessAdbPairingService::class.java)).startCommand(0, 3)
        assertEquals(Stage.Waiting, WirelessAdbPairingService.stage.value)
        WirelessAdbPairingService.cancel(context)
        assertEquals(Stage.Idle, WirelessAdbPairingService.stage.value)
    }
}
