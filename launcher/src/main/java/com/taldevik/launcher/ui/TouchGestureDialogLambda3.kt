package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Card content for the tap gesture action picker.
internal class TouchGestureDialogLambda3(
    private val config: TouchGestureConfig,
    private val actions: List<String>,
    private val change: (TouchGestureConfig) -> Unit
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Unlike the drag card, tap chooses from the caller's full action list. The pick replaces only
    // tapAction.
    GestureActionField("tap", R.string.gesture_tap, config.tapAction, actions, onAction = {
        change(config.copy(tapAction = it)) })
  }
}
