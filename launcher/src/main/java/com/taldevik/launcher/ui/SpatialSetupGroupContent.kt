/*
 * Shows the spatial tracking part of the settings group from a status snapshot, an optional bitmap
 * and an actions holder, holding no state of its own. The head tracking row comes first, then the
 * preview image when one is given, then the camera sync row.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.glasses.SpatialTrackingStatus
import com.taldevik.launcher.R

// Head tracking row, optional camera preview and camera sync row shown inside the settings group
@Composable
internal fun ColumnScope.SpatialSetupGroupContent(
    status: SpatialTrackingStatus,
    preview: Bitmap?,
    actions: SpatialSetupActions
) {
    // While a recenter is pending, the button is disabled and shows a waiting label, so
    // actions.recenter cannot fire again until the status clears the flag.
    SettingsRow(
        stringResource(R.string.glasses_head_tracking),
        status.message.ifEmpty { stringResource(R.string.spatial_disabled) },
        last = true,
        expandableContent = {
            SecondaryButton(
                if (status.recenterPending) stringResource(R.string.spatial_wait_tracking) else stringResource(R.string.cardboard_recenter_button),
                !status.recenterPending,
                onClick = actions.recenter
            )
        }
    )
    preview?.let {
        // The aspect ratio comes from the bitmap itself: 640x480 gives 1.333, so the full-width
        // image keeps its proportions.
        Image(
            it.asImageBitmap(),
            stringResource(R.string.spatial_cameras_description),
            Modifier.fillMaxWidth().padding(12.dp).aspectRatio(
                it.width.toFloat() / it.height
            )
        )
    }
    // The subtitle depends only on status.synchronized.
    SettingsRow(
        stringResource(R.string.spatial_camera_sync),
        if (status.synchronized) stringResource(R.string.spatial_ready) else stringResource(R.string.spatial_sync_hint),
        expandableContent = {}
    )
}
