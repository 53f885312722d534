/*
 * Draws a trash glyph in the palette's error color, labeled with the shared delete string.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ScreenKeyDeleteIcon(p: Palette) {
    // Unlike the bind and image icons, the tint keeps full alpha.
    Icon(
        Icons.Default.Delete, contentDescription = stringResource(R.string.common_delete),
        tint = p.error
    )
}
