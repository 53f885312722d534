package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

/** Fades a piece in, delayed by its index so the pieces appear one after another. */
internal suspend fun dropSheetPieceFadeIn(i: Int, p: Animatable<Float, AnimationVector1D>) {
    // Index 0 waits 380 ms, index 2 waits 490 ms; each later piece starts 55 ms after the
    // previous.
    delay(Motion.ms(380 + i * 55))
    p.animateTo(1f, Motion.tw(220))
}
