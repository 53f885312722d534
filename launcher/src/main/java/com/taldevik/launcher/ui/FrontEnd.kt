package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

/**
 * What the front end shows: the rail section that is open, and whether the Linux runtime is [ready]. [busy] while a
 * launch is under way; in the [shortcutPicker] the library picks a game rather than opening it. The stores
 * settings: the download speed tier's id, whether the stores open on their Games tab, whether mature games are
 * shown, and the sort of the store games; [storeDownloadsActive] counts the store downloads still in the queue.
 * [running] names the session that runs, if any; [theme] and [appScale] (percent) are the look the front end has.
 */
data class FrontEndState(
    val tab: String = APPS,
    val ready: Boolean = false,
    val busy: Boolean = false,
    val shortcutPicker: Boolean = false,
    val gameStoresSpeedTier: String = "normal",
    val storesOpenGamesTab: Boolean = false,
    val storesShowMature: Boolean = false,
    val storesSort: String = "recentlyInstalled",
    val storeDownloadsActive: Int = 0,
    val running: String? = null,
    val theme: String = Themes.graphite.id,
    val appScale: Int = 100,
)

/**
 * What the front end's pages can ask of it. [patchDraft] applies a change of settings (a copy of the state with
 * the fields it changes) and keeps it; [onPlay] starts the session of Steam, [onSteamGame] of a game of it,
 * [onStoreGame] of an installed store game ("store:id"); [onResume] brings the running session back.
 */
class FrontEndActions(
    val onTab: (String) -> Unit,
    val onGameStoresSpeedTier: (String) -> Unit,
    val onStoresSort: (String) -> Unit,
    val patchDraft: ((FrontEndState) -> FrontEndState) -> Unit,
    val onPlay: () -> Unit,
    val onSteamGame: (Library.SteamGame) -> Unit,
    val onStoreGame: (String) -> Unit,
    val onResume: () -> Unit,
)

internal const val LIBRARY = "library"
internal const val APPS = "apps"
internal const val STORES = "stores"
internal const val SETUP = "setup"

/** The rail's sections, top to bottom. */
fun navigationKeys(s: FrontEndState): List<String> = listOf(LIBRARY, APPS, STORES, SETUP)

/** Setup asks to be visited while the Linux runtime, which it installs, is missing. */
fun setupNeedsAttention(s: FrontEndState): Boolean = !s.ready

/** A rail section's caption and icon. */
fun railLabelIcon(key: String): Pair<Int, ImageVector> = when (key) {
    SETUP -> R.string.setup_title to Icons.Filled.Settings
    LIBRARY -> R.string.rail_library to Icons.Filled.SportsEsports
    STORES -> R.string.rail_stores to Icons.Filled.Storefront
    else -> R.string.rail_apps to Icons.Filled.Apps
}
