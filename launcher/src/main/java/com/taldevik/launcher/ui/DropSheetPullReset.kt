/*
 * Suspending step that returns state.pull to 0 using Motion.sp(1f, 500f).
 */
package com.taldevik.launcher.ui

private class DropSheetPullReset(private val state: DropSheetState) {
    suspend operator fun invoke() {
        state.pull.animateTo(0f, Motion.sp(1f, 500f))
    }
}
