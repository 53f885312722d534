package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Keeps the panel inside the screen width and lets it move up to three quarters of the screen height away from its edge.
internal suspend fun PointerInputScope.detectScreenKeyDrag(
    screenWidthPx: Float,
    panelWidthPx: Float,
    screenHeightPx: Float,
    atTop: Boolean,
    offset: MutableState<Offset>,
) {
    // Consuming each change keeps parent scrollers or gesture handlers from also acting on the
    // same drag.
    detectDragGestures { change, drag ->
        change.consume()
        // Half the spare width, since x is measured from the centre; e.g. screen 1080, panel 400
        // gives ±340, clamped to ±332 with the 8 px margin.
        val maxX  = (screenWidthPx - panelWidthPx) / 2f
        // A top-anchored panel may only move down and a bottom-anchored one only up, by at most
        // 0.75 of the height.
        val minDY = -screenHeightPx * if (atTop) 0f  else 0.75f
        val maxDY =  screenHeightPx * if (atTop) 0.75f  else 0f
        // The clamp runs on every event, so the offset can never leave the range even during fast
        // drags.
        offset.value = Offset(
            x = (offset.value.x + drag.x).coerceIn(-maxX + 8f, maxX - 8f),
            y = (offset.value.y + drag.y).coerceIn(minDY, maxDY),
        )
    }
}
