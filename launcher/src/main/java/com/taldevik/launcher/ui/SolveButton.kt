/*
 * Shows the calculate button, whose label switches while solving runs.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.SpatialCalibrationProgress

internal class SolveButton(
        private val progress: SpatialCalibrationProgress,
        private val actions: SpatialSetupActions,
    ) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            val label =
                if (progress.solving) stringResource(R.string.spatial_calculating)
                else stringResource(R.string.spatial_calculate)
            // Enabled only with at least 24 views and with neither solving nor validating in
            // progress. With 23 views it stays disabled.
            SecondaryButton(
                text = label,
                enabled = !progress.solving && !progress.validating && progress.views >= 24,
                onClick = actions.solve,
            )
        }
    }
