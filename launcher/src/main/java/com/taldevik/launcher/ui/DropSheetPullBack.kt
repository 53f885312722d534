/*
 * Suspending step that pulls state.pull out to 24 with Motion.sp.
 */
package com.taldevik.launcher.ui

private class DropSheetPullBack(private val state: DropSheetState) {
    suspend operator fun invoke() {
        state.pull.animateTo(24f, Motion.sp(0.7f, 380f))
    }
}
