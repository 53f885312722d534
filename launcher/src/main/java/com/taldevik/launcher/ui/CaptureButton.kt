/*
 * Shows the capture button, whose label switches while a capture is running.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.SpatialCalibrationProgress

internal class CaptureButton(
        private val progress: SpatialCalibrationProgress,
        private val ready: Boolean,
        private val actions: SpatialSetupActions,
    ) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            val label =
                if (progress.capturing) stringResource(R.string.spatial_capturing)
                else stringResource(R.string.spatial_capture)
            // Clickable only when ready, collecting and not already capturing, so the button stays
            // disabled for the whole capture and returns once capturing goes false.
            SecondaryButton(
                text = label,
                enabled = ready && progress.collecting && !progress.capturing,
                onClick = actions.capture,
            )
        }
    }
