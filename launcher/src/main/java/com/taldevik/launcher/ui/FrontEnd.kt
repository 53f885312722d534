package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.taldevik.launcher.R

/** What the front end shows: the rail section that is open, and whether the Linux runtime is [ready]. */
data class FrontEndState(val tab: String = APPS, val ready: Boolean = false)

/** What the front end's pages can ask of it. */
class FrontEndActions(val onTab: (String) -> Unit)

internal const val APPS = "apps"
internal const val SETUP = "setup"

/** The rail's sections, top to bottom. */
fun navigationKeys(s: FrontEndState): List<String> = listOf(APPS, SETUP)

/** Setup asks to be visited while the Linux runtime, which it installs, is missing. */
fun setupNeedsAttention(s: FrontEndState): Boolean = !s.ready

/** A rail section's caption and icon. */
fun railLabelIcon(key: String): Pair<Int, ImageVector> = when (key) {
    SETUP -> R.string.setup_title to Icons.Filled.Settings
    else -> R.string.rail_apps to Icons.Filled.Apps
}
