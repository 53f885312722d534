package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/**
 * Holds a snapshot of the config; every edit builds a changed copy and hands it to change, so the
 * caller must pass the new config back for the card to show it.
 */
internal class LongPressGestureContent(
    private val config: TouchGestureConfig,
    private val actions: List<String>,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    fun ColumnScope.GestureCard() {
        GestureActionField(
            "long-press",
            R.string.gesture_long_press,
            config.longPressAction,
            actions,
        ) { change(config.copy(longPressAction = it)) }
        // Hold options get the current long-press action so their choices can depend on it.
        GestureHoldOptions(
            action = config.longPressAction,
            behavior = config.longPressMouseBehavior,
            delay = config.longPressDelay,
            onBehaviorChange = { change(config.copy(longPressMouseBehavior = it)) },
            onDelayChange = { change(config.copy(longPressDelay = it)) },
        )
    }
}
