/*
 * Shows the game detail header's action controls by calling GameActions with every argument
 * unchanged. The lead FocusRequester is attached as the modifier, so the caller can move focus
 * onto these controls.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

@Composable
internal fun GameDetailHeaderActions(
    store: Store?,
    id: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    lead: FocusRequester,
    stacked: Boolean,
) {
    // The installed parameter is passed on as inst. This wrapper adds nothing else.
    GameActions(
        store = store,
        id = id,
        game = game,
        item = item,
        inst = installed,
        state = state,
        actions = actions,
        modifier = Modifier.focusRequester(lead),
        stacked = stacked,
    )
}
