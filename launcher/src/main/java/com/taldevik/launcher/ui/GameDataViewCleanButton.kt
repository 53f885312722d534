/*
 * Shows a remove button that asks StorageState to clean only the leftovers category, passing an
 * empty completion callback.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.CleanItem
import com.taldevik.launcher.storage.StorageState

@Composable
internal fun GameDataViewCleanButton(busy: Boolean, ctx: Context) {
    // Unlike the per-item remove buttons, this acts at once with no confirm state; disabled while
    // busy.
    SecondaryButton(
        text = stringResource(R.string.storage_remove),
        enabled = !busy,
        true,
        onClick = remember(ctx) {
            { StorageState.clean(ctx, setOf(CleanItem.LEFTOVERS)) {} }
        },
    )
}
