/*
 * Covers the session screen end to end: Play in the front end starts SessionActivity, whose
 * session program is a shell script that FakeGuest installs in place of the guest's. The script
 * records its arguments in session-args under the guest root and writes to the session log, so
 * tests read those files to see how it was started. It keeps running until the session stops it.
 * Sessions opened by hand are built with Robolectric controllers and kept in sessions, so
 * endSessions can destroy them and wait until SessionState reports nothing running before the
 * store and runtime directories are deleted.
 */
package com.taldevik.launcher

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.taldevik.launcher.gpu.SteamVrRestartActivity
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.ui.LaunchOrigin
import com.taldevik.launcher.wayland.CompositorHost
import java.io.File
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** The session screen, started from the launcher's Play, with the session program run by the guest stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * Every session controller a test opens, torn down in endSessions.
     */
    private val sessions = mutableListOf<ActivityController<SessionActivity>>()
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to ten seconds, draining the main looper before each check so posted work can
     * run.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { idle(); what() }
    private fun guestFile(name: String) = File(LinuxRuntime.rootDir(activity), name)

    private val EPIC = "/usr/local/bin/taldevik-epic"

    /** The session program: it notes how it was started, prints [output] and then runs until stopped. */
    private fun sessionProgram(output: String = "", exit: Boolean = false) = FakeGuest.install(activity, mapOf(
        SessionActivity.SESSION_PROGRAM to """
            echo "== taldevik-session ${'$'}TALDEVIK_SESSION"
            echo "${'$'}@" > "${'$'}GUEST_ROOT/session-args"
            $output
            ${if (exit) "exit 1" else "exec sleep 30"}
        """.trimIndent(),
    ))

    /** Plays the installed store game from the stores section. */
    private fun tapPlay() {
        // A store game on disk: its Epic folder holds the exe and a sidecar describing it, and
        // recreating the activity makes the stores section read it.
        val folder = File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.EPIC), "Old Game")
        File(folder, "bin/game.exe").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))
        StoreGameSidecar(Store.EPIC, "old", "Old Game", exe = "bin/game.exe", installedAt = 1).write(folder)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-epic").performClick()
        rule.onNodeWithTag("stores-games").performClick()
        // The game list fills in asynchronously, so the test waits until the title appears before
        // selecting it.
        waitFor { rule.onAllNodesWithText("Old Game").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("store-game-epic:old").performClick()
        rule.onNodeWithText(text(R.string.stores_play)).performClick()
        // Where storage runs low, the launch asks first.
        if (activity.lowSpace != null) rule.onNodeWithText(text(R.string.low_space_play)).performClick()
    }

    /**
     * Plays the game and returns the intent the front end started, once it has started one.
     */
    private fun playFromTheStores(): Intent {
        tapPlay()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** The system hands [view] its surface. */
    private fun handSurface(view: SurfaceView): Surface {
        view.context.applicationInfo.nativeLibraryDir = File(activity.filesDir, "lib").path
        val surface = Surface(SurfaceTexture(1))
        // A holder that answers as the view's own holder but hands back the test's surface.
        val holder = object : SurfaceHolder by view.holder { override fun getSurface() = surface }
        // Every registered callback gets surfaceChanged with format 0 and a 320 by 470 size, as
        // the system would call it.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(holder, 0, 320, 470) }
        return surface
    }

    /**
     * setup() runs the activity through create, start and resume; the controller is kept so
     * endSessions can destroy it.
     */
    private fun open(intent: Intent): SessionActivity =
        Robolectric.buildActivity(SessionActivity::class.java, intent).also { sessions += it }.setup().get()

    @After
    fun endSessions() {
        // Destroys only the sessions still alive, then waits until the session has stopped, so no
        // running session leaks into the next test.
        sessions.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        rule.waitUntil(10_000) { idle(); !SessionState.running }
        // Clears any low-space dismissal, so the next test meets the prompt in the same state.
        StorageState.lowSpaceDismissed = false
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        LinuxRuntime.rootDir(activity).deleteRecursively()
    }

    @Test
    fun playStartsSteamInTheGuestOnTheCompositorAndStopReturnsToTheFrontEnd() {
        sessionProgram()
        val started = playFromTheStores()
        assertEquals(SessionActivity::class.java.name, started.component!!.className)
        val session = open(started)
        // The script wrote its arguments, and for a Steam session they are just steam.
        waitFor { guestFile("session-args").let { it.isFile && it.readText().trim() == "steam" } }
        assertTrue(SessionState.running && SessionState.mode == "steam")
        // The log starts with the script's first echo, which carries the session id taken from
        // TALDEVIK_SESSION.
        assertTrue(File(SessionPaths.current(), SessionActivity.LOG).readText().startsWith("== taldevik-session ${SessionState.sessionId}"))
        // The system hands the screen its surface: the compositor draws there.
        val surface = (session.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView
        val given = handSurface(surface)
        // The compositor is running and holds exactly the surface handed over, compared by
        // identity.
        assertTrue(CompositorHost.isStarted() && CompositorHost.surface === given)

        rule.onNodeWithText(text(R.string.drawer_stop)).performClick()
        waitFor { !SessionState.running }
        assertTrue(session.isFinishing)
        // Bringing the front end back to the front clears the launch flood, so its progress reads
        // 0.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { LaunchOrigin.flooding == null }
        assertEquals(0f, activity.floodProgress)
    }

    @Test
    fun playWhileAnotherSessionRunsStopsItOnceConfirmedThenStartsSteam() {
        sessionProgram()
        // A running session in run mode with the Epic program and one argument.
        open(Intent(activity, SessionActivity::class.java).putExtra(SessionActivity.EXTRA_MODE, "run")
            .putExtra(SessionActivity.EXTRA_PROGRAM, EPIC).putStringArrayListExtra(SessionActivity.EXTRA_ARGS, arrayListOf("run")))
        // Mode, program and arguments reach the script in that order: run, the Epic path, run.
        waitFor { guestFile("session-args").let { it.isFile && it.readText().trim() == "run $EPIC run" } }
        tapPlay()
        // Play now asks first, in a dialog naming the running program, and nothing has been
        // started yet.
        rule.onNode(hasText(EPIC) and hasAnyAncestor(isDialog())).assertExists()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // Confirming with Stop ends the running session and finishes its screen, and only then
        // starts the Steam session.
        rule.onNode(hasText(text(R.string.drawer_stop)) and hasAnyAncestor(isDialog())).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertFalse(SessionState.running)
        assertTrue(sessions.single().get().isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SessionActivity::class.java.name to "steam", next.component!!.className to next.getStringExtra(SessionActivity.EXTRA_MODE))
    }

    @Test
    fun aSessionThatFailsSaysWhyFromItsLog() {
        // The script logs the Steam client exiting with rc=132 and exits with 1; the failure toast
        // shows the illegal-instruction message.
        sessionProgram("echo '== STEP 4/9 starting the Steam client'\necho '== steam exited rc=132'", exit = true)
        open(Intent(activity, SessionActivity::class.java))
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.session_steam_illegal_instruction) }

        // Here the log ends with the setup-failure marker, and the toast quotes the curl error
        // line before it.
        sessionProgram("echo 'checking the Steam client'\necho 'curl: (6) Could not resolve host'\necho '${com.taldevik.launcher.session.SteamClientSetupFailure.MARKER}'", exit = true)
        open(Intent(activity, SessionActivity::class.java))
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.session_steam_download_failed, "curl: (6) Could not resolve host") }
    }

    @Test
    fun onAQuestPlayGoesIntoXrAndALostHeadsetRestartsTheSessionOnceItStopped() {
        // On a Quest model, a session that is given its surface starts the XR activity.
        ShadowBuild.setModel("Quest 3")
        sessionProgram()
        val session = open(playFromTheStores())
        val surface = (session.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView
        handSurface(surface)
        assertEquals(QuestXrActivity::class.java.name, shadowOf(session).nextStartedActivity.component!!.className)

        // A device-lost line in SteamVR's compositor log makes the session offer a restart in a
        // dialog; accepting it starts SteamVrRestartActivity.
        guestFile("root/.local/share/Steam/logs/vrcompositor.txt").apply { parentFile!!.mkdirs() }
            .writeText("Present failed: VK_ERROR_DEVICE_LOST\n")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val restart = shadowOf(session).nextStartedActivity
        assertEquals(SteamVrRestartActivity::class.java.name, restart.component!!.className)

        // The restart runs in a process of its own: it stops the session, ends the app's main process, starts again.
        val main = ActivityManager.RunningAppProcessInfo(activity.packageName, 2_000_000_001, null).apply { uid = Process.myUid() }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(main))
        val restarter = Robolectric.buildActivity(SteamVrRestartActivity::class.java, restart).setup().get()
        // The check passes only once the restarter has stopped the session and started a new one.
        waitFor { shadowOf(restarter).peekNextStartedActivity() != null && !SessionState.running }
        assertTrue(ShadowProcess.wasKilled(main.pid))
        val again = shadowOf(restarter).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, again.component!!.className)
        // The new session is asked to start in SteamVR.
        assertTrue(again.getBooleanExtra(SessionActivity.EXTRA_STEAM_VR, false))
    }
}
