package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadState

import kotlinx.coroutines.launch

// Top-level composables of the stores downloads screen: the pane and the download list with its
// active, queued and finished sections. Used here, declared elsewhere in this file:
//   @Composable private fun FinishedRow(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions, visible: Boolean)
//   @Composable fun RoundAction(vector: ImageVector, label: String, isPrimary: Boolean, isSecondary: Boolean, isDanger: Boolean, size: Dp, onClick: () -> Unit)
//   @Composable private fun DownloadCard(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions)
@Composable
fun StoresDownloadsPane(s: FrontEndState, a: FrontEndActions) {
    DownloadList(s, a)
}

@Composable
private fun DownloadList(state: FrontEndState, actions: FrontEndActions) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val downloads = StoresState.downloads
    // While true, the finished list is rendered as empty so the finished rows animate out.
    var clearing by remember { mutableStateOf(false) }
    // Keys of every download entry, used below to hide queued installs that already have a
    // download row, so an install never shows twice.
    val downloadKeys = downloads.mapTo(HashSet()) { it.key }
    val context = LocalContext.current
    // Running downloads come first, then paused, then any other active state; within each group,
    // lower queuePosition comes first.
    val active = downloads.filter { it.isActive }.sortedWith(compareBy({
        when (it.state) {
            DownloadState.RUNNING -> 0
            DownloadState.PAUSED -> 1
            else -> 2
        }
    }, { it.queuePosition }))
    // Failed downloads count as finished here too, since only isActive decides.
    val finished = downloads.filterNot { it.isActive }
    val visibleFinished = if (clearing) emptyList() else finished

    // Stores with unfinished installs but no loaded library get a library sync, so their
    // queued rows can be resolved against the catalog.
    val missing = StoresState.unfinished.map { it.store }.filter { StoresState.library[it] == null }.toSet()
    // Keyed on the set of missing stores, so a sync runs again only when that set changes; an
    // empty set does nothing.
    LaunchedEffect(missing) {
        missing.forEach { store -> StoresState.backend(store)?.syncLibrary(context, user = false) }
    }
    // A root matches a library item by id, or by folder name when it has no id. Roots whose store
    // library is not loaded yet yield nothing until the sync fills it. distinctBy keeps one row
    // when several roots resolve to the same item.
    val queued = StoresState.unfinished
        .mapNotNull { root ->
            StoresState.library[root.store]?.firstOrNull { item ->
                root.id == item.id || (root.id == null && root.folder.name == StoreInstallRoot.folderName(item.title, item.id))
            }
        }
        .filterNot { item -> "${item.store.id}:${item.id}" in downloadKeys }
        .distinctBy { "${it.store.id}:${it.id}" }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shown only when there are no downloads and no queued items. The 300 ms enter delay lets
        // the other rows finish leaving first.
        AnimatedVisibility(
            visible = downloads.isEmpty() && queued.isEmpty(),
            enter = fadeIn(Motion.tw(duration = 300, delay = 300)),
            exit = fadeOut(Motion.tw(duration = 120)),
        ) {
            Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.stores_downloads_empty), color = colors.onSurfaceVariant, fontSize = 13.sp)
            }
        }

        // Active downloads, then queued installs without a download entry, then finished rows.
        AnimatedRows(
            active,
            key = { it.key },
            enter = { index, first ->
                val delay = if (first) 0 else index.coerceAtMost(4) * 90
                expandHorizontally(Motion.tw(duration = 360, delay = delay), expandFrom = Alignment.End) +
                    expandVertically(Motion.tw(duration = 320, delay = delay), expandFrom = Alignment.Top) +
                    fadeIn(Motion.tw(duration = 300, delay = delay + 60))
            },
            exit = { item, _, _ ->
                val current = StoresState.download(item.key)
                if (current?.state == DownloadState.INSTALLED) {
                    // An installed row settles in place after a pause instead of sliding out.
                    fadeOut(Motion.tw(duration = 220, delay = 900)) + shrinkVertically(Motion.tw(duration = 300, delay = 900))
                } else {
                    // Rows that leave without installing slide toward the end edge. The height
                    // collapses 120 ms later.
                    shrinkHorizontally(Motion.tw(duration = 260), shrinkTowards = Alignment.End) +
                        shrinkVertically(Motion.tw(duration = 300, delay = 120)) +
                        fadeOut(Motion.tw(duration = 200, delay = 80))
                }
            },
        ) { item, _ ->
            DownloadCard(StoresState.download(item.key) ?: item, state, actions)
        }

        // The enter stagger is capped at index 5, so the longest wait is 300 ms.
        AnimatedRows(
            queued,
            key = { "${it.store.id}:${it.id}" },
            enter = { index, _ ->
                fadeIn(Motion.tw(duration = 300, delay = index.coerceAtMost(5) * 60)) + expandVertically(Motion.tw(duration = 260))
            },
            exit = { _, _, _ ->
                fadeOut(Motion.tw(duration = 160)) + shrinkVertically(Motion.tw(duration = 220, delay = 60))
            },
        ) { game, _ ->
            QueuedRow(game)
        }

        // With 3 finished rows, the header fades after 3 * 60 + 160 = 340 ms and collapses after
        // 380 ms. With 12 rows, the cap of 8 gives 640 and 680 ms.
        AnimatedVisibility(
            visible = visibleFinished.isNotEmpty(),
            enter = expandVertically(Motion.tw(duration = 260)) + fadeIn(Motion.tw(duration = 220)),
            // The header leaves after the finished rows, whose exits are staggered up to eight deep.
            exit = fadeOut(Motion.tw(duration = 200, delay = finished.size.coerceAtMost(8) * 60 + 160)) +
                shrinkVertically(Motion.tw(duration = 220, delay = finished.size.coerceAtMost(8) * 60 + 200)),
        ) {
            // A 4 dp gap appears only when active rows sit above the header.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = if (active.isEmpty()) 0.dp else 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f).height(1.dp).background(palette.line))
                val clearAllLabel = stringResource(R.string.stores_dl_clear_all)
                // Remembered per finished list, so the lambda reads the current list.
                RoundAction(Icons.Outlined.Close, clearAllLabel, size = 30.dp, onClick = remember(finished, scope) { {
                    // Taps while a clear is running are ignored.
                    if (!clearing) {
                        // Read before clearing flips, because visibleFinished becomes empty once
                        // it does. 12 finished rows give 8.
                        val count = finished.size.coerceAtMost(8)
                        // Setting this empties visibleFinished, which starts the row exits and the
                        // header exit together.
                        clearing = true
                        // The clear routine gets the staggered row count plus a reader and a
                        // writer for clearing.
                        scope.launch { clearFinishedDownloads(count, { clearing }) { clearing = it } }
                    }
                } })
            }
        }

        // Bottom row leaves first. With listSize 5, index 4 waits 0 ms and index 0 waits 240 ms.
        // The cap of 8 limits the wait to 480 ms.
        AnimatedRows(
            visibleFinished,
            key = { it.key },
            enter = { index, first ->
                // Rows added later wait for the matching active row's exit.
                if (first) expandVertically(Motion.tw(duration = 300, delay = 900)) + fadeIn(Motion.tw(duration = 220, delay = 950))
                else fadeIn(Motion.tw(duration = 300, delay = index.coerceAtMost(5) * 60))
            },
            // Finished rows shrink toward the top right, the bottom row first.
            exit = { _, index, listSize ->
                val feedDelay = (listSize - 1 - index).coerceIn(0, 8) * 60
                scaleOut(
                    animationSpec = Motion.tw(duration = 220, delay = feedDelay),
                    targetScale = 0.2f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ) + fadeOut(Motion.tw(duration = 200, delay = feedDelay + 40)) +
                    shrinkVertically(Motion.tw(duration = 240, delay = feedDelay + 80))
            },
        ) { item, first ->
            val current = StoresState.download(item.key) ?: item
            if (current.state == DownloadState.FAILED) {
                // Failed downloads keep the full card.
                DownloadCard(current, state, actions)
            } else {
            // The first flag is passed on as FinishedRow's visible argument.
            FinishedRow(current, state, actions, first)
            }
        }
    }
}
