package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes the first down of every gesture. */
internal suspend fun PointerInputScope.awaitTapGestures() {
    // Runs once per gesture, so every new touch's first down is consumed.
    awaitEachGesture {
        awaitTapConsume()
    }
}
