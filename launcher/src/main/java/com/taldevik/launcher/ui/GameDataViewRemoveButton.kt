/*
 * Shows a remove button for one leftover entry that deletes nothing itself; pressing it writes the
 * leftover into the caller's confirm state.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.Leftover

@Composable
internal fun GameDataViewRemoveButton(busy: Boolean, leftover: Leftover, confirm: MutableState<Leftover?>) {
    // Disabled while busy; the click lambda is rebuilt only when the leftover changes.
    SecondaryButton(
        text = stringResource(R.string.storage_remove),
        enabled = !busy,
        true,
        onClick = remember(leftover) { { confirm.value = leftover } },
    )
}
