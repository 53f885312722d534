/*
 * Function object that calls the activity's openAppInfo each time it is invoked.
 */
package com.taldevik.launcher

internal class ModeSheetOpenAppInfo (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.openAppInfo()
    }
}
