package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Settings card content toggling the gesture debug overlay.
internal class TouchGestureDialogLambda26(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The callback sends a copy of the config with only the overlay flag flipped, leaving every
    // other gesture setting as it was.
    GestureToggle(R.string.gesture_debug, config.showGestureDebugOverlay,
        onValue = { change(config.copy(showGestureDebugOverlay = it)) })
  }
}
