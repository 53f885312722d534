package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Lift-in tween. */
private suspend fun animateLiftIn(lift: Animatable<Float, AnimationVector1D>) =
  lift.animateTo(1f, Motion.tw(duration = 520))
