package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

// Card content for the three-finger hold gesture: action picker plus hold options.
internal class TouchGestureDialogLambda23(
    private val config: TouchGestureConfig,
    private val actions: List<String>,
    private val change: (TouchGestureConfig) -> Unit
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // "three-hold" is the field key passed alongside the string resource. Picking an action copies
    // the config with only that action replaced.
    GestureActionField("three-hold", R.string.gesture_three_hold,
        config.threeFingerHoldAction, actions, onAction = { change(config.copy(threeFingerHoldAction = it)) })
    // The hold options get the current action as well as their own values, so they can react to
    // which action is chosen. Each callback replaces one field.
    GestureHoldOptions(config.threeFingerHoldAction, config.threeFingerHoldMouseBehavior,
        config.threeFingerHoldDelay, onMouseBehavior = {
            change(config.copy(threeFingerHoldMouseBehavior = it)) }, onDelay = {
            change(config.copy(threeFingerHoldDelay = it)) })
  }
}
