package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the press scale back to its resting size. */
suspend fun sessionPausedPressRelease(press: Animatable<Float, AnimationVector1D>) {
    // Returns the scale to 1 with a spring rather than a fixed tween.
    press.animateTo(1f, Motion.sp(0.5f, 1500f))
}
