/*
 * Lists the groups that gesture actions fall into, each carrying a string resource for its
 * heading.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/**
 * Declaration order matters: filterGestureActions sorts results by this ordinal.
 */
enum class GestureActionGroup(@StringRes val title: Int) {
    MOUSE(R.string.gesture_group_mouse),
    APP(R.string.gesture_group_app),
    NAVIGATION(R.string.gesture_group_navigation),
    LETTERS(R.string.gesture_group_letters),
    NUMBERS(R.string.gesture_group_numbers),
    FUNCTION(R.string.gesture_group_function),
    MODIFIERS(R.string.gesture_group_modifiers),
    NUMPAD(R.string.gesture_group_numpad),
    SYMBOLS(R.string.gesture_group_symbols),
}
