/*
 * Draws two actions side by side for one game. Clearing shaders calls StorageState.clearShaders at
 * once with the game's appId and x64 flag, while resetting the prefix only stores the game in
 * confirmPrefix for the caller to act on.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.GameUsage
import com.taldevik.launcher.storage.StorageState

@Composable
internal fun GameDataViewRowContent(busy: Boolean, g: GameUsage, ctx: Context, confirmPrefix: MutableState<GameUsage?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Enabled only when not busy and shaders use at least 1,048,576 bytes (1 MiB), so 500,000
        // bytes leaves it disabled.
        SecondaryButton(
            text = stringResource(R.string.storage_clear_shaders),
            enabled = !busy && g.shaders >= 1_048_576L,
            true,
            onClick = remember(ctx, g) { { StorageState.clearShaders(ctx, g.appId, g.x64) } },
        )
        // A null prefixDir disables the reset even when not busy.
        SecondaryButton(
            text = stringResource(R.string.storage_reset_prefix),
            enabled = !busy && g.prefixDir != null,
            true,
            onClick = remember(g) { { confirmPrefix.value = g } },
        )
    }
}
