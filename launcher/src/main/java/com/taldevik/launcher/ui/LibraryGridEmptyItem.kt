/*
 * Shows a centered line of text above a secondary button, and pressing the button calls
 * onShowUninstalled with true, so the caller decides what that changes.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * Declared on LazyGridItemScope, so it can only be called from inside a lazy grid item's content.
 */
@Composable
internal fun LazyGridItemScope.LibraryGridEmptyItem(
    onShowUninstalled: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.library_no_installed_matches),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // The trailing lambda is the click handler, and it passes only true, never false.
        SecondaryButton(
            text = stringResource(R.string.library_browse_owned),
            modifier = Modifier.testTag("library-browse-owned"),
        ) { onShowUninstalled(true) }
    }
}
