/*
 * Turns a one-finger horizontal drag into a page-turn callback with a direction of +1 or -1. The
 * PageSwipe object holds shared snapshot state. A positive locks value stops a gesture from
 * starting and also suppresses the callback at lift. The modifier reads the latest enabled and
 * onSwipe lambdas through updated state, so the pointer coroutine keyed on Unit never has to
 * restart.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

object PageSwipe {
    /**
     * Paging is blocked while this is above zero; the count is checked at first down and again at
     * lift.
     */
    var locks by mutableIntStateOf(0)
    var direction by mutableIntStateOf(0)
}

/**
 * Horizontal page-paging swipe. Fires once per completed gesture (on lift),
 * not per motion event, and does nothing while [PageSwipe.locks] is held.
 *
 * Observes [PointerEventPass.Final]. A drag only starts once it passes touch
 * slop and is more than [DRAG_RATIO] times as horizontal as vertical; on lift
 * it turns the page if the drag is still mostly horizontal and either went far
 * enough or was flung in the same direction.
 */
@Composable
fun Modifier.pageSwipe(enabled: () -> Boolean, onSwipe: (direction: Int) -> Unit): Modifier {
    // Needed because pointerInput(Unit) keeps its first coroutine, which would otherwise hold the
    // lambdas captured at first composition.
    val enabledState = rememberUpdatedState(newValue = enabled)
    val onSwipeState = rememberUpdatedState(newValue = onSwipe)
    return this.pointerInput(Unit) {
        val touchSlop = viewConfiguration.touchSlop
        // Thresholds are converted to pixels with the current density; at density 2, for example,
        // 72dp becomes 144px.
        val threshold = 72.dp.toPx()
        val flingIntentMin = 32.dp.toPx()
        val flingPageVelocity = 900.dp.toPx()
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture begin even when a child already consumed
            // the down event.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            if (!enabledState.value() || PageSwipe.locks > 0) return@awaitEachGesture
            val velocityTracker = VelocityTracker()
            velocityTracker.addPointerInputChange(down)
            var drag = Offset.Zero
            var swiping = false
            var event = awaitPointerEvent(PointerEventPass.Final)
            while (true) {
                // A second pointer ends the gesture without firing.
                if (event.changes.size > 1) return@awaitEachGesture
                // If the original pointer no longer appears in the event, the gesture is
                // abandoned.
                val c = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!c.pressed) {
                    if (swiping && PageSwipe.locks <= 0) {
                        val vx = velocityTracker.calculateVelocity().x
                        // Drag (-100, 60) passes because 100 > 90; drag (-100, 70) fails because
                        // 100 < 105.
                        val majorityHorizontal = abs(drag.x) > abs(drag.y) * 1.5f
                        val distanced = abs(drag.x) > threshold
                        // At density 1, a drag of -40px with vx of -1200px/s passes: it is over
                        // 32, faster than 900 and the same sign, even though it is under the 72px
                        // distance threshold.
                        val fledHere = abs(drag.x) > flingIntentMin &&
                            abs(vx) > flingPageVelocity &&
                            (vx > 0f) == (drag.x > 0f)
                        if (majorityHorizontal && (distanced || fledHere)) {
                            // A leftward drag (negative x) gives +1, and a rightward drag gives
                            // -1.
                            onSwipeState.value(if (drag.x < 0f) 1 else -1)
                        }
                    }
                    return@awaitEachGesture
                }
                // Until this gesture claims the pointer, a change consumed by another handler
                // hands the gesture off.
                if (!swiping && c.isConsumed) return@awaitEachGesture
                val dragDelta = c.position - c.previousPosition
                drag += dragDelta
                velocityTracker.addPointerInputChange(c)
                // With DRAG_RATIO 2, drag (30, 14) qualifies because 30 > 28, provided 30 also
                // exceeds the touch slop; drag (30, 16) does not.
                if (!swiping &&
                    abs(drag.x) > touchSlop &&
                    abs(drag.x) > abs(drag.y) * DRAG_RATIO
                ) {
                    swiping = true
                }
                // Once claimed, every later move of this pointer is consumed, so handlers that
                // check consumption ignore it.
                if (swiping) c.consume()
                event = awaitPointerEvent(PointerEventPass.Final)
            }
        }
    }
}

/**
 * The start ratio of 2 is stricter than the 1.5 checked at lift, so a drag may drift somewhat
 * vertical after it starts and still turn the page.
 */
private const val DRAG_RATIO = 2f
