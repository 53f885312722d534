package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Shrinks the press scale while held. */
suspend fun sessionPausedPressDown(press: Animatable<Float, AnimationVector1D>) {
    // Scales to 92 percent over 140 ms while held.
    press.animateTo(0.92f, Motion.tw(140))
}
