package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Pinch offers only TouchGestureConfig.ZOOM_ACTIONS; a choice replaces pinchAction in a copy of
 * config passed to change.
 */
@Composable
private fun ColumnScope.PinchGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        key = "pinch",
        titleRes = R.string.gesture_pinch,
        value = config.pinchAction,
        actions = TouchGestureConfig.ZOOM_ACTIONS,
        onSelect = { change(config.copy(pinchAction = it)) },
    )
}
