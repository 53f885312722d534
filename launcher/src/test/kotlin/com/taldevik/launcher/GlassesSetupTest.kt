/*
 * Drives the launcher's Setup → Glasses panel in Robolectric with a simulated USB glasses device
 * plugged in. It checks that each tab shows its groups, that choices reach the settings objects,
 * and that a game session puts its picture, head tracking and tracking-recovery card on the
 * glasses' presentation display. Glasses, HandTracking and VrControllers are process-wide
 * singletons that outlive each test's application, so every test runs between two freshProcess
 * resets. The glasses device is added before FrontEndActivity launches, and clicks wait until the
 * launcher can control the glasses. Work posted to the glasses thread is observed only after
 * settle().
 */
package com.taldevik.launcher

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.SizeF
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.handtracking.TrackingPack
import com.taldevik.launcher.input.VrControllers
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.DualScreenPanel
import com.taldevik.launcher.ui.SpatialTrackingActivity
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** Setup → Glasses with a pair of VITURE glasses on USB, through FrontEndActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class GlassesSetupTest {
    /**
     * An empty compose rule launches no activity itself: ActivityScenario does that, and the rule
     * finds that activity's Compose tree for node lookups and waitUntil.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null when a test never launched the activity, which is why close() uses ?. on it.
     */
    private var scenario: ActivityScenario<FrontEndActivity>? = null
    /**
     * Assigned inside onActivity during launch, so only tests that went through openGlassesSetup
     * can read it without lateinit throwing.
     */
    private lateinit var activity: FrontEndActivity

    private fun text(id: Int) = app.getString(id)
    /**
     * Group titles are matched by their uppercased text, which is how the tests expect the panel
     * to show them.
     */
    private fun title(id: Int) = text(id).uppercase()
    /**
     * Polls the condition through the compose rule for up to 10 000 ms and fails the test on
     * timeout.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    /** Waits until the glasses thread has run everything posted so far. */
    private fun settle() {
        val done = CountDownLatch(1)
        // The latch is counted down only when the glasses thread reaches this post, after
        // everything queued before it.
        Glasses.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    /**
     * Robolectric gives each test a new application but keeps the launcher's objects: put them back as a new
     * process has them, the glasses runtime not started (FrontEndActivity starts it on this application), no
     * glasses and default settings, and the cameras not listed yet.
     */
    @Suppress("UNCHECKED_CAST")
    private fun freshProcess() {
        // Makes a private static field of the given class readable and writable by reflection.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        // A non-null handler means an earlier test already started the glasses thread.
        val handler = field(Glasses::class.java, "handler")
        (handler.get(null) as Handler?)?.looper?.let { looper ->
            Glasses.post { Glasses.closeLink() }
            // quitSafely still runs the messages already queued, so the closeLink posted just
            // above runs before the looper stops.
            looper.quitSafely()
            // The join is bounded at 5 s so a stuck glasses thread cannot hang setup or teardown.
            looper.thread.join(5_000)
        }
        // With no handler the glasses runtime counts as not started, so FrontEndActivity starts it
        // again on this test's application.
        handler.set(null, null)
        Glasses.publish { GlassesState() }
        (field(Glasses::class.java, "_settings").get(null) as MutableStateFlow<GlassesSettings>).value = GlassesSettings()
        // Clearing the cached camera list makes the next read see cameras this test adds to the
        // shadow CameraManager.
        field(HandTracking::class.java, "cameras").set(null, null)
    }

    /** VITURE Pro glasses as USB lists them: the HID control interface with its interrupt OUT endpoint. */
    private fun plugInGlasses() {
        // The endpoint address 0x01 has bit 7 clear, so it is an OUT endpoint, with 64-byte
        // packets and an interval of 1.
        val control = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
        }
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(control)) }
        // The vendor and product ids, names and serial are what the launcher reads from the
        // device; the serial comes from the stub reader.
        val glasses = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x35CA, 0x1019, 0, 0, 0, "VITURE", "VITURE Pro", "1.0",
            arrayOf(config), null, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "VP0001"
        })
        // Passing true also grants USB permission, so the launcher opens the device without a
        // permission dialog.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(glasses, true)
    }

    /** Starts the launcher, waits for it to take control of the glasses and opens Setup → Glasses. */
    private fun openGlassesSetup() {
        scenario = ActivityScenario.launch(FrontEndActivity::class.java).onActivity { activity = it }
        // Clicking before canControl would race the launcher opening the glasses.
        waitFor { Glasses.state.value.canControl }
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-glasses").performClick()
    }

    private fun tab(id: String) {
        // Tab tags are built as setup-glasses-tab-<id>, so ids such as display or tracking must
        // match the panel's tags.
        rule.onNodeWithTag("setup-glasses-tab-$id").performClick()
        rule.waitForIdle()
    }

    @Before
    fun start() {
        // The reset runs before the device is added, so each launch finds the glasses already
        // present.
        freshProcess()
        plugInGlasses()
    }

    @After
    fun close() {
        scenario?.close()
        // The emulation choice is reset to OFF so the INDEX picked in one test cannot carry into
        // later ones.
        VrControllers.setEmulate(app, VrControllers.Emulate.OFF)
        freshProcess()
    }

    @Test
    fun theGlassesPanelOffersEachTabWithItsGroupsAndKeepsWhatIsTapped() {
        openGlassesSetup()
        // Each tab id is paired with a group title that the tab shows; the display tab is
        // recognised by the glasses' product name in capitals.
        val groups = listOf(
            "display" to "VITURE PRO",
            "vr" to title(R.string.cardboard_steamvr),
            "controllers" to title(R.string.vr_controllers_group),
            "tracking" to title(R.string.glasses_head_tracking),
            "hardware" to title(R.string.glasses_hardware),
        )
        for ((id, group) in groups) {
            tab(id)
            rule.onNodeWithText(group).assertExists()
        }
        tab("display")
        // performScrollTo is needed because the row can sit below the visible part of the tab.
        rule.onNodeWithTag("glasses-game").performScrollTo().performClick()
        // The choice is shown at once and saved just after, so the wait is for the saved one.
        waitFor { !Glasses.settings.value.gameOnGlasses && !app.getSharedPreferences("glasses", Context.MODE_PRIVATE).getBoolean("gameOnGlasses", true) }
    }

    @Test
    fun theHandCameraGroupTurnsPhoneCameraTrackingOn() {
        // A back-facing, backward-compatible camera with a 4000×3000 sensor array, a 6×4.5 mm
        // sensor and a 4 mm lens.
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).apply {
                set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
                set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
                set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6f, 4.5f))
                set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            }
        })
        // CAMERA is granted up front, so turning tracking on never stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The tracking pack is already on the device.
        TrackingPack.file(app, ".complete").apply { parentFile!!.mkdirs() }.createNewFile()
        openGlassesSetup()
        // Glasses and a camera bring up the first-launch offer; not now.
        waitFor { rule.onAllNodesWithTag("hand-camera-prompt").fetchSemanticsNodes().isNotEmpty() }
        // Dismissing the offer keeps the prompt from covering the tabs that are clicked next.
        rule.onNodeWithTag("hand-camera-not-now").performClick()
        tab("tracking")
        rule.onNodeWithText(title(R.string.phone_camera_tracking_group)).assertExists()
        rule.onNodeWithTag("hand-camera").performScrollTo().performClick()
        rule.waitForIdle()
        // The setting is read straight after waitForIdle, so the toggle must have updated
        // HandTracking by the time Compose is idle.
        assertTrue(HandTracking.settings.value.enabled)
        // The placement row is expected to appear only once tracking is on.
        rule.onNodeWithText(text(R.string.hand_camera_placement)).assertExists()
    }

    @Test
    fun aVrControllerEmulationIsPickedOnItsTab() {
        openGlassesSetup()
        tab("controllers")
        rule.onNodeWithTag("vr-emulate").performScrollTo().performClick()
        // The emulation row opens a list of choices, and INDEX is picked by its label text.
        rule.onNodeWithText(text(R.string.vr_controllers_index)).performClick()
        rule.waitForIdle()
        assertEquals(VrControllers.Emulate.INDEX, VrControllers.settings.value.emulate)
        // The sticks row is expected once an emulation other than OFF is chosen.
        rule.onNodeWithTag("vr-sticks").assertExists()
    }

    @Test
    fun theSpatialSetupRowOpensTheSpatialSetupScreen() {
        // Positional tracking was turned on before.
        app.getSharedPreferences("glasses", Context.MODE_PRIVATE).edit().putBoolean("positionalTracking", true).commit()
        openGlassesSetup()
        // Spatial (Carina) glasses are told apart by the VITURE driver library, which is not here.
        Glasses.post { Glasses.publish { it.copy(supportsSpatial = true) } }
        // settle() lets the published supportsSpatial reach the state before the tracking tab is
        // opened.
        settle()
        tab("tracking")
        rule.onNodeWithText(text(R.string.glasses_spatial_setup)).assertExists()
        rule.onNodeWithText(text(R.string.glasses_spatial_open)).performScrollTo().performClick()
        rule.waitForIdle()
        // Robolectric only records the intent that the click starts, so the activity is built from
        // that intent below.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SpatialTrackingActivity::class.java.name, started.component!!.className)
        // use closes the controller when the block ends, so the spatial activity does not outlive
        // the check.
        Robolectric.buildActivity(SpatialTrackingActivity::class.java, started).setup().use {
            assertFalse(it.get().isFinishing)
            rule.onNodeWithText(title(R.string.spatial_capture_group)).assertExists()
        }
    }
    /**
     * Assigned by startGlassesSession and taken through pause, stop and destroy by
     * stopGlassesSession.
     */
    private var session: org.robolectric.android.controller.ActivityController<SessionActivity>? = null

    /**
     * A game session with the glasses' presentation display plugged in, [setUp] done first in Setup → Glasses: the
     * game goes to the glasses through GlassesScreen.
     */
    private fun startGlassesSession(setUp: () -> Unit = {}): Pair<Int, GlassesScreen> {
        // The qualifiers give a 1920×1080 display at mdpi; the returned id is the display's id.
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi", "VITURE Pro")
        // An external presentation display, as the glasses' own panel is.
        ShadowDisplayManager::class.java.getDeclaredMethod("changeDisplay", Int::class.javaPrimitiveType, java.util.function.Consumer::class.java)
            .apply { isAccessible = true }.invoke(null, id, java.util.function.Consumer<DisplayConfig> { it.flags = Display.FLAG_PRESENTATION; it.type = Display.TYPE_EXTERNAL })
        // The display is added first, so the launcher finds it when it starts.
        openGlassesSetup()
        // The glasses state must adopt the new display before the session starts, or the game
        // would not be sent there.
        waitFor { Glasses.state.value.displayId == id }
        // setUp runs after the panel opens and before the session, so its settings apply from the
        // session's start.
        setUp()
        // The fake guest runs a 30 s sleep, which keeps the session alive until stopGlassesSession
        // ends it.
        FakeGuest.install(app, mapOf(SessionActivity.SESSION_PROGRAM to "exec sleep 30"))
        session = Robolectric.buildActivity(SessionActivity::class.java).setup()
        // The cast fails unless the session's latest dialog is the GlassesScreen.
        return id to ShadowDialog.getLatestDialog() as GlassesScreen
    }

    /** Stop from the phone panel's session menu ends the session. */
    private fun stopGlassesSession(id: Int) {
        rule.onNodeWithTag("phone-session-menu").performClick()
        rule.onNodeWithText(app.getString(R.string.drawer_stop)).performClick()
        // The session ends on the main thread.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !SessionState.running }
        // The session activity is taken down by hand because Robolectric does not finish it.
        session!!.pause().stop().destroy()
        // Deleting the runtime root leaves no guest files behind for the next session test.
        LinuxRuntime.rootDir(app).deleteRecursively()
        // The launcher also put its second-screen panel on the glasses.
        DualScreenPanel.hide()
        // Removing the display afterwards leaves the next test with only the default display.
        ShadowDisplayManager.removeDisplay(id)
    }

    @Test
    fun aSessionShowsTheGameOnTheGlassesWithThePhonePanelRecenteringTheirHeadTracking() {
        val (id, screen) = startGlassesSession {
            // Picture: a virtual screen that stays put as the head turns.
            Glasses.setPicture3d(1)
            // Head tracking is turned on together with the 3D picture, which the compositor's
            // cardboard mode needs.
            Glasses.setHeadTracking(true)
            // settle() makes both settings reach the glasses thread before the session starts.
            settle()
        }
        // The GlassesScreen is shown on the display added for the glasses, not on the phone's.
        assertEquals(id, screen.display.displayId)
        // The glasses' display hands its surface: the compositor draws there.
        app.applicationInfo.nativeLibraryDir = app.filesDir.path
        // A SurfaceTexture gives a real Surface object whose identity is checked below.
        val surface = Surface(SurfaceTexture(1))
        // Delegates everything to the screen's holder but hands out the test's surface.
        val holder = object : SurfaceHolder by screen.holder { override fun getSurface() = surface }
        // Robolectric creates no surfaces, so surfaceChanged is called by hand with a 1920×1080
        // size.
        shadowOf(screen.surfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(holder, 0, 1920, 1080) }
        // Identity (===) shows that the compositor took the exact surface handed in.
        assertTrue(CompositorHost.surface === surface && WaylandCompositor.cardboardEnabled)

        // The head turns from straight ahead; Recenter on the phone makes the new direction straight ahead.
        Glasses.simulate(1, holdYaw = 0.0)
        // Waits until the simulated motion produces a pose at all.
        waitFor { WaylandCompositor.cardboardPoseValid }
        Glasses.stopSimulation()
        Glasses.simulate(5, holdYaw = 30.0)
        // Index 0 of the pose is near 1 when facing straight ahead; moving more than 0.1 away from
        // 1 shows the 30° turn arrived.
        waitFor { kotlin.math.abs(WaylandCompositor.cardboardPose!![0] - 1f) > 0.1f }
        Glasses.stopSimulation()
        // The phone panel shows the playing text with the glasses' name while the game is on the
        // glasses.
        rule.onNodeWithText(app.getString(R.string.glasses_playing, "VITURE Pro")).assertExists()
        rule.onNodeWithTag("phone-recenter").performClick()
        // Recenter brings index 0 back within 0.001 of 1, meaning the turned direction is now
        // straight ahead.
        waitFor { kotlin.math.abs(WaylandCompositor.cardboardPose!![0] - 1f) < 1e-3f }

        stopGlassesSession(id)
        // Stopping the session closes the screen and drops the compositor's pose.
        assertFalse(screen.isShowing || WaylandCompositor.cardboardPoseValid)
    }

    @Test
    fun theGlassesShowTheTrackingRecoveryCardWhileTheirSpatialTrackingIsLost() {
        val (id, screen) = startGlassesSession()
        // The recovery card is a view on the GlassesScreen, read through its visibility and
        // content description.
        val card = screen.trackingRecovery
        // Each poll runs the main looper because card updates are posted there; null means the
        // card must be hidden.
        fun shown(what: Int?) = rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what == null) card.visibility == View.GONE else card.visibility == View.VISIBLE && card.contentDescription.contains(text(what))
        }
        shown(null)
        // Spatial glasses hand their session to tracking as the VITURE SDK link does, then send head poses.
        val generation = SpatialTracking.session.generation + 1
        // connect runs on the glasses thread, which is where the link's handover happens.
        Glasses.post { SpatialTracking.connect(0, generation, null, true, 1.6f, false) }
        settle()
        // Connected with no pose yet counts as lost.
        shown(R.string.tracking_recovery_lost)
        val start = System.nanoTime()
        // Poses are 300 ms apart (step × 300 000 000 ns), and the height value 1.6 matches the 1.6
        // passed to connect.
        fun pose(step: Int, stable: Boolean) =
            SpatialTracking.accept(floatArrayOf(0f, 1.6f, 0f, 1f, 0f, 0f, 0f), start + step * 300_000_000L, generation, stable)
        pose(0, true)
        shown(null)
        // One unstable pose brings the card back straight away.
        pose(1, false)
        shown(R.string.tracking_recovery_lost)
        pose(2, true)
        shown(null)
        // The glasses' link closes: the card asks for them to be connected again.
        Glasses.post { Glasses.closeLink() }
        // Closing the link switches the card from lost to disconnected.
        shown(R.string.tracking_recovery_disconnected)
        stopGlassesSession(id)
    }
}
