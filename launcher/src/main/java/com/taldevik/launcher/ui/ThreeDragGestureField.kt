package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Three-finger drag, like two-finger drag, is limited to TouchGestureConfig.PAN_ACTIONS, not the
 * caller's action list.
 */
@Composable
private fun ColumnScope.ThreeDragGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "three-drag",
        titleRes = R.string.gesture_three_drag,
        value = config.threeFingerDragAction,
        actions = TouchGestureConfig.PAN_ACTIONS,
        onSelect = { change(config.copy(threeFingerDragAction = it)) },
    )
}
