package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Quickly fades the value out to zero. */
internal suspend fun dropSheetFadeOut(animatable: Animatable<Float, AnimationVector1D>) {
    // Ninety milliseconds keeps the exit much shorter than the entry animations.
    animatable.animateTo(0f, Motion.tw(90))
}
