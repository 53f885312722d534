package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.StoreDownloadTier

/** Speed-tier selector + parallel-downloads count. */
@Composable
fun DownloadControls(s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Initial value comes from DownloadQueue; selections are written back to it.
    var selectedParallel by remember { mutableStateOf(DownloadQueue.parallel(ctx)) }

    // Each field is a composable lambda so the same content serves both layouts. Only one branch
    // runs, so each field is composed once.
    val speedField: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.setup_stores_speed), color = colors.onSurfaceVariant, fontSize = 12.sp)
            SegmentedTabs(
                options = StoreDownloadTier.ALL.map { it.id to stringResource(it.label) },
                selected = s.gameStoresSpeedTier,
                onSelect = { a.onGameStoresSpeedTier(it) },
            )
        }
    }
    val parallelField: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.stores_parallel), color = colors.onSurfaceVariant, fontSize = 12.sp)
            // Unlike the speed tier, which goes through FrontEndState and its action, the parallel
            // count is read and written directly through DownloadQueue. Only 1, 2 or 3 can be
            // picked.
            SegmentedTabs(
                options = listOf(1, 2, 3).map { it to it.toString() },
                selected = selectedParallel,
                onSelect = { selectedParallel = it; DownloadQueue.setParallel(ctx, it) },
            )
        }
    }

    // The layout switches on the width given to this box, not the screen width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 460dp or wider, the fields sit side by side. Narrower widths stack them.
        if (maxWidth >= 460.dp) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                speedField(); parallelField()
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                speedField(); parallelField()
            }
        }
    }
}
