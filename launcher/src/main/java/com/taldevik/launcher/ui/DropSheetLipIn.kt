/*
 * Suspending step that animates state.lipGone to 1 using Motion.tw(140).
 */
package com.taldevik.launcher.ui

private class DropSheetLipIn(private val state: DropSheetState) {
    suspend operator fun invoke() {
        state.lipGone.animateTo(1f, Motion.tw(140))
    }
}
