/*
 * Draws the circular colour floods that cover the screen as a game launches and uncover it on
 * return, plus the loading overlay for compatibility-mode starts. LaunchFlood and FloodReturn each
 * drive an Animatable in a LaunchedEffect and pass every frame's value to onProgress. A caller can
 * feed that value to FloodBehind, which shrinks and dims the front end underneath. Both then call
 * their end callback, but only after the animation has run to completion. FloodCircle turns a 0..1
 * fraction into a radius that reaches the farthest corner, so a fraction of 1 always covers the
 * whole canvas.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlin.math.hypot

/** The point a launch floods out from, while its flood is on screen. */
object LaunchOrigin {
    /**
     * This is Compose state, so readers recompose when LaunchFlood sets it at the start of a
     * flood.
     */
    var flooding by mutableStateOf<Offset?>(null)
}

/** The front end behind the floods: it sinks back and dims as [progress] (0..1) covers it. */
@Composable
fun FloodBehind(progress: () -> Float, content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            // progress is read inside the layer block, so changes only update the layer and do not
            // recompose the content. The value is clamped so the content never grows or shrinks
            // past the 0..1 range.
            val p = progress().coerceIn(0f, 1f)
            // At p = 1 the scale is 0.94 and the alpha 0.5. At p = 0.5 the scale is 0.97 and the
            // alpha 0.75.
            scaleX = 1f - 0.06f * p
            scaleY = scaleX
            alpha = 1f - 0.5f * p
        },
    ) { content() }
}

/** A circle of [color] whose radius is [fraction] of the distance from [center] to the farthest corner. */
@Composable
private fun FloodCircle(center: Offset, color: Color, fraction: Float) {
    Canvas(Modifier.fillMaxSize().testTag("flood")) {
        // The radius is measured to the farthest of the four corners. On a 1000×600 canvas with
        // centre (200, 100), the farthest corner is (1000, 600), so reach is hypot(800, 500) ≈
        // 943.
        val reach = listOf(Offset.Zero, Offset(size.width, 0f), Offset(0f, size.height), Offset(size.width, size.height))
            .maxOf { hypot(it.x - center.x, it.y - center.y) }
        drawCircle(color, radius = reach * fraction, center = center)
    }
}

/** A launch: the signal colour floods the screen out from [from], then [onEnd] starts the game. */
@Composable
fun LaunchFlood(from: Offset, onProgress: (Float) -> Unit, onEnd: () -> Unit) {
    val grow = remember { Animatable(0f) }
    // The effect calls the newest onEnd even if the caller recomposes with a new lambda, and the
    // animation does not restart.
    val end by rememberUpdatedState(onEnd)
    // The effect is keyed on the origin, so a new origin restarts it. If the effect is cancelled
    // mid-animation, animateTo throws and end is never reached.
    LaunchedEffect(from) {
        LaunchOrigin.flooding = from
        // onProgress receives every frame's value, from 0 up to 1.
        grow.animateTo(1f, Motion.tw(duration = 420)) { onProgress(value) }
        end()
    }
    FloodCircle(from, LocalPalette.current.signal, grow.value)
}

/** Back from a game: a cover of its [color] draws back into [to], then [onEnd]. */
@Composable
fun FloodReturn(color: Color, to: Offset, onProgress: (Float) -> Unit, onEnd: () -> Unit) {
    // The cover starts at 1, so the first frame already hides the screen fully.
    val cover = remember { Animatable(1f) }
    val end by rememberUpdatedState(onEnd)
    LaunchedEffect(to) {
        // This mirrors LaunchFlood: the circle shrinks back into the point over 480 ms, and only
        // after that does onEnd run.
        cover.animateTo(0f, Motion.tw(duration = 480)) { onProgress(value) }
        end()
    }
    FloodCircle(to, color, cover.value)
}

/**
 * While a game starts in compatibility mode: its [name], the current [phase] and [progress] (percent), the time
 * waited for the first frame, Reload and Cancel. Once [ended], a [floodColor] (the game's colour) fills the screen
 * and [onDone] runs.
 */
@Composable
fun LoadingOverlay(
    phase: String,
    progress: Int,
    firstFrame: Long?,
    frameLabel: String,
    ended: Boolean,
    dominant: Color?,
    colorful: Boolean,
    name: String,
    onReload: () -> Unit,
    onCancel: () -> Unit,
    floodColor: Color?,
    onDone: () -> Unit,
) {
    val palette = LocalPalette.current
    // The game's dominant colour is used only when colorful is set. Otherwise the palette's signal
    // colour is used.
    val accent = dominant?.takeIf { colorful } ?: palette.signal
    // The empty tap detector takes taps on the overlay, so the screen behind it does not react
    // while loading.
    Box(
        Modifier.fillMaxSize().background(palette.background.copy(alpha = 0.92f))
            .pointerInput(Unit) { detectTapGestures { } }.testTag("loading-overlay"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(name, color = palette.onBackground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(phase, color = palette.onSurfaceVariant, fontSize = 14.sp)
            // The percent is clamped before it is scaled: 150 gives 1f, -5 gives 0f and 42 gives
            // 0.42f.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = accent,
                trackColor = palette.line2,
            )
            // firstFrame is divided by 1000 using integer division, so 2750 shows as 2 s.
            if (firstFrame != null) Text("$frameLabel ${firstFrame / 1000} s", color = palette.onSurfaceVariant, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(stringResource(R.string.common_cancel), compact = true, onClick = onCancel)
                SecondaryButton(stringResource(R.string.load_reload), compact = true, onClick = onReload)
            }
        }
        // The ending flood needs both ended and a colour. With ended but no floodColor, onDone is
        // never called from here.
        if (ended && floodColor != null) {
            // The Animatable lives only while this branch stays composed, so re-entering the
            // branch starts the fade from 0 again.
            val fill = remember { Animatable(0f) }
            val done by rememberUpdatedState(onDone)
            LaunchedEffect(floodColor) {
                fill.animateTo(1f, Motion.tw(duration = 360))
                done()
            }
            // Unlike the launch flood, this cover fades in by alpha over the whole screen instead
            // of growing as a circle.
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = fill.value }.background(floodColor))
        }
    }
}
