package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Press spring with an over-shoot settle. */
private suspend fun animatePress(press: Animatable<Float, AnimationVector1D>) =
  press.animateTo(1f, Motion.sp(ratio = 0.5f, stiff = 1500f))
