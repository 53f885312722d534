package com.taldevik.launcher.ui

/** Springs the ride value up to 1. */
internal suspend fun dropSheetRideAnimation(state: DropSheetState) =
    state.ride.animateTo(1f, Motion.sp(0.7f, 380f))
