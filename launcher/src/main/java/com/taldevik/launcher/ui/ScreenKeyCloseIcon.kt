/*
 * Draws a close glyph in full onBackground color from the palette.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ScreenKeyCloseIcon(p: Palette) {
    // A null contentDescription makes screen readers skip it.
    Icon(Icons.Default.Close, contentDescription = null, tint = p.onBackground)
}
