/*
 * Draws an image glyph tinted from the given palette, with a localized accessibility label.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ScreenKeyImageIcon(p: Palette) {
    // Alpha 0.8 matches the dimmed tint used by ScreenKeyBindIcon.
    Icon(
        Icons.Default.Image,
        contentDescription = stringResource(R.string.screen_key_image),
        tint = p.onBackground.copy(alpha = 0.8f)
    )
}
