package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

// Root content of the spatial setup screen: a full-size box whose content depends on its constraints.
internal class SpatialSetupScreenLambda(
    private val actions: SpatialSetupActions,
    private val host: MenuHost,
    private val status: SpatialTrackingStatus,
    private val preview: Bitmap?,
    private val progress: SpatialCalibrationProgress,
    private val message: String?,
    private val ready: Boolean,
    private val distanceState: MutableState<CalibrationDistance>,
    private val diagnosticsState: MutableState<Boolean>,
    private val gpu: Boolean,
    private val lite: Boolean,
    private val adaptive: Boolean,
    private val halfRate: Boolean,
    private val confirmRestartState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Every argument is passed on unchanged to spatialSetupPageContent, so this class only adds the
     * full-size BoxWithConstraints around it. The MutableState holders are handed over as holders
     * rather than read here. Because of that, the box content can both read and write the
     * calibration distance, the diagnostics toggle and the restart confirmation, and those writes
     * reach the caller that owns these states.
     */
    @Composable
    override fun invoke() = BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        content = spatialSetupPageContent(
            actions,
            host,
            status,
            preview,
            progress,
            message,
            ready,
            distanceState,
            diagnosticsState,
            gpu,
            lite,
            adaptive,
            halfRate,
            confirmRestartState
        )
    )
}
