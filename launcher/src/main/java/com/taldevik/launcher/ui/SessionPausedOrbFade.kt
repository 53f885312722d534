/*
 * Animates the orb value to 1f, suspending until it finishes or is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun sessionPausedOrbFade(orb: Animatable<Float, AnimationVector1D>) {
    orb.animateTo(1f, Motion.tw(200))
}
