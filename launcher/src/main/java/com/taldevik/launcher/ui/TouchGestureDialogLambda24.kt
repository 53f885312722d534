package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Settings card content choosing how mouse drags move the pointer.
internal class TouchGestureDialogLambda24(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit
) {
  /**
   * Each pick sends a copy of the captured config with only the drag mode replaced.
   */
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Only the keys "direct" and "relative" are stored. The localized strings are labels only, so
    // renaming a key changes what gets saved.
    GestureChoiceChips(config.mouseDragMovementMode, listOf("direct" to stringResource(R.string.gesture_direct),
        "relative" to stringResource(R.string.gesture_relative)), onValue = {
        change(config.copy(mouseDragMovementMode = it)) })
  }
}
