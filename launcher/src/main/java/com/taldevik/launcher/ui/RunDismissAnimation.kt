/*
 * Plays the dismiss motion with the orb tween launched as a child coroutine beside the lift
 * spring; coroutineScope returns only once both have finished.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Fades the orb out while the lift springs back to zero. */
private suspend fun runDismissAnimation(
  lift: Animatable<Float, AnimationVector1D>,
  orb: Animatable<Float, AnimationVector1D>,
) = coroutineScope {
  // Launching lets the fade run alongside the spring rather than before it.
  launch {
    orb.animateTo(0f, Motion.tw(duration = 220, easing = FastOutLinearInEasing))
  }
  lift.animateTo(0f, Motion.sp(ratio = 0.62f, stiff = 380f))
}
