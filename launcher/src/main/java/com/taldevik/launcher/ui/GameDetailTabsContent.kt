/*
 * Returns a composable lambda that lays out a tab bar above a box holding the active tab's panel,
 * and nothing is composed until the caller invokes it. Screen state lives in the MutableState
 * holders passed in. Picking a tab writes picked, focus on the bar writes onStrip, and focus on
 * the panel updates inPanel and dropped. When a tab's data is missing (no game for LAUNCH, no game
 * or prefix for SAVES, no achievement state for ACHIEVEMENTS), the box is left empty.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import java.io.File

// Tab strip plus the panel of the active tab on the game detail screen.
fun gameDetailTabsContent(
    tabs: List<GameTab>,
    tab: GameTab,
    picked: MutableState<GameTab>,
    onStrip: MutableState<Boolean>,
    stacked: Boolean,
    inPanel: MutableState<Boolean>,
    dropped: MutableState<Int>,
    achievementState: AchievementsState?,
    source: String?,
    tabFocus: Map<GameTab, FocusRequester>,
    developer: String,
    publisher: String,
    releaseDate: String,
    description: String,
    scores: GameScores,
    game: Library.SteamGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    hopRail: String,
    prefix: File?,
    installed: InstalledStoreGame?,
    item: CatalogItem?,
    store: Store?,
    title: String,
    id: String,
): @Composable () -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Labels keep the order of tabs, so index i in the bar maps back to tabs[i] in the select
        // callback.
        val labels = tabs.map {
            when (it) {
                GameTab.LAUNCH -> stringResource(R.string.game_tab_launch)
                GameTab.INSTALL -> stringResource(R.string.game_tab_install)
                GameTab.SAVES -> {
                    // GOG and Epic keep their saves in the store's cloud.
                    val saveStore = Store.byId(source)
                    // Any store other than GOG or EPIC, including a source that matches neither,
                    // gets the plain saves label.
                    stringResource(
                        if (saveStore != Store.GOG && saveStore != Store.EPIC) R.string.games_saves
                        else R.string.game_tab_saves_cloud
                    )
                }
                GameTab.ABOUT -> stringResource(R.string.game_tab_about)

                GameTab.ACHIEVEMENTS -> {
                    // A count appears only when the list is non-empty and the layout is not
                    // stacked. For example, done = 3 with 10 entries formats the title with 3 and
                    // 10. Otherwise the plain title is used.
                    val count = achievementState?.list?.takeIf { it.isNotEmpty() && !stacked }
                    count?.let {
                        // achievementState is non-null here, because count can only be non-null
                        // when achievementState is.
                        stringResource(
                            R.string.game_tab_achievements_count,
                            stringResource(R.string.achievements_title),
                            achievementState!!.done,
                            it.size,
                        )
                    } ?: stringResource(R.string.achievements_title)
                }
            }
        }
        // getValue throws if a tab has no entry in tabFocus, so every tab needs a FocusRequester.
        // The fourth boolean is true only when there is more than one tab.
        GameTabBar(
            labels,
            tabs.indexOf(tab),
            { i -> picked.value = tabs[i] },
            Modifier.onFocusChanged { onStrip.value = it.hasFocus },
            tabs.map { tabFocus.getValue(it) },
            tabs.size > 1,
            stacked,
        )
        // The old inPanel value is read before it is overwritten. If inPanel is true and focus
        // leaves, dropped goes up by one and then inPanel becomes false.
        Box(
            Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    // Count each time focus leaves the panel.
                    if (inPanel.value && !it.hasFocus) dropped.value++
                    inPanel.value = it.hasFocus
                }
                .testTag("game-tab-${tab.name.lowercase()}")
        ) {
            when (tab) {
                // With no game, the LAUNCH panel stays empty.
                GameTab.LAUNCH -> game?.let {
                    LaunchTab(
                        game = it,
                        state = state,
                        actions = actions,
                        hopRail = hopRail,
                    )
                }

                // InstallTab gets game, installed, item and store even when they are null.
                GameTab.INSTALL -> InstallTab(game, installed, item, store)
                GameTab.SAVES -> if (game != null && prefix != null) {
                    SavesTab(game = game, prefix = prefix, actions = actions)
                }

                // The label comes from StoreAchievements.forSource(store?.id), with an empty
                // string when no entry is found.
                GameTab.ACHIEVEMENTS -> if (achievementState != null) {
                    AchievementsTab(
                        StoreAchievements.forSource(store?.id)?.label ?: "",
                        achievementState,
                    )
                }

                // The guide is passed as a lambda, so AboutPanelGroup is composed only where
                // AboutTab invokes it.
                GameTab.ABOUT -> AboutTab(
                    developer = developer,
                    publisher = publisher,
                    releaseDate = releaseDate,
                    description = description,
                    scores = scores,
                    stacked = stacked,
                    guide = {
                        AboutPanelGroup(
                            state,
                            title,
                            game,
                            id,
                        )
                    },
                )
            }
        }
    }
}
