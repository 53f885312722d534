package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/** After a short delay, springs the lift back to rest. */
internal suspend fun animateLift(state: DropSheetState) {
    delay(Motion.ms(60))
    state.lift.animateTo(0f, Motion.sp(1f, 380f))
}
