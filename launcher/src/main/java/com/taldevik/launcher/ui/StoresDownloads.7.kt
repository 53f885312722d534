package com.taldevik.launcher.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

// Pulsing alpha/scale factor between 1 and 0.5; stays at 1 when inactive or motion is disabled.
@Composable
private fun breathing(active: Boolean): Float {
    // Returning before the transition keeps idle or motion-off items static, so no infinite
    // animation runs for them.
    if (!active || Motion.scale == 0f) return 1f
    val t = rememberInfiniteTransition("breath").animateFloat(
        initialValue = 1f, targetValue = 0.5f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "breathe",
    )
    return t.value
}

// Formats a remaining-time estimate given in seconds.
private fun eta(s: Long): String = when {
    s < 60 -> "<1 min"
    // Integer division truncates: 119 s shows "~1 min", and 3599 s shows "~59 min".
    s < 3600 -> "~${s / 60} min"
    else -> "~${s / 3600} h ${(s % 3600) / 60} m"
}
