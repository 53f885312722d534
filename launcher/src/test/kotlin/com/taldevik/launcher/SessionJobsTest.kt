/*
 * Starts sessions whose script, run by FakeGuest, writes what it was given into files under the
 * guest root. It checks the jobs the launcher runs beside the guest: the FEX build taken from a
 * served catalogue, the pad records in the guest's udev directory and the sysfs binds, and the
 * performance HUD reading the game's frame feed. session() installs the script and builds a
 * resumed SessionActivity. endSessions destroys every session, waits until none runs and deletes
 * the runtime and session roots.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.hud.FusionHudView
import com.taldevik.launcher.session.FexCatalog
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** What runs beside the guest while a session runs, with the session program run by the guest stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    @get:Rule
    val net = LocalHttps("catalog.example")

    private val activity get() = rule.activity
    private val sessions = mutableListOf<ActivityController<SessionActivity>>()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { idle(); what() }
    private fun guestFile(name: String) = File(LinuxRuntime.rootDir(activity), name)

    /** The session program: it runs [script], then until stopped. */
    private fun session(script: String = ""): ActivityController<SessionActivity> {
        FakeGuest.install(activity, mapOf(SessionActivity.SESSION_PROGRAM to "$script\nexec sleep 30"))
        return Robolectric.buildActivity(SessionActivity::class.java, Intent(activity, SessionActivity::class.java))
            .also { sessions += it }.setup()
    }

    @After
    fun endSessions() {
        sessions.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        rule.waitUntil(10_000) { idle(); !SessionState.running }
        LinuxRuntime.rootDir(activity).deleteRecursively()
        LinuxRuntime.sessionRoot(activity).deleteRecursively()
    }

    @Test
    fun theGuestGetsTheFexBuildOfTheCatalogue() {
        // A 64-character hex digest. The catalogue gives it in upper case, and the guest is
        // expected to get it in lower case.
        val sha = "ab".repeat(32)
        net.answer(FexCatalog.CATALOG_URL, """{"release":"fex-2508-r1","url":"https://releases.example/download/fex-2508-r1/fex.tzst","sha256":"${sha.uppercase()}"}""")
        DownloadSource.setProxy(activity, net.proxy)
        // Sets FexCatalog's private refreshedAt to 0, so a value left by an earlier test does not
        // carry over.
        FexCatalog::class.java.getDeclaredField("refreshedAt").apply { isAccessible = true }.setLong(FexCatalog, 0L)
        // The script writes the FEX tag, digest and URL list it received in its environment to a
        // file.
        session("echo \"${'$'}BL_FEX_TAG ${'$'}BL_FEX_SHA256 ${'$'}BL_FEX_URLS\" > \"${'$'}GUEST_ROOT/fex\"")
        waitFor { guestFile("fex").let { it.isFile && it.readText().trim() == "fex-2508-r1 $sha https://releases.example/download/fex-2508-r1/fex.tzst" } }
    }

    @Test
    fun theSessionListsItsPadsToTheGuestsUdevAndDropsOldRecords() {
        val udev = guestFile("run/udev/data").apply { mkdirs() }
        // A stale record for input3 and another file, input70; after the session starts, only
        // input70 remains.
        File(udev, "+input:input3").writeText("old")
        File(udev, "+input:input70").writeText("not a pad")
        session("echo started > \"${'$'}GUEST_ROOT/started\"")
        waitFor { guestFile("started").isFile }
        assertEquals(listOf("+input:input70"), udev.list()!!.toList())
        // The session's sysfs copy is bound over the guest's input device and input class
        // directories.
        val sysfs = File(LinuxRuntime.sessionRoot(activity), "sysfs")
        assertTrue(LinuxRuntime.lastBinds(activity).containsAll(listOf("$sysfs/devices:/sys/devices/virtual/input", "$sysfs/class:/sys/class/input")))
    }

    @Test
    fun theHudShowsTheGamesReadings() {
        // Setup → Launcher → Performance: the HUD's switch.
        rule.onNodeWithTag("rail-setup").performClick()
        // Turns the HUD on from Setup, Launcher, Performance, then backs out of the page.
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        rule.onNodeWithText(activity.getString(R.string.page_performance)).performScrollTo().performClick()
        rule.onNodeWithTag("fusion-hud").performScrollTo().performClick()
        Espresso.pressBack()
        // Frames come as the clock moves: the HUD asks for every next one.
        ShadowChoreographer.setPaused(true)
        // gamescope's frame feed: 30 more frames each half second.
        val hud = session("""
            mkdir -p "${'$'}GUEST_ROOT/run/taldevik-hud"; n=0
            while true; do n=${'$'}((n + 30)); printf 'pid=1\nengine=Unity\nwidth=1280\nheight=720\nrefresh_mhz=60000\nframes=%s\n' ${'$'}n > "${'$'}GUEST_ROOT/run/taldevik-hud/frames"; sleep 0.5; done
        """.trimIndent()).get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ViewGroup).children.filterIsInstance<FusionHudView>().single() }
        // The HUD view is a child of the session screen's content group and is visible from the
        // start.
        assertEquals(View.VISIBLE, hud.visibility)
        // Each poll moves the looper clock 200 ms, letting the HUD sample the feed until it
        // reports a non-zero rate.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); hud.text.startsWith("FPS ") && !hud.text.startsWith("FPS 0") }
        // 30 frames per half second gives 60 FPS. The engine reads Unity, the size 1280x720, and
        // refresh_mhz 60000 divided by 1000 gives the @ 60.
        assertTrue(hud.text.toString(), "Unity" in hud.text && "1280x720 @ 60" in hud.text && "RAM " in hud.text)
        // Removes the HUD setting the switch wrote, so later tests find it unset.
        SessionPrefs.sessionPrefs(activity).edit().remove("hud").commit()
    }
}
