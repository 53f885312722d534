/*
 * Checks QuestExperimental.initialize, which recognises the device from the manufacturer, model
 * and device strings that ShadowBuild sets. For a recognised device it writes driver and HDR
 * defaults into SessionPrefs once, and writes a quest-startup.txt report. applyAutoDrivers puts in
 * the device's driver only in auto mode, and returns whether it did. Each test resets the build,
 * clears the prefs and deletes the report.
 */
package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuestExperimentalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val report = File(context.filesDir, "quest-startup.txt")

    @After
    fun reset() {
        ShadowBuild.reset()
        SessionPrefs.sessionPrefs(context).edit().clear().commit()
        report.delete()
    }

    private fun device(model: String, device: String) {
        ShadowBuild.setManufacturer("Oculus")
        ShadowBuild.setModel(model)
        ShadowBuild.setDevice(device)
    }

    @Test
    fun questDefaultsApplyOnceAndAreReported() {
        // The defaults are manual driver mode, DRIVER for Android, no Linux driver, and HDR on for
        // the key steam.
        device("Quest 3", "eureka")
        QuestExperimental.initialize(context)
        assertEquals("manual", SessionPrefs.gpuDriverMode(context))
        assertEquals(QuestExperimental.DRIVER, SessionPrefs.androidDriver(context))
        assertEquals("", SessionPrefs.linuxDriver(context))
        assertTrue(SessionPrefs.hdr(context, "steam"))
        // The report holds key=value lines, with driverMode directly followed by androidDriver.
        assertTrue(report.readText(), report.readText().contains("driverMode=manual\nandroidDriver=${QuestExperimental.DRIVER}\n"))

        // A driver picked afterwards survives the next start.
        SessionPrefs.setAndroidDriver(context, "mine")
        // The defaults apply once, so this second initialize leaves the user's pick alone.
        QuestExperimental.initialize(context)
        assertEquals("mine", SessionPrefs.androidDriver(context))
        // Manual mode keeps automatic driver choices out.
        assertFalse(QuestExperimental.applyAutoDrivers(context))
        assertEquals("mine", SessionPrefs.androidDriver(context))
    }

    @Test
    fun quest2GetsItsOwnDriverAndOtherDevicesNothing() {
        device("Quest", "hollywood")
        QuestExperimental.initialize(context)
        // This model and device pair gets DRIVER_A6XX rather than DRIVER.
        assertEquals(QuestExperimental.DRIVER_A6XX, SessionPrefs.androidDriver(context))

        // The prefs and the report are cleared so the next device starts fresh.
        SessionPrefs.sessionPrefs(context).edit().clear().commit()
        report.delete()
        device("Pixel 8", "shiba")
        QuestExperimental.initialize(context)
        // An unrecognised device keeps auto mode, gets no driver from applyAutoDrivers and writes
        // no report.
        assertEquals("auto", SessionPrefs.gpuDriverMode(context))
        assertFalse(QuestExperimental.applyAutoDrivers(context))
        assertFalse(report.exists())
    }

    @Test
    fun autoModeTakesTheQuestDriver() {
        device("Quest 3S", "panther")
        // Without initialize the mode is auto, so applyAutoDrivers sets DRIVER, clears the stale
        // Linux driver and returns true.
        SessionPrefs.setLinuxDriver(context, "old")
        assertTrue(QuestExperimental.applyAutoDrivers(context))
        assertEquals(QuestExperimental.DRIVER, SessionPrefs.androidDriver(context))
        assertEquals("", SessionPrefs.linuxDriver(context))
    }
}
