package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Card content for the drag gesture, limited to the pan actions.
internal class TouchGestureDialogLambda5(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The choices come from TouchGestureConfig.PAN_ACTIONS rather than the caller's list, so drag
    // can only be set to a pan action.
    GestureActionField("drag", R.string.gesture_drag, config.dragAction, TouchGestureConfig.PAN_ACTIONS,
        onAction = { change(config.copy(dragAction = it)) })
  }
}
