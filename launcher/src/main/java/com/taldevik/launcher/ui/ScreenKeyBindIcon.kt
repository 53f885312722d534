/*
 * Draws a keyboard glyph tinted from the given palette, with a localized accessibility label.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ScreenKeyBindIcon(p: Palette) {
    // Alpha 0.8 keeps the glyph slightly dimmer than full onBackground text.
    Icon(
        Icons.Default.Keyboard,
        contentDescription = stringResource(R.string.screen_key_bind),
        tint = p.onBackground.copy(alpha = 0.8f)
    )
}
