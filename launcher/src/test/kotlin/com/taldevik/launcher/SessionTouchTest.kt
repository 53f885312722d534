/*
 * Drives the session screen under Robolectric and reads what reaches the compositor. Each test
 * sets the shared SessionTouch settings, either directly or through the front end's dialogs. It
 * then feeds MotionEvents to the session's SurfaceView or clicks on-screen keys, and compares the
 * text lines WaylandCompositor.input collected. SessionTouch.config and SessionTouch.keys are
 * static, so startSession resets them before a SessionActivity is built, and it clears the input
 * list only after setup so startup events are not counted. endSession must wait for
 * SessionState.running to drop before it deletes the runtime's root directory.
 */
package com.taldevik.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.SessionTouch
import com.taldevik.launcher.wayland.WaylandCompositor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Touch gestures and on-screen keys on the session screen, turned into seat input for the compositor. */
@RunWith(RobolectricTestRunner::class)
class SessionTouchTest {
    @get:Rule
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private lateinit var session: ActivityController<SessionActivity>
    private fun text(id: Int) = rule.activity.getString(id)
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * toList takes a copy, so an assertion compares what had arrived at that moment and not a list
     * that is still being filled.
     */
    private val input get() = WaylandCompositor.input.toList()
    /**
     * Depends on the session's layout: the content view's first child is a ViewGroup, and that
     * group's first child is the SurfaceView that receives touches.
     */
    private val surface get() = (session.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView

    /**
     * All events of one gesture must carry the same down time, the first argument of
     * MotionEvent.obtain; the event time is now and the meta state is 0.
     */
    private fun touch(action: Int, x: Float, y: Float, down: Long) =
        surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    @Before
    fun startSession() {
        // Both fields are static and outlive a test, so each test starts from the default gestures
        // and no screen keys.
        SessionTouch.config = TouchGestureConfig()
        SessionTouch.keys = emptyList()
        // The guest program is a 30 second sleep, which keeps the session running for the length
        // of any test here.
        FakeGuest.install(rule.activity, mapOf(SessionActivity.SESSION_PROGRAM to "exec sleep 30"))
        session = Robolectric.buildActivity(SessionActivity::class.java, Intent(rule.activity, SessionActivity::class.java)).setup()
        // Cleared after setup, so the lists asserted below hold only what the test's own touches
        // produced.
        WaylandCompositor.input.clear()
    }

    @After
    fun endSession() {
        session.pause().stop().destroy()
        // Each poll idles the main looper so the session's shutdown work can run, for at most 10
        // seconds.
        rule.waitUntil(10_000) { idle(); !SessionState.running }
        // Runs only after the wait above, so the directory is not removed while the session is
        // still marked running.
        LinuxRuntime.rootDir(rule.activity).deleteRecursively()
    }

    @Test
    fun aTapSetToRightClickInTheGestureDialogRightClicksWhereTheFingerLifts() {
        rule.onNodeWithText(text(R.string.touch_gestures)).performClick()
        rule.onNodeWithTag("gesture-action-tap").performClick()
        // Typing narrows the action list. The right-click entry is then matched inside the node
        // tagged gesture-actions-tap, so a node with the same text elsewhere is not clicked.
        rule.onNodeWithTag("gesture-action-search").performTextInput("right")
        rule.onNode(hasText(text(R.string.gesture_right_click)) and hasAnyAncestor(hasTestTag("gesture-actions-tap"))).performClick()
        rule.waitForIdle()
        assertEquals("right_click", SessionTouch.config.tapAction)
        // Picking an action leaves the gestures dialog open.
        rule.onNodeWithTag("touch-gestures").assertExists()

        val down = SystemClock.uptimeMillis()
        // A down and an up at the same point with one down time make a tap. The expected input is
        // a move on the down, a second move to the lift point, then a press and a release of
        // button 273.
        touch(MotionEvent.ACTION_DOWN, 100f, 120f, down)
        touch(MotionEvent.ACTION_UP, 100f, 120f, down)
        // Advances the main looper by 100 ms before reading, so anything the lift posted with a
        // delay has run.
        idle(100)
        assertEquals(listOf("move 100 120", "move 100 120", "button 273 true", "button 273 false"), input)
    }

    @Test
    fun aDragSetToWasdHoldsTheKeysOfItsDirectionUntilTheFingerLifts() {
        // Set directly instead of through the dialog; waitForIdle lets pending UI work run before
        // the first touch.
        SessionTouch.config = TouchGestureConfig(dragAction = "wasd")
        rule.waitForIdle()
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 100f, 100f, down)
        // A 60 px move to the right is enough to press key 32. The further move to 200 adds
        // nothing because the key is already held, and only the down produced a pointer move.
        touch(MotionEvent.ACTION_MOVE, 160f, 100f, down)
        touch(MotionEvent.ACTION_MOVE, 200f, 100f, down)
        assertEquals(listOf("move 100 100", "key 32 true"), input)
        // The lift releases the held key and sends nothing else.
        touch(MotionEvent.ACTION_UP, 200f, 100f, down)
        idle(100)
        assertEquals(listOf("move 100 100", "key 32 true", "key 32 false"), input)
    }

    @Test
    fun screenKeysArePickedCaptionedPressedExportedAndImported() {
        rule.onNodeWithText(text(R.string.screen_keys_edit)).performClick()
        rule.onNodeWithText(text(R.string.screen_keys_add)).performClick()
        // Picks Q in the key chooser. The new key is the first one, tagged screen-key-0, and it
        // shows its name, Q.
        rule.onNodeWithText("Q").performClick()
        rule.onNodeWithText(text(R.string.screen_add)).performClick()
        rule.onNode(hasText("Q") and hasAnyAncestor(hasTestTag("screen-key-0"))).assertExists()

        // A tap opens the key's editor: a caption replaces the key's name.
        rule.onNodeWithTag("screen-key-0").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Jump")
        rule.onNode(hasText("Jump") and hasAnyAncestor(hasTestTag("screen-key-0"))).assertExists()

        // The shadow content resolver answers each document URI with the stream registered for it.
        // Export therefore writes into the byte buffer, and import reads the JSON below.
        val resolver = shadowOf(rule.activity.contentResolver)
        val exported = java.io.ByteArrayOutputStream()
        val saved = Uri.parse("content://documents/layout.json")
        resolver.registerOutputStream(saved, exported)
        rule.onNodeWithText(text(R.string.screen_keys_export)).performClick()
        // Export asks for a CREATE_DOCUMENT pick. receiveResult answers it as if the user had
        // chosen saved, and the layout is then written to that URI.
        val sent = shadowOf(session.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, sent.intent.action)
        shadowOf(session.get()).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(saved))
        // The saved layout names the key by KEY_Q and keeps the caption Jump.
        assertTrue(exported.toString(), "\"KEY_Q\"" in exported.toString() && "\"Jump\"" in exported.toString())

        val picked = Uri.parse("content://documents/other.json")
        // One circular button bound to KEY_ENTER, centred. Importing replaces the current keys, so
        // exactly one key remains.
        resolver.registerInputStream(picked, """{"elements":[{"type":"BUTTON","shape":"CIRCLE","bindings":["KEY_ENTER"],"scale":1,"x":0.5,"y":0.5}]}""".byteInputStream())
        rule.onNodeWithText(text(R.string.screen_keys_import)).performClick()
        val open = shadowOf(session.get()).nextStartedActivityForResult
        shadowOf(session.get()).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(picked))
        rule.waitForIdle()
        // KEY_ENTER resolves to code 28, the same code the press below sends.
        assertEquals(listOf(28), SessionTouch.keys.single().codes)
        // useUnmergedTree is needed to find the icon inside the key's merged node.
        rule.onNodeWithTag("screen-key-icon", useUnmergedTree = true).assertExists()

        // Out of the editor, the key presses Enter while held.
        rule.onNodeWithText(text(R.string.common_close)).performClick()
        // A click is a press and a release, so it gives one key-down and one key-up.
        rule.onNodeWithTag("screen-key-0").performClick()
        assertEquals(listOf("key 28 true", "key 28 false"), input)
    }
}
