package com.taldevik.launcher.ui

/** Ids of the tabs shown for the glasses. */
object GlassesTab {
    /**
     * DISPLAY is the fallback tab whenever the saved id is not offered.
     */
    const val DISPLAY = "display"
    const val HARDWARE = "hardware"
    const val CONTROLLERS = "controllers"
    const val TRACKING = "tracking"
    const val VR = "vr"
}
