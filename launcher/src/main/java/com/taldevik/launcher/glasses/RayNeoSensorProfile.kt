/*
 * Chooses the mounting that RayNeoSensorAxes needs from whether the glasses are GT and which board
 * they report. Non-GT glasses ignore the board id. GT board 0x40 gets no tilt and the standard
 * axes. Any other GT board gets the 15° tilt with the GT Max axes.
 */
package com.taldevik.launcher.glasses

/**
 * How the IMU sits in one kind of glasses: its tilt about the glasses' x axis, and whether the
 * board uses the GT Max axis order (see [RayNeoSensorAxes]).
 */
data class RayNeoSensorProfile(val rotationXDeg: Float, val gtMaxAxes: Boolean) {
    companion object {
        /** GT glasses on board 0x40 use the standard mounting; other GT boards the GT Max one. */
        const val GT_STANDARD_BOARD = 0x40

        private val AIR = RayNeoSensorProfile(0f, false)
        private val GT_STANDARD = RayNeoSensorProfile(0f, false)
        private val GT_MAX = RayNeoSensorProfile(GT_MAX_TILT_DEG, true)

        fun forDevice(gt: Boolean, boardId: Int): RayNeoSensorProfile = when {
            !gt -> AIR
            boardId == GT_STANDARD_BOARD -> GT_STANDARD
            else -> GT_MAX
        }

        private const val GT_MAX_TILT_DEG = 15f
    }
}
