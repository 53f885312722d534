/*
 * Shows an uninstall button for one app; pressing it only writes that app into the caller's
 * confirm state.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.FlatpakUsage

@Composable
internal fun DesktopViewUninstallButton(busy: Boolean, app: FlatpakUsage, confirm: MutableState<FlatpakUsage?>) {
    // Disabled while busy; the click lambda is rebuilt only when the app changes.
    SecondaryButton(
        text = stringResource(R.string.storage_uninstall),
        enabled = !busy,
        true,
        onClick = remember(app) { { confirm.value = app } },
    )
}
