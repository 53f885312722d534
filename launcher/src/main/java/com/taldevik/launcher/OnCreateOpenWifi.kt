/*
 * Function object that calls openWifiDiscoverySettings, the same action that ModeSheetOpenWifi
 * performs.
 */
package com.taldevik.launcher

internal class OnCreateOpenWifi (private val activity: FrontEndActivity) : () -> Unit {
    override fun invoke() {
        activity.openWifiDiscoverySettings()
    }
}
