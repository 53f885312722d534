/*
 * Loads the achievement summary for the installed store game that a session is playing, off the
 * main thread, and shows it as a drawer row that opens a panel. The companion's of function finds
 * the installed entry by key and maps its sidecar to a game. It then reads that store's cached
 * achievement list. The composable reloads this whenever the key or StoreAchievements.revision
 * changes, and it draws nothing until a non-null result arrives.
 */
package com.taldevik.launcher

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.ui.DrawerAchievementsRow
import com.taldevik.launcher.ui.SessionAchievements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The progress field is null when the store has no cached list, but the game and title are still
 * present.
 */
internal class AchievementsInFront(
    val game: StoreAchievements.Game,
    val title: String,
    val progress: Pair<Int, Int>?,
) {
    companion object {
        /** The installed store game with [key] ("store:id"), whose store keeps achievements, with its cached count. Blocks. */
        fun of(context: Context, key: String?): AchievementsInFront? {
            // A null or unknown key matches no installed entry, so the function returns null.
            val installed = StoresState.installed.firstOrNull { it.key == key } ?: return null
            val game = StoreAchievements.Game.of(installed.sidecar)
            // Returns null when forSource has no achievements store for the game's source. A null
            // cached list is allowed and only leaves progress empty.
            val list = (StoreAchievements.forSource(game.source) ?: return null).cached(context, game)
            // Progress pairs the unlocked count with the total. For example, 3 unlocked out of 10
            // gives (3, 10).
            return AchievementsInFront(game, installed.sidecar.title, list?.let { l -> l.count { it.unlocked } to l.size })
        }
    }
}

/** The session drawer's achievements row for the store game [key] the session plays, and the panel it opens. */
@Composable
internal fun BoxScope.SessionDrawerAchievements(key: String?) {
    val context = LocalContext.current
    // The revision is a key, so a change to the store's achievements reruns the lookup. The
    // initial null hides the row until loading finishes.
    val front = produceState<AchievementsInFront?>(null, key, StoreAchievements.revision) {
        // The lookup blocks, so it runs on the IO dispatcher.
        value = withContext(Dispatchers.IO) { AchievementsInFront.of(context, key) }
    }.value ?: return
    // The remember call holds whether the panel is showing. Tapping the row sets it, and closing
    // the panel clears it.
    var open by remember { mutableStateOf(false) }
    DrawerAchievementsRow(front.progress, Modifier.align(Alignment.BottomStart).padding(8.dp).width(220.dp).testTag("session-achievements")) { open = true }
    if (open) SessionAchievements(front.game, front.title) { open = false }
}
