/*
 * Wraps one animated scroll of a scroll state by a given distance.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/** Scroll by one step, animated. */
internal suspend fun scrollByStep(scroll: ScrollState, step: Float) {
    // Suspends until the animation ends; a negative step scrolls backwards.
    scroll.animateScrollBy(step)
}
