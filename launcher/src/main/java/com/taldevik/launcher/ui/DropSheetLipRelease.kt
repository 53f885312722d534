package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/** After a delay, resets the lip and marks it as back. */
internal suspend fun releaseLip(state: DropSheetState) {
    delay(Motion.ms(420))
    // Reset the lip before lipBack goes true, so readers never see lipBack with the lip still
    // offset.
    state.lipGone.snapTo(0f)
    state.lipBack = true
}
