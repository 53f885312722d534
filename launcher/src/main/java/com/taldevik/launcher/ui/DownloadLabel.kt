package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.formatBytes

/** What a running download is doing: the step its job names, else its stage. */
@Composable
internal fun downloadLabel(entry: DownloadEntry): String = entry.stageText ?: when (entry.stage) {
    DownloadStage.MANIFEST, DownloadStage.VERIFY -> stringResource(R.string.common_checking)
    DownloadStage.DOWNLOAD -> stringResource(R.string.stores_dl_amount, formatBytes(entry.bytesDone), formatBytes(entry.bytesTotal))
    DownloadStage.INSTALL -> stringResource(R.string.store_installing)
    DownloadStage.DONE -> stringResource(R.string.stores_installed_chip)
}
