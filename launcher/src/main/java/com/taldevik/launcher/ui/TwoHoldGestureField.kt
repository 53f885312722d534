package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Two-finger hold gets an action row plus hold options for mouse behaviour and delay in
 * milliseconds.
 */
@Composable
private fun ColumnScope.TwoHoldGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "two-hold",
        titleRes = R.string.gesture_two_hold,
        value = config.twoFingerHoldAction,
        actions = actions,
        onSelect = { change(config.copy(twoFingerHoldAction = it)) },
    )
    // Hold options read the current twoFingerHoldAction and write their two fields back through
    // copies of the same config.
    GestureHoldOptions(
        action = config.twoFingerHoldAction,
        mouseBehavior = config.twoFingerHoldMouseBehavior,
        delayMs = config.twoFingerHoldDelay,
        onMouseBehaviorChange = { change(config.copy(twoFingerHoldMouseBehavior = it)) },
        onDelayChange = { change(config.copy(twoFingerHoldDelay = it)) },
    )
}
