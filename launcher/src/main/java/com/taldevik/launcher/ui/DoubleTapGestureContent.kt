package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Edits never mutate config; each one passes a copy through change.
 */
internal class DoubleTapGestureContent(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    fun ColumnScope.GestureCard() {
        // Only doubleTapDelay is editable here; every other field keeps its value.
        GestureDelay(stringResource(R.string.gesture_double_delay), config.doubleTapDelay) {
            change(config.copy(doubleTapDelay = it))
        }
    }
}
