/*
 * Keeps the latest gamepad state as one immutable State that is replaced whole, so snapshot hands
 * readers a consistent set without locking. Writers synchronize, so a key press and a motion event
 * do not lose each other's button bits. Key events set button bits; motion events replace every
 * axis and derive the d-pad bits from the hat.
 */
package com.taldevik.launcher.stores.xbox

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * The gamepad as the cloud stream reads it ([snapshot]): the pressed buttons in xCloud's bits and
 * the sticks (-1..1, down positive) and triggers (0..1), kept from the player's key and motion events.
 */
class XboxNativePad {
    data class State(
        val buttons: Int = 0,
        val lx: Float = 0f,
        val ly: Float = 0f,
        val rx: Float = 0f,
        val ry: Float = 0f,
        val lt: Float = 0f,
        val rt: Float = 0f,
    ) {
        fun differsFrom(other: State): Boolean = this != other
    }

    /**
     * Volatile, so a snapshot taken on another thread sees the latest State.
     */
    @Volatile private var state = State()

    fun snapshot(): State = state

    /** Presses or releases [button] (one of the bits below). */
    @Synchronized
    fun press(button: Int, down: Boolean) {
        // With A held (16), pressing B gives 48; releasing A then gives 32.
        state = state.copy(buttons = if (down) state.buttons or button else state.buttons and button.inv())
    }

    /** Takes a gamepad key; false for keys the pad has not. */
    fun key(keyCode: Int, down: Boolean): Boolean {
        // An unknown key code returns false before any change, so the caller can pass the event
        // on.
        press(KEYS[keyCode] ?: return false, down)
        return true
    }

    /** Takes a gamepad's sticks, triggers and hat; false for other motion. */
    @Synchronized
    fun motion(event: MotionEvent): Boolean {
        // Only events from a joystick source count; anything else returns false untouched.
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK) return false
        fun axis(a: Int) = event.getAxisValue(a)
        val hatX = axis(MotionEvent.AXIS_HAT_X)
        val hatY = axis(MotionEvent.AXIS_HAT_Y)
        // Clears the four d-pad bits, then sets them from the hat, so a hat back at centre
        // releases them. This also clears d-pad bits set earlier by DPAD key events.
        var buttons = state.buttons and (DPAD_UP or DPAD_DOWN or DPAD_LEFT or DPAD_RIGHT).inv()
        // The 0.5 threshold means a half-tilted hat reads as released.
        if (hatX < -0.5f) buttons = buttons or DPAD_LEFT
        if (hatX > 0.5f) buttons = buttons or DPAD_RIGHT
        if (hatY < -0.5f) buttons = buttons or DPAD_UP
        if (hatY > 0.5f) buttons = buttons or DPAD_DOWN
        // X and Y are the left stick and Z and RZ the right. Each trigger takes the larger of its
        // trigger axis and its brake or gas axis, so either axis counts.
        state = State(
            buttons,
            axis(MotionEvent.AXIS_X), axis(MotionEvent.AXIS_Y), axis(MotionEvent.AXIS_Z), axis(MotionEvent.AXIS_RZ),
            maxOf(axis(MotionEvent.AXIS_LTRIGGER), axis(MotionEvent.AXIS_BRAKE)),
            maxOf(axis(MotionEvent.AXIS_RTRIGGER), axis(MotionEvent.AXIS_GAS)),
        )
        return true
    }

    companion object {
        /**
         * Each constant is a single bit, so buttons combine with or; A with DPAD_UP gives 272.
         */
        const val NEXUS = 2
        const val MENU = 4
        const val VIEW = 8
        const val A = 16
        const val B = 32
        const val X = 64
        const val Y = 128
        const val DPAD_UP = 256
        const val DPAD_DOWN = 512
        const val DPAD_LEFT = 1024
        const val DPAD_RIGHT = 2048
        const val LEFT_SHOULDER = 4096
        const val RIGHT_SHOULDER = 8192
        const val LEFT_THUMB = 16384
        const val RIGHT_THUMB = 32768

        private val KEYS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to A, KeyEvent.KEYCODE_BUTTON_B to B,
            KeyEvent.KEYCODE_BUTTON_X to X, KeyEvent.KEYCODE_BUTTON_Y to Y,
            KeyEvent.KEYCODE_BUTTON_L1 to LEFT_SHOULDER, KeyEvent.KEYCODE_BUTTON_R1 to RIGHT_SHOULDER,
            KeyEvent.KEYCODE_BUTTON_THUMBL to LEFT_THUMB, KeyEvent.KEYCODE_BUTTON_THUMBR to RIGHT_THUMB,
            KeyEvent.KEYCODE_BUTTON_START to MENU, KeyEvent.KEYCODE_BUTTON_SELECT to VIEW,
            KeyEvent.KEYCODE_DPAD_UP to DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN to DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to DPAD_RIGHT,
        )
    }
}
