/*
 * Maps the stereo and VR flags to a display profile, then to the resolution key saved for that
 * profile, and looks that key up among the resolutions the glasses report.
 */
package com.taldevik.launcher.glasses

object GlassesDisplayModes {
    /**
     * VR takes precedence over stereo, so vr=true yields VR whatever stereo is.
     */
    fun profile(stereo: Boolean, vr: Boolean) = when {
        vr -> GlassesDisplayProfile.VR
        stereo -> GlassesDisplayProfile.THREE_D
        else -> GlassesDisplayProfile.TWO_D
    }

    fun choice(settings: GlassesSettings, profile: GlassesDisplayProfile) = when (profile) {
        GlassesDisplayProfile.TWO_D -> settings.resolution2d
        GlassesDisplayProfile.THREE_D -> settings.resolution3d
        GlassesDisplayProfile.VR -> settings.resolutionVr
    }

    fun selected(
        settings: GlassesSettings,
        state: GlassesState,
        stereo: Boolean = state.sbs,
        vr: Boolean = state.vrActive,
    ): GlassesResolution? {
        // An empty VR key falls back to the non-VR choice; for example, vr=true and stereo=true
        // with no VR key uses resolution3d.
        val key = choice(settings, profile(stereo, vr)).ifEmpty {
            if (vr) choice(settings, profile(stereo, false)) else ""
        }
        // Returns null when no reported resolution has that key.
        return state.resolutions.firstOrNull { it.key == key }
    }
}
