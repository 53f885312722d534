package com.taldevik.launcher.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** After a short pause, starts the landing animations side by side. */
internal suspend fun CoroutineScope.dropSheetStartAnimations(state: DropSheetState) {
    // Launched children start only after this pause, while the phases launched alongside this call
    // already run.
    delay(Motion.ms(120))
    // Each launch runs concurrently, so total time is the longest animation, not their sum.
    launch { dropSheetPhase1(state) }
    launch { dropSheetPhase2(state) }
    launch { dropSheetPhase3(state) }
    launch { dropSheetRideAnimation(state) }
    launch { dropSheetHotPulse(state) }
}
