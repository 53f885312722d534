/*
 * Adapts SpatialMeasurements.height into an Int-to-String function by delegating each value
 * unchanged.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.SpatialMeasurements

private class SpatialHeightLabel(private val spatial: SpatialMeasurements) : (Int) -> String {
    override fun invoke(v: Int) = spatial.height(v)
}
