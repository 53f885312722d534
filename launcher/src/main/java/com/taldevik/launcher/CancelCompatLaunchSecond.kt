/*
 * Function object that calls cancelCompatLaunch, exactly as CancelCompatLaunchFirst does.
 */
package com.taldevik.launcher

internal class CancelCompatLaunchSecond (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelCompatLaunch()
    }
}
