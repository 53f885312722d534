package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Two-finger drag is limited to TouchGestureConfig.PAN_ACTIONS rather than the caller's list, so
 * no other action can be chosen here.
 */
@Composable
private fun ColumnScope.TwoDragGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "two-drag",
        titleRes = R.string.gesture_two_drag,
        value = config.twoFingerDragAction,
        actions = TouchGestureConfig.PAN_ACTIONS,
        onSelect = { change(config.copy(twoFingerDragAction = it)) },
    )
}
