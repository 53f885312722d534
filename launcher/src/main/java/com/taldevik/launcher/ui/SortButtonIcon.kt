/*
 * Draws the filled sort icon at 18dp, tinted with the palette's signal colour and with no content
 * description.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

private class SortButtonIcon(val pal: Palette) : @Composable () -> Unit {
    @Composable override fun invoke() { Icon(Icons.Filled.Sort, null, Modifier.size(18.dp), tint = pal.signal) }
}
