package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/** Springs the ride value up to 1. */
internal suspend fun dropSheetRideAnimation(state: DropSheetState) =
    state.ride.animateTo(1f, Motion.sp(0.7f, 380f))

/** After a short delay, springs the ride back to rest with a bouncy spring. */
internal suspend fun animateRide(state: DropSheetState) {
    delay(Motion.ms(100))
    state.ride.animateTo(0f, Motion.sp(0.55f, 300f))
}
