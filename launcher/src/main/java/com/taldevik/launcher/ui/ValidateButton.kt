/*
 * Shows the distance check button, which sends the currently selected distance in meters to the
 * validate callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress

internal class ValidateButton(
        private val progress: SpatialCalibrationProgress,
        private val ready: Boolean,
        private val actions: SpatialSetupActions,
        private val distance: MutableState<CalibrationDistance>,
    ) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            val label =
                if (progress.validating) stringResource(R.string.spatial_checking_distance)
                else stringResource(R.string.spatial_validate)
            // The handler reads distance.value at click time rather than capturing it, so a later
            // selection is used without rebuilding the lambda. It is remembered per actions and
            // distance state.
            val onClick = remember(actions, distance) {
                { actions.validate(distance.value.meters) }
            }
            // Requires ready and a fitted result. Unlike the solve button, it does not disable
            // itself while validating; only its label changes.
            SecondaryButton(
                text = label,
                enabled = ready && progress.fitted,
                onClick = onClick,
            )
        }
    }
