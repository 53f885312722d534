/*
 * Holds a session's touchscreen gesture settings as one immutable value, with defaults for every
 * field. Callers change it with copy, and equality compares all fields. Each gesture has an
 * enabled flag and an action string. Holds also have a delay and a mouse behaviour. The companion
 * lists the legal drag and pinch actions and recognises the plain click actions.
 */
package com.taldevik.launcher.input

/**
 * What each touchscreen gesture does in a session ([TouchscreenGestures] reads it). Actions are
 * "left_click", "right_click", "middle_click", "show_keyboard", "key_<name>" ([GestureKeys]), the
 * [PAN_ACTIONS] for drags and the [ZOOM_ACTIONS] for pinch. Delays are in milliseconds.
 */
data class TouchGestureConfig(
    val tapEnabled: Boolean = true,
    val tapAction: String = "left_click",
    val doubleTapEnabled: Boolean = true,
    val doubleTapDelay: Int = 300,
    val dragEnabled: Boolean = true,
    val dragAction: String = "left_click_drag",
    val longPressEnabled: Boolean = true,
    val longPressAction: String = "right_click",
    val longPressDelay: Int = 500,
    val longPressMouseBehavior: String = "click",
    val twoFingerTapEnabled: Boolean = true,
    val twoFingerTapAction: String = "right_click",
    val twoFingerDragEnabled: Boolean = true,
    val twoFingerDragAction: String = "middle_mouse_pan",
    val twoFingerHoldEnabled: Boolean = false,
    val twoFingerHoldAction: String = "middle_click",
    val twoFingerHoldDelay: Int = 500,
    val twoFingerHoldMouseBehavior: String = "hold",
    val pinchEnabled: Boolean = true,
    val pinchAction: String = "scroll_wheel",
    val threeFingerTapEnabled: Boolean = true,
    val threeFingerTapAction: String = "show_keyboard",
    val threeFingerDragEnabled: Boolean = false,
    val threeFingerDragAction: String = "arrow_keys",
    val threeFingerHoldEnabled: Boolean = false,
    val threeFingerHoldAction: String = "key_ESC",
    val threeFingerHoldDelay: Int = 500,
    val threeFingerHoldMouseBehavior: String = "hold",
    /** "direct" puts the pointer under the finger while a click-drag runs; "relative" moves it by the finger's travel. */
    val mouseDragMovementMode: String = "direct",
    /** Travel in pixels before fingers count as moving rather than tapping. */
    val gestureThreshold: Int = 30,
    val showGestureDebugOverlay: Boolean = false,
) {
    companion object {
        /**
         * Actions a drag field may hold. The "inverted_" variants are listed separately from their
         * plain forms.
         */
        val PAN_ACTIONS = listOf(
            "left_click_drag", "right_click_drag", "middle_mouse_pan", "inverted_middle_mouse_pan",
            "wasd", "inverted_wasd", "arrow_keys", "inverted_arrow_keys",
        )
        /**
         * Actions the pinch field may hold.
         */
        val ZOOM_ACTIONS = listOf("scroll_wheel", "plus_minus", "page_up_down")

        /**
         * Only the three plain clicks count: null, drag variants such as "left_click_drag", and
         * key actions all give false.
         */
        @JvmStatic
        fun isMouseButtonAction(action: String?): Boolean =
            action == "left_click" || action == "right_click" || action == "middle_click"
    }
}
