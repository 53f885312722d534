/*
 * Renders three stacked calibration rows in a column: start, view collection and alignment
 * solving. Each trailing slot builds a new button object and invokes it at once, passing along the
 * shared ready flag and action callbacks.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

internal class CalibrationRows(
    private val progress: SpatialCalibrationProgress,
    private val status: SpatialTrackingStatus,
    private val message: String?,
    private val ready: Boolean,
    private val actions: SpatialSetupActions,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        SettingsRow(
            title = stringResource(R.string.spatial_board_stationary),
            subtitle = stringResource(R.string.spatial_capture_hint),
            stacked = true,
            trailing = { StartButton(ready, actions)() },
        )
        SettingsRow(
            title = stringResource(R.string.spatial_views_count, progress.views),
            subtitle = when {
                // The checks run in priority order: invalid tracking outranks missing sync, which
                // outranks not collecting. The first failing check picks the subtitle. In the last
                // two cases a capture message, when present, replaces the generic hint.
                !status.trackingValid ->
                    stringResource(R.string.spatial_capture_paused, status.message)
                !status.synchronized -> stringResource(R.string.spatial_wait_sync)
                !progress.collecting ->
                    progress.captureMessage ?: stringResource(R.string.spatial_start_hint)
                else -> progress.captureMessage ?: stringResource(R.string.spatial_views_hint)
            },
            stacked = true,
            trailing = { CaptureButton(progress, ready, actions)() },
        )
        SettingsRow(
            title = stringResource(R.string.spatial_alignment),
            subtitle = message,
            stacked = true,
            trailing = { SolveButton(progress, actions)() },
        )
    }
}
