package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Row for the three-finger tap action, choosing from the caller's actions and writing only
 * threeFingerTapAction through change.
 */
@Composable
private fun ColumnScope.ThreeTapGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "three-tap",
        titleRes = R.string.gesture_three_tap,
        value = config.threeFingerTapAction,
        actions = actions,
        onSelect = { change(config.copy(threeFingerTapAction = it)) },
    )
}
