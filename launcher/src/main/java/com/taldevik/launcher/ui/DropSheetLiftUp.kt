/*
 * Suspending step that animates state.lift toward 1 with Motion.sp.
 */
package com.taldevik.launcher.ui

private class DropSheetLiftUp(private val state: DropSheetState) {
    suspend operator fun invoke() {
        state.lift.animateTo(1f, Motion.sp(0.7f, 380f))
    }
}
