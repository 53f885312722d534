/*
 * Draws the collections icon at 18 dp, tinted with the palette's signal color, with no content
 * description.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CollectionsIconContent(private val pal: Palette) {

    @Composable
    fun invoke() {
        Icon(CollectionsIcon, null, Modifier.size(18.dp), pal.signal)
    }
}
