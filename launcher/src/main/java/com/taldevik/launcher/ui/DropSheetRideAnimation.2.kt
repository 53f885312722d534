package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/** After a short delay, springs the ride back to rest with a bouncy spring. */
internal suspend fun animateRide(state: DropSheetState) {
    delay(Motion.ms(100))
    state.ride.animateTo(0f, Motion.sp(0.55f, 300f))
}
