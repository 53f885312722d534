/*
 * Animates the ring value down to 0f, suspending until it finishes or is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun sessionPausedRingFade(ring: Animatable<Float, AnimationVector1D>) {
    ring.animateTo(0f, Motion.tw(200))
}
