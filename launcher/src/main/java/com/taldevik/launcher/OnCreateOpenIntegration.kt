/*
 * Callback that passes an optional Steam integration feature, including null, to the activity's
 * openIntegration.
 */
package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

internal class OnCreateOpenIntegration (private val activity: FrontEndActivity) :
    (SteamIntegration.Feature?) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature?) {
        activity.openIntegration(feature)
    }
}
