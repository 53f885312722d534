package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

/**
 * What the front end shows: the rail section that is open, and whether the Linux runtime is [ready]. [busy] while a
 * launch is under way; in the [shortcutPicker] the library picks a game rather than opening it.
 */
data class FrontEndState(
    val tab: String = APPS,
    val ready: Boolean = false,
    val busy: Boolean = false,
    val shortcutPicker: Boolean = false,
)

/** What the front end's pages can ask of it: another section, Steam ([onPlay]) or a game of it ([onSteamGame]). */
class FrontEndActions(
    val onTab: (String) -> Unit,
    val onPlay: () -> Unit,
    val onSteamGame: (Library.SteamGame) -> Unit,
)

internal const val LIBRARY = "library"
internal const val APPS = "apps"
internal const val SETUP = "setup"

/** The rail's sections, top to bottom. */
fun navigationKeys(s: FrontEndState): List<String> = listOf(LIBRARY, APPS, SETUP)

/** Setup asks to be visited while the Linux runtime, which it installs, is missing. */
fun setupNeedsAttention(s: FrontEndState): Boolean = !s.ready

/** A rail section's caption and icon. */
fun railLabelIcon(key: String): Pair<Int, ImageVector> = when (key) {
    SETUP -> R.string.setup_title to Icons.Filled.Settings
    LIBRARY -> R.string.rail_library to Icons.Filled.SportsEsports
    else -> R.string.rail_apps to Icons.Filled.Apps
}
