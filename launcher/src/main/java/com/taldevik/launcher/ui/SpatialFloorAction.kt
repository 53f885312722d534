package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.Glasses

/** Sets the spatial floor on the glasses. */
private class SpatialFloorAction(private val glasses: Glasses) : () -> Unit {
    /**
     * Runs setSpatialFloor on the given glasses instance when invoked.
     */
    override fun invoke() = glasses.setSpatialFloor()
}
