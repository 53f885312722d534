package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

/**
 * Function object passing the chosen integration feature straight to the activity.
 */
internal class ModeSheetConfigureFeature (private val activity: FrontEndActivity) :
    (SteamIntegration.Feature) -> Unit {
    override fun invoke(p1: SteamIntegration.Feature) {
        activity.configureIntegration(p1)
    }
}
