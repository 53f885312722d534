package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Settings card content with the gesture threshold label and slider.
internal class TouchGestureDialogLambda25(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The label shows the stored integer threshold, not the raw slider float.
    Text(text = stringResource(R.string.gesture_threshold, config.gestureThreshold),
        style = MaterialTheme.typography.bodyMedium)
    // Steps of 17 give 19 stops across 10..100, so each stop is 5 apart (90 / 18): 10, 15, ...,
    // 100. toInt() truncates, so any value between stops is rounded down.
    Slider(value = config.gestureThreshold.toFloat(), onValueChange = {
        change(config.copy(gestureThreshold = it.toInt())) },
        modifier = Modifier.focusGlide(), valueRange = 10f..100f, steps = 17)
  }
}
