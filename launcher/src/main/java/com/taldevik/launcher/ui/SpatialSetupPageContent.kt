/*
 * Builds a composable lambda that renders the spatial-tracking setup as a scrollable settings page
 * inside a BoxWithConstraintsScope, publishing a narrow-pane flag that every nested row can read.
 * The caller supplies read-only state (tracking status, preview bitmap, calibration progress,
 * camera message and request flag, performance flags) plus mutable holders for the distance
 * choice, diagnostics visibility and restart confirmation. User input leaves the page either
 * through those holders or through SpatialSetupActions callbacks. The diagnostics group grows into
 * timing, frame counts, performance toggles and capture and restart actions only while its toggle
 * is on.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

/**
 * The spatial-tracking screen, as a no-title settings page. Back returns
 * to Settings, and actions live on the focusable rows.
 *
 * Whether the pane counts as narrow is decided per composition from the
 * measured width.
 */
internal fun spatialSetupPageContent(
    actions: SpatialSetupActions,
    host: MenuHost,
    status: SpatialTrackingStatus,
    preview: Bitmap?,
    progress: SpatialCalibrationProgress,
    cameraMessage: String?,
    cameraRequested: Boolean,
    distanceChoice: MutableState<CalibrationDistance>,
    diagnostics: MutableState<Boolean>,
    gpuEnabled: Boolean,
    liteEnabled: Boolean,
    adaptiveEnabled: Boolean,
    halfRateEnabled: Boolean,
    confirmRestart: MutableState<Boolean>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    CompositionLocalProvider(LocalNarrowPane provides (maxWidth < narrowPaneWidth)) {
        // The page has no title and an empty footer, and both back navigation and the closing
        // button below call the same actions.done callback.
        SettingsPage(
            host = host,
            title = null,
            onBack = actions.done,
            scrollable = true,
            footer = {},
            modifier = Modifier.testTag("spatial-setup-page"),
        ) {
                SettingsGroup(stringResource(R.string.glasses_tracking)) {
                    // This composable is called directly with status, preview and actions, while
                    // the groups below call helpers that return a lambda first.
                    SpatialSetupGroupContent(status, preview, actions)
                }
                SettingsGroup(stringResource(R.string.spatial_prepare)) {
                    // PrintActionRow returns a lambda, which is then invoked with the group's
                    // receiver so its rows render inside this group.
                    PrintActionRow(actions)(this)
                }
                SettingsGroup(stringResource(R.string.spatial_capture_group)) {
                    // The same two-step call applies here: the returned lambda gets the current
                    // progress, status, camera message and request flag, and is invoked with the
                    // group receiver.
                    CalibrationRows(progress, status, cameraMessage, cameraRequested, actions)(this)
                }
                SettingsGroup(stringResource(R.string.spatial_distance_group)) {
                    // DistanceRows also receives the distanceChoice holder itself rather than its
                    // value, so it can read and change the selected distance.
                    DistanceRows(host, distanceChoice, progress, status, cameraRequested, actions)(this)
                }
                SettingsGroup(stringResource(R.string.spatial_diagnostics)) {
                    val diagnosticsOpen = diagnostics.value
                    // The change handler is remembered and keyed on the diagnostics holder, so it
                    // stays the same instance across recompositions until a different holder is
                    // passed in.
                    ToggleRow(
                        host = host,
                        key = "spatial-diagnostics",
                        title = stringResource(R.string.spatial_show_diagnostics),
                        subtitle = stringResource(R.string.spatial_diagnostics_hint),
                        checked = diagnosticsOpen,
                        onValueChange = remember(diagnostics) { { value: Boolean -> diagnostics.value = value } },
                    )
                    // Flipping the toggle writes diagnostics.value, which triggers a recomposition
                    // that adds or removes every row in this block.
                    if (diagnostics.value) {
                        SettingsRow(
                            title = stringResource(R.string.spatial_camera_timing),
                            subtitle = stringResource(R.string.spatial_timing_values, status.cameraHz, status.frameAgeMs, status.processingMs),
                        ) {}
                        val handLoad = stringResource(R.string.spatial_hand_input)
                        // cameraCopyPermille is per thousand camera frames: shown as a rate and as a percentage.
                        val handValue = if (status.cameraHz > 0f) {
                            // For example, cameraHz 30 with cameraCopyPermille 250 gives 30 × 250
                            // / 1000 = 7.5 as the rate and 250 / 10 = 25.0 as the percentage.
                            stringResource(
                                R.string.spatial_input_values,
                                status.cameraHz * status.cameraCopyPermille / 1_000f,
                                status.cameraCopyPermille / 10f,
                            )
                        } else {
                            // While cameraHz is zero or below, no rate can be computed, so a
                            // waiting message replaces the numbers.
                            stringResource(R.string.spatial_wait_timing)
                        }
                        SettingsRow(title = handLoad, subtitle = handValue) {}
                        SettingsRow(
                            title = stringResource(R.string.spatial_frames),
                            subtitle = stringResource(R.string.spatial_frame_counts, status.frames, status.dropped, status.rateLimitedFrames),
                        ) {}
                        // The checked state comes only from gpuEnabled, so the switch changes
                        // position only after the caller handles actions.gpu and passes a new
                        // value.
                        ToggleRow(
                            host = host,
                            key = "spatial-gpu",
                            title = stringResource(R.string.spatial_gpu),
                            subtitle = stringResource(R.string.spatial_gpu_hint),
                            checked = gpuEnabled,
                            onValueChange = actions.gpu,
                        )
                        ToggleRow(
                            host = host,
                            key = "spatial-lite",
                            title = stringResource(R.string.spatial_lite),
                            subtitle = stringResource(R.string.spatial_lite_hint),
                            checked = liteEnabled,
                            onValueChange = actions.lite,
                        )
                        ToggleRow(
                            host = host,
                            key = "spatial-adaptive-rate",
                            title = stringResource(R.string.spatial_adaptive),
                            subtitle = stringResource(R.string.spatial_adaptive_hint),
                            checked = adaptiveEnabled,
                            onValueChange = actions.adaptive,
                        )
                        // The half-rate toggle is shown only while adaptive rate is off; hiding it
                        // leaves halfRateEnabled untouched here.
                        if (!adaptiveEnabled) {
                            ToggleRow(
                                host = host,
                                key = "spatial-half-rate",
                                title = stringResource(R.string.spatial_half_rate),
                                subtitle = stringResource(R.string.spatial_half_rate_hint),
                                checked = halfRateEnabled,
                                onValueChange = actions.halfRate,
                            )
                        }
                        // Frame saving is forwarded straight to actions.saveFrame, with no
                        // confirmation step.
                        ActionRow(
                            title = stringResource(R.string.spatial_diagnostic_capture),
                            hint = stringResource(R.string.spatial_diagnostic_capture_hint),
                            actionLabel = stringResource(R.string.spatial_save_frame),
                            onClick = actions.saveFrame,
                        )
                        // Pressing restart only sets confirmRestart to true; this page starts no
                        // restart itself.
                        ActionRow(
                            title = stringResource(R.string.spatial_restart_tracking),
                            hint = stringResource(R.string.spatial_restart_hint),
                            actionLabel = stringResource(R.string.spatial_restart),
                            onClick = remember { { confirmRestart.value = true } },
                        )
                    }
                }
                // Sets a fixed 16 dp gap between the last group and the closing button.
                Spacer(Modifier.height(16.dp))
                // An explicit way back to Settings at the foot of the page.
                SecondaryButton(
                    text = stringResource(R.string.setup_check_done),
                    onClick = actions.done,
                )
        }
    }
}
