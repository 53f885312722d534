package com.taldevik.launcher.ui

/** Tweens the sink back to rest. */
internal suspend fun animateSink(state: DropSheetState) {
    state.sink.animateTo(0f, Motion.tw(300))
}
