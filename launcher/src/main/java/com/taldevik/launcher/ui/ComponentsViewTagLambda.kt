/*
 * Draws a status pill for one component: the in-use label in the palette's signal color, or else
 * the not-used label in attention amber.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

internal class ComponentsViewTagLambda(
    private val usage: ComponentUsage,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke() {
        Pill(
            stringResource(if (usage.inUse) R.string.storage_tag_in_use else R.string.storage_tag_not_used),
            if (usage.inUse) palette.signal else attentionAmber
        )
    }
}
