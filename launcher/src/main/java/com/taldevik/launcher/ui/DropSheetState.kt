package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drag state for the drop sheet. [progress] follows the finger directly,
 * then [settle] animates the sheet open or shut from where it was let go.
 */
class DropSheetState(private val scope: CoroutineScope) {
    val pull = Animatable(0f)
    val lift = Animatable(0f)
    val ride = Animatable(0f)
    val sink = Animatable(0f)
    val hot = Animatable(1f)
    val lipShow = Animatable(0f)
    val lipGone = Animatable(0f)
    val pieces = List(12) { Animatable(0f) }

    var open by mutableStateOf(false)
    var shown by mutableStateOf(false)
    var lipBack by mutableStateOf(false)
    var progress = 0f // 0 shut, 1 open, past 1 = stretched
        private set

    var tab by mutableStateOf(0)
    var travel by mutableStateOf(1)
    var travelPx = 1f
    var settledByDrag = false

    private var dragJob: Job? = null

    /** A hand is on the sheet. */
    var engaged = false
        private set
    private var from = 0f

    fun cancelDrag() { dragJob?.cancel(); dragJob = null }

    fun reset() {
        cancelDrag()
        engaged = false
        settledByDrag = false
        open = false
        shown = false
        lipBack = false
        scope.launch {
            for (a in listOf(pull, lift, ride, sink, lipGone)) a.snapTo(0f)
            for (p in pieces) p.snapTo(0f)
            hot.snapTo(1f)
        }
    }

    fun beginDrag() {
        cancelDrag()
        settledByDrag = false
        engaged = true
        // Remembered so settle can pick its threshold from the state the drag began in.
        from = if (open) 1f else 0f
        progress = from
        if (!open) shown = true
    }

    /** Converts a finger delta in pixels into progress, allowing a slight overshoot past open. */
    fun drag(dy: Float) {
        // A drag of travelPx pixels moves progress by 1; the 1.04 cap lets the sheet stretch 4%
        // past open.
        follow((progress + dy / travelPx).coerceIn(0f, 1.04f))
    }

    fun follow(p: Float) {
        progress = p
        scope.launch {
            lift.snapTo(p)
            ride.snapTo(p)
            // Overshoot past 1 reaches lift and ride, while sink and the pieces stop at fully
            // open.
            sink.snapTo(p.coerceIn(0f, 1f))
            hot.snapTo(0f)
            lipGone.snapTo(1f)
            for (x in pieces) x.snapTo(p.coerceIn(0f, 1f))
        }
    }

    /** Hands go. A flick past [flick] decides; otherwise how far the sheet was dragged from where it started. */
    fun settle(v: Float, flick: Float) {
        engaged = false
        // With no flick, the drag threshold depends on the starting state: from open, progress
        // must stay above 0.7 to remain open; from shut, it must pass 0.3. A sheet started open
        // and released at 0.5 closes, one started shut and released at 0.5 opens.
        val opens = v > flick || (!(v < -flick) && if (from > 0.5f) progress > 0.7f else progress > 0.3f)
        settledByDrag = true

        cancelDrag()
        dragJob = scope.launch {
            val to = if (opens) 1f else 0f

            // Waits for every child animation, including the last staggered piece, before the
            // close cleanup below runs.
            coroutineScope {
                launch { lift.animateTo(to, Motion.sp(if (opens) 0.7f else 1f, 380f)) }
                launch { ride.animateTo(to, Motion.sp(if (opens) 0.7f else 0.55f, if (opens) 380f else 300f)) }
                launch { sink.animateTo(to, Motion.tw(220)) }
                pieces.forEachIndexed { i, piece ->
                    launch {
                        // pieces come in staggered when opening, all at once when closing
                        if (opens) delay(Motion.ms(i * 35))
                        piece.animateTo(to, Motion.tw(if (opens) 200 else 90))
                    }
                }
            }

            // Opening leaves shown, lipGone and hot as the drag set them; only a close restores
            // them.
            if (opens) return@launch

            shown = false
            lipGone.snapTo(0f)
            hot.snapTo(1f)
            lipBack = false
        }
        // Assigning open only on change avoids notifying readers of the state when nothing
        // changed.
        if (open != opens) open = opens
        // already in that state: nothing was settled by the drag
        else settledByDrag = false
    }
}
