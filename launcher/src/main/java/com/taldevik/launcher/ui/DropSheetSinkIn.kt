/*
 * Suspending step that animates state.sink to 1 using Motion.tw(260).
 */
package com.taldevik.launcher.ui

private class DropSheetSinkIn(private val state: DropSheetState) {
    suspend operator fun invoke() {
        state.sink.animateTo(1f, Motion.tw(260))
    }
}
