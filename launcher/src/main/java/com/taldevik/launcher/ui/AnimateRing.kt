package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Ring fade back to zero. */
private suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) =
  ring.animateTo(0f, Motion.tw(duration = 200))
