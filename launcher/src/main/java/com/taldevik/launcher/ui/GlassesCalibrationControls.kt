/*
 * Shows a settings row that opens a glasses calibration dialog, and a second row, with a
 * confirmation dialog, for resetting a saved calibration. The dialog text follows state.phase and
 * shows progress while state.running is true. Its confirm button starts calibration, or finishes
 * it once the phase is SAVED. Every way of closing the main dialog calls onCancel, and so does
 * leaving composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationPhase
import com.taldevik.launcher.glasses.GlassesCalibrationState

@Composable
fun GlassesCalibrationControls(
    state: GlassesCalibrationState,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
) {
    // shown controls the calibration dialog and confirmReset controls the reset confirmation. Both
    // are plain remembered state, so they start false again whenever this composable re-enters
    // composition.
    var shown by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // rememberUpdatedState makes the dispose callback call the latest onCancel, not the lambda
    // captured on the first composition. The Unit key means the effect is never restarted, so
    // onDispose runs only when this composable leaves composition.
    val currentOnCancel by rememberUpdatedState(onCancel)
    DisposableEffect(Unit) { onDispose { currentOnCancel() } }

    // The open action calls onCancel before showing the dialog, so each opening follows a cancel
    // call.
    ActionRow(
        title = stringResource(R.string.glasses_calibration),
        hint = stringResource(
            if (state.saved) R.string.glasses_calibration_saved_hint
            else R.string.glasses_calibration_hint
        ),
        actionLabel = stringResource(R.string.glasses_calibration_open),
        onClick = {
            onCancel()
            shown = true
        },
    )
    // The reset row appears only when a calibration is saved and none is running, so a reset
    // cannot be requested in the middle of a run.
    if (state.saved && !state.running) {
        ActionRow(
            title = stringResource(R.string.glasses_calibration_reset),
            hint = null,
            actionLabel = stringResource(R.string.glasses_calibration_reset_button),
            onClick = { confirmReset = true },
        )
    }

    // Only the confirm button calls onReset. Dismissing the dialog or pressing cancel just clears
    // the flag.
    if (confirmReset) {
        GlideAlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(R.string.glasses_calibration_reset)) },
            text = { Text(stringResource(R.string.glasses_calibration_reset_hint)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onReset()
                        confirmReset = false
                    },
                    modifier = Modifier.focusGlide(CircleShape),
                ) { Text(stringResource(R.string.glasses_calibration_reset_button)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmReset = false },
                    modifier = Modifier.focusGlide(CircleShape),
                ) { Text(stringResource(R.string.dialog_cancel)) }
            },
        )
    }

    if (shown) {
        GlideAlertDialog(
            onDismissRequest = { onCancel(); shown = false },
            title = { Text(stringResource(R.string.glasses_calibration)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The when is used as an argument, so it must cover every CalibrationPhase.
                    // Adding a phase requires a new branch here.
                    Text(
                        stringResource(
                            when (state.phase) {
                                CalibrationPhase.IDLE -> R.string.glasses_calibration_instructions
                                CalibrationPhase.SETTLING -> R.string.glasses_calibration_settling
                                CalibrationPhase.COLLECTING -> R.string.glasses_calibration_collecting
                                CalibrationPhase.MOVING -> R.string.glasses_calibration_moving
                                CalibrationPhase.TURN_OVER -> R.string.glasses_calibration_turn_over
                                CalibrationPhase.SAVED -> R.string.glasses_calibration_complete
                                CalibrationPhase.FAILED -> R.string.glasses_calibration_failed
                            }
                        )
                    )
                    if (state.running) {
                        // state.progress is treated as a percentage and divided by 100f for the
                        // indicator's 0 to 1 range. For example, 45 gives 0.45 on the bar and
                        // "45%" in the text.
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                        )
                        Text("${state.progress}%")
                    }
                }
            },
            confirmButton = {
                if (!state.running) {
                    // The confirm button is omitted while running, which leaves only cancel. In
                    // SAVED it calls onDone, then onCancel, then closes. In every other phase,
                    // including FAILED, it calls onStart, so the same button also retries.
                    TextButton(
                        onClick = {
                            if (state.phase == CalibrationPhase.SAVED) { onDone(); onCancel(); shown = false }
                            else onStart()
                        },
                        modifier = Modifier.focusGlide(CircleShape),
                    ) {
                        Text(
                            stringResource(
                                if (state.phase == CalibrationPhase.SAVED) R.string.glasses_calibration_done
                                else R.string.glasses_calibration_start
                            )
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { onCancel(); shown = false },
                    modifier = Modifier.focusGlide(CircleShape),
                ) {
                    // Cancel follows the same path as onDismissRequest: onCancel, then hide.
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
        )
    }
}
