/*
 * Shows the small trash icon for the remove action, tinted with the theme's error color.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RemoveButtonIcon(colors: ColorScheme) {
    // A null description marks the icon as decorative, so it carries no spoken label.
    Icon(
        Icons.Outlined.Delete,
        null,
        Modifier.size(18.dp),
        tint = colors.error,
    )
}
