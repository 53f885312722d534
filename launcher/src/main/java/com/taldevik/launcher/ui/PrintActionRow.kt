/*
 * Adds one action row whose button forwards taps straight to the shared print callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal class PrintActionRow(
    private val actions: SpatialSetupActions,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Title, hint and button label all come from string resources, and the row keeps no state
        // of its own.
        ActionRow(
            title = stringResource(R.string.spatial_print_actual),
            hint = stringResource(R.string.spatial_print_hint),
            actionLabel = stringResource(R.string.spatial_print),
            onClick = actions.print,
        )
    }
}
