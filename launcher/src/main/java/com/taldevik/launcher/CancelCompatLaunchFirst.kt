/*
 * Function object that calls the activity's cancelCompatLaunch each time it is invoked.
 */
package com.taldevik.launcher

internal class CancelCompatLaunchFirst (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelCompatLaunch()
    }
}
