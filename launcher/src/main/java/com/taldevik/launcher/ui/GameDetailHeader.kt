/*
 * Lays out the top of a game's detail pane as one vertical column, drawing on whichever of the
 * Steam game, catalog item, installed record and download entries are present. The header holds no
 * state of its own: it picks a few values from its inputs and hands the rest, including state,
 * actions and the focus requester, unchanged to the child composables.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.download.DownloadEntry

/** The info column atop the detail pane: status line, title, download
 *  error, and capsule. [stacked] is passed on to the capsule content. */
@Composable
internal fun GameDetailHeader(
    source: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    download: DownloadEntry?,
    failed: DownloadEntry?,
    inSteam: Boolean,
    title: String,
    narrow: Boolean,
    scores: GameScores?,
    store: Store?,
    id: String,
    state: FrontEndState,
    actions: FrontEndActions,
    platformFocus: FocusRequester,
    stacked: Boolean,
) {
    // Spacing of 8dp goes between every child, so a child that is skipped, such as the absent
    // error text, leaves no extra gap.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An active download's location wins; the failed entry's location is used only when
        // nothing is downloading, and both may be null.
        GameStatusLine(source, game, item, installed, download?.location ?: failed?.location, inSteam)
        // The Steam game's logo is preferred over the catalog logo, and the title shrinks from
        // 40sp to 30sp on a narrow layout.
        GameTitle(title, game?.logo ?: item?.logoUrl, if (narrow) 30.sp else 40.sp)
        // The error line appears only when the failed entry carries a non-blank message, and it is
        // cut to three lines with an ellipsis.
        failed?.error?.takeIf(String::isNotBlank)?.let { error ->
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Together with the column spacing on both sides, this makes an 18dp gap above the capsule
        // (8 + 2 + 8).
        Spacer(Modifier.height(2.dp))
        GameCapsule(scores) {
            GameCapsuleContent(
                store, id, game, item, installed, state, actions, platformFocus, stacked,
            )
        }
    }
}
