package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus
import com.taldevik.launcher.R

@Composable
fun SpatialSetupScreen(
    status: SpatialTrackingStatus,
    progress: SpatialCalibrationProgress,
    bitmap: Bitmap?,
    message: String,
    actions: SpatialSetupActions,
    gpuEnabled: Boolean = false,
    handLiteEnabled: Boolean = false,
    handHalfRateEnabled: Boolean = true,
    handAdaptiveInputEnabled: Boolean = true,
) {
    val menuHost = rememberMenuHost()
    // The chosen calibration distance survives configuration changes and process recreation; it
    // starts at 12 inches.
    val selectedDistance = rememberSaveable { mutableStateOf(CalibrationDistance.INCHES_12) }
    val showReset = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open reset confirmation is dropped on recreation rather than restored.
    val confirmReset = remember { mutableStateOf(false) }
    // Calibration can only run while tracking is valid, the cameras are in sync and no solve/validation is running
    val calibrationReady = status.trackingValid && status.synchronized && !progress.solving && !progress.validating

    Surface(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        color = MaterialTheme.colorScheme.background
    ) {
        SpatialSetupScreenLambda(
            actions,
            menuHost,
            status,
            bitmap,
            progress,
            message,
            calibrationReady,
            selectedDistance,
            showReset,
            gpuEnabled,
            handLiteEnabled,
            handAdaptiveInputEnabled,
            handHalfRateEnabled,
            confirmReset
        )()
    }

    // The dialog sits outside the Surface so it overlays the whole screen; confirming closes it
    // before calling restart.
    if (confirmReset.value) {
        // Dismissing by back or outside tap clears the flag the same way as Cancel, so restart
        // runs only from the confirm button.
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset.value = false
                        actions.restart()
                    },
                    modifier = Modifier.focusGlide(CircleShape),
                    content = { Text(stringResource(R.string.spatial_reset_confirm)) }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmReset.value = false },
                    modifier = Modifier.focusGlide(CircleShape),
                    content = { Text(stringResource(R.string.spatial_cancel)) }
                )
            },
            title = { Text(stringResource(R.string.spatial_reset_title)) },
            text = { Text(stringResource(R.string.spatial_reset_body)) }
        )
    }
}

@Composable
fun HandCalibrationStatus(status: SpatialTrackingStatus) {
    val label: Int
    val hint: Int
    // Order matters: a "luma-ultra-base" source wins even when calibrationVerified is false, and
    // only then is verification checked.
    when {
        status.calibrationSource == "luma-ultra-base" -> {
            label = R.string.glasses_hands_base
            hint = R.string.glasses_hands_base_hint
        }
        status.calibrationVerified -> {
            label = R.string.glasses_hands_calibration_verified
            hint = R.string.glasses_hands_ready_hint
        }
        else -> {
            label = R.string.glasses_hands_calibration_required
            hint = R.string.glasses_hands_calibration_required_hint
        }
    }
    // The row has nothing to expand; only label and hint change.
    SettingsRow(stringResource(label), stringResource(hint), expandableContent = {})
}
