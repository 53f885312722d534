/*
 * Drives driver choices through SessionPrefs, AutoDriverTrial, AutoPicks and TpUbwcHint inside a
 * Robolectric activity. The trial test installs a guest whose session program only sleeps and
 * marks a driver pair as on trial. It then opens and closes SessionActivity three times: the trial
 * counts each start, and at the third it restores the earlier drivers, records the release as bad
 * and deletes the trial's files. The pick test checks the built-in rules per GPU and the parsing
 * of a rule document. The hint test compares the mode captured at start with the stored one, and
 * checks the feature string chosen per GPU and blob version.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Driver pick rules, the trial of an auto-installed driver with its rollback, and the UBWC hint. */
@RunWith(RobolectricTestRunner::class)
class GpuDriversTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity

    /**
     * Runs one whole session: setup creates, starts and resumes SessionActivity, then it is
     * paused, stopped and destroyed. The installed program only sleeps, so a session here never
     * reports it is ready.
     */
    private fun session() {
        val session = Robolectric.buildActivity(SessionActivity::class.java, Intent(activity, SessionActivity::class.java)).setup()
        session.pause().stop().destroy()
        // waitUntil polls for up to 10 000 ms. Idling the main looper inside the condition lets
        // posted teardown work run between checks, so the next call starts only once SessionState
        // says nothing is running.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !SessionState.running }
    }

    @Test
    fun aTrialDriverThatNeverGetsASessionReadyIsRolledBackAtTheNextStart() {
        FakeGuest.install(activity, mapOf(SessionActivity.SESSION_PROGRAM to "exec sleep 30"))
        // The trial's Android and Linux driver folders are created so that the rollback can be
        // seen deleting them.
        val trialDriver = File(activity.filesDir, "drivers/dd-turnip-2").apply { mkdirs() }
        val trialLinux = File(LinuxRuntime.rootDir(activity), "opt/drivers/dd-turnip-2-linux").apply { mkdirs() }
        SessionPrefs.setAndroidDriver(activity, "dd-turnip-2")
        SessionPrefs.setLinuxDriver(activity, "dd-turnip-2-linux")
        // dd-turnip-1 is the driver to fall back to. Unlike the trial pair, it stays in the
        // auto-installed set after the rollback.
        SessionPrefs.setGpuAutoInstalled(activity, setOf("dd-turnip-2", "dd-turnip-2-linux", "dd-turnip-1"))
        val release = AutoDriverTrial.release(DriverPairs.DriverPair("dd-turnip", "2"))
        // begin takes the release, a display name, the trial's Android and Linux drivers, then the
        // Android and Linux drivers to return to. The empty Linux one is what linuxDriver reads
        // after the rollback.
        AutoDriverTrial.begin(activity, release, "dd Turnip 2", "dd-turnip-2", "dd-turnip-2-linux", "dd-turnip-1", "")

        session()
        session()
        // Two starts without a ready session leave the trial running with starts = 2, and the
        // trial driver is still the one chosen.
        assertEquals(2, AutoDriverTrial.current(activity)!!.starts)
        assertEquals("dd-turnip-2", SessionPrefs.androidDriver(activity))

        // At the third start the prefs return to the fallback pair, the trial is cleared and the
        // release joins the bad set under the key family@version, here dd-turnip@2.
        session()
        assertEquals("dd-turnip-1" to "", SessionPrefs.androidDriver(activity) to SessionPrefs.linuxDriver(activity))
        assertNull(AutoDriverTrial.current(activity))
        assertEquals(setOf("dd-turnip@2"), AutoDriverTrial.bad(activity))
        assertFalse(trialDriver.exists() || trialLinux.exists())
        assertEquals(setOf("dd-turnip-1"), SessionPrefs.gpuAutoInstalled(activity))
        LinuxRuntime.rootDir(activity).deleteRecursively()
    }

    @Test
    fun pickRulesTakeTheFirstMatchAndRefuseBrokenFiles() {
        val a740 = GpuInfo("Adreno740v2", 740)
        val a840 = GpuInfo("Adreno840", 840)
        val a720 = GpuInfo("Adreno720", 720)
        // With the built-in rules and no blob version, the 840 gets two picks in order, the 720
        // gets the 710-720 test build and the 740 gets only banner. The same 35 is passed
        // throughout.
        assertEquals(listOf(AutoPicks.NEWEST_DD_TURNIP, "wn-b"), AutoPicks.preferences(a840, AutoPicks.BUILT_IN, 35, null))
        assertEquals(listOf("banner-710-720-test"), AutoPicks.preferences(a720, AutoPicks.BUILT_IN, 35, null))
        assertEquals(listOf("banner"), AutoPicks.preferences(a740, AutoPicks.BUILT_IN, 35, null))

        // The rule with family NOPE is dropped, leaving two. Rules are tried in order and the
        // first match wins.
        val rules = AutoPicks.parse("""{"schemaVersion":1,"rules":[
            {"families":["A7XX"],"blobMin":700,"blobMax":799,"prefer":["new-blob"]},
            {"families":["NOPE"],"prefer":["dropped"]},
            {"families":["A7XX"],"prefer":["any"]}]}""")!!
        assertEquals(2, rules.size)
        // 512.744.0 falls inside blobMin 700 and blobMax 799, so the first rule applies.
        // 512.676.76 falls outside that range, and a null version matches no bounded rule, so both
        // fall through to the unbounded rule.
        assertEquals(listOf("new-blob"), AutoPicks.preferences(a740, rules, 35, AutoPicks.blobVersion("512.744.0")))
        assertEquals(listOf("any"), AutoPicks.preferences(a740, rules, 35, AutoPicks.blobVersion("512.676.76")))
        assertEquals(listOf("any"), AutoPicks.preferences(a740, rules, 35, null))

        // parse returns null for null input, for a document without schemaVersion, for one whose
        // rules are all dropped, and for text that is not JSON.
        assertNull(AutoPicks.parse(null))
        assertNull(AutoPicks.parse("""{"rules":[{"families":["A7XX"],"prefer":["x"]}]}"""))
        assertNull(AutoPicks.parse("""{"schemaVersion":1,"rules":[{"families":["NOPE"],"prefer":["x"]}]}"""))
        assertNull(AutoPicks.parse("not json"))
    }

    @Test
    fun theUbwcHintIsResolvedAtStartAndAskesForARestartWhenItsModeChanges() {
        // activeMode is the mode captured at start, which is auto when nothing is stored. A
        // restart is asked for only once the stored mode differs from it, here off.
        assertEquals("auto", TpUbwcHint.activeMode)
        assertFalse(TpUbwcHint.restartRequired(activity))
        SessionPrefs.sessionPrefs(activity).edit().putString("tpUbwcMode", "off").commit()
        assertTrue(TpUbwcHint.restartRequired(activity))

        // A 730 gets no hint. On a 740 the blob version decides: 512.676.75 gives 0, while
        // 512.676.76 and later, including the two-part 512.700, give 1, and an unknown version
        // gives null. samsung = true gives 1 even at 512.600.0, and mode off forces 0 at a version
        // that would otherwise give 1.
        assertNull(TpUbwcHint.features(730, "512.800.0"))
        assertEquals("enable_tp_ubwc_flag_hint=0", TpUbwcHint.features(740, "512.676.75"))
        assertEquals("enable_tp_ubwc_flag_hint=1", TpUbwcHint.features(740, "512.676.76"))
        assertEquals("enable_tp_ubwc_flag_hint=1", TpUbwcHint.features(740, "512.700"))
        assertNull(TpUbwcHint.features(740, null))
        assertEquals("enable_tp_ubwc_flag_hint=1", TpUbwcHint.features(740, "512.600.0", samsung = true))
        assertEquals("enable_tp_ubwc_flag_hint=0", TpUbwcHint.features(740, "512.744.0", mode = "off"))
    }
}
