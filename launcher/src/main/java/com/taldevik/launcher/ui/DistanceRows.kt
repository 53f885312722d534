/*
 * Lets the user pick a calibration distance, measure the camera-to-board distance against it, and
 * see hand calibration status. The selected distance lives in a MutableState shared with
 * ValidateButton. The choice made in the selector row is therefore the value that validation reads
 * when tapped.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

/** Distance selector + camera/board measurement + hand calibration readout. */
internal class DistanceRows(
        private val host: MenuHost,
        private val distance: MutableState<CalibrationDistance>,
        private val progress: SpatialCalibrationProgress,
        private val status: SpatialTrackingStatus,
        private val ready: Boolean,
        private val actions: SpatialSetupActions,
    ) : @Composable (ColumnScope) -> Unit {
        @Composable
        override fun invoke(scope: ColumnScope) {
            // The options pair every CalibrationDistance entry with its localized label. The
            // selection setter is remembered per distance state, so recomposition reuses the same
            // lambda unless a different state object is passed in.
            ChoiceRow(
                host = host,
                key = "calibration-distance",
                title = stringResource(R.string.spatial_distance),
                subtitle = stringResource(R.string.spatial_distance_hint),
                options = CalibrationDistance.entries.map { it to stringResource(it.labelRes) },
                selected = distance.value,
                onSelected = remember(distance) {
                    { selection: CalibrationDistance -> distance.value = selection }
                },
            )
            // A validation message, once present, replaces the hint. Otherwise the hint names the
            // label of the currently selected distance, so it follows the selector.
            SettingsRow(
                title = stringResource(R.string.spatial_camera_board_distance),
                subtitle = progress.validationMessage
                    ?: stringResource(
                        R.string.spatial_measure_hint,
                        stringResource(distance.value.labelRes),
                    ),
                stacked = true,
                trailing = { ValidateButton(progress, ready, actions, distance)() },
            )
            HandCalibrationStatus(status)
            // An empty hand status string falls back to the hands-off text, and the empty trailing
            // slot leaves this row without a control.
            SettingsRow(
                title = stringResource(R.string.glasses_hands_group),
                subtitle = status.handStatus.ifEmpty { stringResource(R.string.spatial_hands_off) },
                trailing = {},
            )
        }
    }
