package com.taldevik.launcher.glasses

/**
 * User-facing glasses settings.
 *
 * [refreshHz] / [sbsHz] are user choices. [resolution2d] / [resolution3d] / [resolutionVr]
 * are resolution strings per mode; empty = not set.
 */
data class GlassesSettings(
    val refreshHz: Int = 120,
    val sbsHz: Int = 60,
    // "" = not set
    val resolution2d: String = "",
    val resolution3d: String = "",
    val resolutionVr: String = "",
    val sunblock: Boolean? = null, // null = leave device default
    val gameOnGlasses: Boolean = true,
    val headTracking: Boolean = true,
    val auto3d: Boolean = false,
    // 2D-mode content type:
    //   0 = [PICTURE_AUTO]
    //   1 = [PICTURE_SCREEN]
    //   2 = [PICTURE_SBS]
    val picture3d: Int = 0,
    val screenWidthDm: Int = 20,     // 2.0 m screen width, decimetres
    val screenDistanceDm: Int = 30,  // 3.0 m distance, decimetres
    val vrFovDeg: Int = VR_FOV_DEFAULT, // VR field of view in degrees
    val positionalTracking: Boolean = false,
    val handControllers: Boolean = false,
    val joyConTracking: Boolean = false,
    val steadyHandAim: Boolean = false,
    val eyeHeightCm: Int = 160,      // Eye height (cm)
) {
    /** True when Screen-3D is combined with head tracking (3DoF). */
    val screen3dof: Boolean get() = picture3d == PICTURE_SCREEN && headTracking

    /**
     * screen3dof is true only when picture3d holds PICTURE_SCREEN and head tracking is on;
     * PICTURE_AUTO or PICTURE_SBS never enable it.
     */
    companion object {
        /** Values of [picture3d]. */
        const val PICTURE_AUTO = 0
        const val PICTURE_SCREEN = 1
        /**
         * These three values must stay distinct, since picture3d is compared against them.
         */
        const val PICTURE_SBS = 2

        /**
         * The vrFovDeg field of view range is 24 to 90 degrees. The data class does not clamp
         * vrFovDeg, so callers must keep it inside this range.
         */
        const val VR_FOV_MIN = 24
        const val VR_FOV_MAX = 90
        /**
         * The vrFovDeg default.
         */
        const val VR_FOV_DEFAULT = 90
    }
}
