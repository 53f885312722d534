/*
 * Draws a close glyph in the palette's error color, with a localized label for clearing the image.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ScreenKeyImageClearIcon(p: Palette) {
    // Same glyph as ScreenKeyCloseIcon, but error-tinted and labeled.
    Icon(
        Icons.Default.Close, contentDescription = stringResource(R.string.screen_key_image_clear),
        tint = p.error
    )
}
