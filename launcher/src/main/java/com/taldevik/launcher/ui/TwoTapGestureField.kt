package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Row for the two-finger tap action; it writes only twoFingerTapAction back through change,
 * leaving the rest of config as given.
 */
@Composable
private fun ColumnScope.TwoTapGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "two-tap",
        titleRes = R.string.gesture_two_tap,
        value = config.twoFingerTapAction,
        actions = actions,
        onSelect = { change(config.copy(twoFingerTapAction = it)) },
    )
}
