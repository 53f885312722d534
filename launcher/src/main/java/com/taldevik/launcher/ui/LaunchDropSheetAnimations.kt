package com.taldevik.launcher.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Starts every piece animation plus the lift, the ride, the sink and the lip
 *  release, all running in parallel. */
internal fun CoroutineScope.launchDropSheetAnimations(state: DropSheetState) = launch {
    // Each piece gets its own child coroutine, so pieces run together and cancelling the parent
    // job stops them all.
    state.pieces.forEach { piece -> launch { animatePiece(piece) } }
    launch { animateLift(state) }
    launch { animateRide(state) }
    launch { animateSink(state) }
    launch { releaseLip(state) }
}
