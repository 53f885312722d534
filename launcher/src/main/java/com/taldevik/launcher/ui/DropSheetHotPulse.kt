package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/** Flashes the hot value to full, holds briefly, then fades it back out. */
internal suspend fun dropSheetHotPulse(state: DropSheetState) {
    // Snapping first makes the pulse start at full even if a previous pulse left it partway.
    state.hot.snapTo(1f)
    delay(Motion.ms(100))
    state.hot.animateTo(0f, Motion.tw(200))
}
