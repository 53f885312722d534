/*
 * Signals a rejected alignment, keeping the raw deviation and a localized message formatted by
 * SpatialMeasurements.validation.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import com.taldevik.launcher.R

class CalibrationAlignmentException(
    context: Context,
    val deviation: Float,
) : IllegalArgumentException(
    context.getString(R.string.spatial_alignment_error, SpatialMeasurements.validation(deviation)),
)
