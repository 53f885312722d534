package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The app's animation timing. [scale] is the animation speed setting: every duration and delay is multiplied
 * by it, and 0 turns animations off (they end at once).
 */
object Motion {
    var scale by mutableFloatStateOf(1f)

    /** A tween of [duration] ms after [delay] ms. */
    fun <T> tw(duration: Int, delay: Int = 0, easing: Easing = FastOutSlowInEasing): FiniteAnimationSpec<T> =
        if (scale == 0f) snap() else tween((duration * scale).roundToInt(), (delay * scale).roundToInt(), easing)

    /** A spring with this damping [ratio] and stiffness; slower springs at a larger scale. */
    fun <T> sp(ratio: Float, stiff: Float = 380f): FiniteAnimationSpec<T> =
        if (scale == 0f) snap() else spring(ratio, stiff / (scale * scale))

    /** A delay of [ms] milliseconds at the animation speed. */
    fun ms(ms: Int): Long = (ms * scale).toLong()
}

/** Content that rises into place, the [index]-th of a staggered group. */
@Composable
fun Rise(index: Int, content: @Composable () -> Unit) {
    val lift = remember { Animatable(1f) }
    LaunchedEffect(Unit) { lift.animateTo(0f, Motion.tw(duration = 320, delay = index * 50)) }
    androidx.compose.foundation.layout.Box(
        Modifier.graphicsLayer {
            alpha = 1f - lift.value
            translationY = lift.value * 16.dp.toPx()
        },
    ) { content() }
}

/**
 * A column of rows that animate in and out. A row that leaves stays until its exit has run. [enter] gets the
 * row's index and whether it is new (added after the column first showed); [exit] the row, its index and the
 * number of rows.
 */
@Composable
fun <T> AnimatedRows(
    items: List<T>,
    key: (T) -> Any,
    enter: (index: Int, first: Boolean) -> EnterTransition,
    exit: (item: T, index: Int, size: Int) -> ExitTransition,
    content: @Composable (T, first: Boolean) -> Unit,
) {
    val rows = remember { mutableListOf<Pair<T, MutableTransitionState<Boolean>>>() }
    val initial = remember { items.map(key).toSet() }
    val keys = items.map(key)
    // rows that are gone and done exiting leave; the others stay in their place, new ones are added in order
    rows.removeAll { (item, state) -> key(item) !in keys && state.isIdle && !state.currentState }
    rows.forEach { (item, state) -> state.targetState = key(item) in keys }
    items.forEachIndexed { i, item ->
        val at = rows.indexOfFirst { key(it.first) == key(item) }
        if (at >= 0) rows[at] = item to rows[at].second
        else rows.add(i.coerceAtMost(rows.size), item to MutableTransitionState(false).apply { targetState = true })
    }
    Column {
        rows.toList().forEachIndexed { index, (item, state) ->
            key(key(item)) {
                val new = key(item) !in initial
                AnimatedVisibility(state, enter = enter(index, new), exit = exit(item, index, rows.size)) {
                    content(item, new)
                }
            }
        }
    }
}

/** A ring that pulses around the element, later for a larger [index]. */
fun Modifier.pulseRing(index: Int, color: Color): Modifier = composed {
    val pulse by rememberInfiniteTransition(label = "pulseRing").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1400, delayMillis = index * 120), RepeatMode.Restart), label = "pulse",
    )
    drawWithContent {
        drawContent()
        val grow = pulse * 6.dp.toPx()
        drawRoundRect(
            color.copy(alpha = (1f - pulse) * 0.6f),
            topLeft = androidx.compose.ui.geometry.Offset(-grow, -grow),
            size = androidx.compose.ui.geometry.Size(size.width + 2 * grow, size.height + 2 * grow),
            cornerRadius = CornerRadius(12.dp.toPx() + grow),
            style = Stroke(2.dp.toPx()),
        )
    }
}

/** Fades the start and end edges where [scroll] has more content beyond them. */
fun Modifier.edgeFade(scroll: ScrollState): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
        drawContent()
        val edge = 24.dp.toPx().coerceAtMost(size.width / 2)
        val start = if (scroll.value > 0) Color.Transparent else Color.Black
        val end = if (scroll.value < scroll.maxValue) Color.Transparent else Color.Black
        drawRect(
            Brush.horizontalGradient(
                0f to start, edge / size.width to Color.Black,
                1f - edge / size.width to Color.Black, 1f to end,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
