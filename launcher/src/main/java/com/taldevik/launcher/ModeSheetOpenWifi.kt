/*
 * Function object that calls the activity's openWifiDiscoverySettings each time it is invoked.
 */
package com.taldevik.launcher

internal class ModeSheetOpenWifi (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.openWifiDiscoverySettings()
    }
}
