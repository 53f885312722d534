/*
 * Draws the filled Visibility material icon at 18 dp in the palette's signal color with no content
 * description, matching the collections icon in size and tint.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DisplayIconContent(private val pal: Palette) {

    @Composable
    fun invoke() {
        Icon(Icons.Filled.Visibility, null, Modifier.size(18.dp), pal.signal)
    }
}
