/*
 * Callback that passes a Steam integration feature from the mode sheet to the activity's
 * configureIntegration.
 */
package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

internal class ModeSheetConfigureFeature (private val activity: FrontEndActivity) :
    (SteamIntegration.Feature) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature) {
        activity.configureIntegration(feature)
    }
}
