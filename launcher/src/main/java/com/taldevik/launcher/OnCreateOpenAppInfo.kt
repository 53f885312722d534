/*
 * Function object that calls openAppInfo, the same action that ModeSheetOpenAppInfo performs.
 */
package com.taldevik.launcher

internal class OnCreateOpenAppInfo (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.openAppInfo()
    }
}
