/*
 * Builds the stores downloads screen and the stores settings step in Jetpack Compose. DownloadList
 * reads the shared StoresState on every composition and splits it into three groups: active
 * downloads, interrupted installs that match a library item but have no download entry, and
 * finished entries. Each group is animated in and out through its own AnimatedRows call. Active
 * and failed entries render as a DownloadCard with a four-segment StageBar, the others as
 * InterruptedRow or FinishedRow on the same kind of artwork banner, and the buttons are
 * RoundActions. Taps go to DownloadQueue or StoresState, and cancels are first confirmed in a
 * StepAsk raised by CancelAction.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.battlenet.BattleNetClient
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.download.StoreDownloadTier
import com.taldevik.launcher.stores.gog.GogComet
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.formatSpeed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Top-level composables of the stores downloads screen: the pane and the download list with its
// active, queued and finished sections. Used here, declared elsewhere in this file:
//   @Composable private fun FinishedRow(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions, visible: Boolean)
//   @Composable fun RoundAction(icon: ImageVector, description: String, selected: Boolean, danger: Boolean, enabled: Boolean, size: Dp, onClick: () -> Unit)
//   @Composable private fun DownloadCard(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions)
@Composable
fun StoresDownloadsPane(s: FrontEndState, a: FrontEndActions) {
    // Passes s and a straight through; the pane adds no layout of its own around the list.
    DownloadList(s, a)
}

/**
 * Recomputes every grouping from StoresState on each composition, so nothing here is cached. The
 * only local state is the clearing flag, and each group's AnimatedRows call gets its own key
 * function and enter and exit specs.
 */
@Composable
private fun DownloadList(state: FrontEndState, actions: FrontEndActions) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Read during composition, while clearFinishedDownloads reads StoresState.latestDownloads from
    // its coroutine.
    val downloads = StoresState.downloads
    // While true, the finished list is rendered as empty so the finished rows animate out.
    var clearing by remember { mutableStateOf(false) }
    // Holds the key of every current download, used below to drop queued installs that already
    // have a download entry; the HashSet makes each membership test cheap.
    val downloadKeys = downloads.mapTo(HashSet()) { it.key }
    val context = LocalContext.current
    // Active entries are ordered RUNNING first, then PAUSED, then any other active state, with
    // ties broken by queuePosition. Example: a PAUSED entry at position 1, a RUNNING entry at
    // position 3 and another active entry at position 2 come out as RUNNING(3), PAUSED(1),
    // other(2).
    val active = downloads.filter { it.isActive }.sortedWith(compareBy({
        when (it.state) {
            DownloadState.RUNNING -> 0
            DownloadState.PAUSED -> 1
            else -> 2
        }
    }, { it.queuePosition }))
    // Every entry whose isActive is false lands here, whatever its state; the finished rows below
    // tell FAILED apart from the rest.
    val finished = downloads.filterNot { it.isActive }
    // While clearing, an empty list is substituted so the finished AnimatedRows runs every row's
    // exit before the entries themselves are dismissed.
    val visibleFinished = if (clearing) emptyList() else finished

    // Stores with unfinished installs but no loaded library get a library sync, so their
    // queued rows can be resolved against the catalog.
    val missing = StoresState.unfinished.map { it.store }.filter { StoresState.library[it] == null }.toSet()
    // Keyed on the set, so syncs are requested again only when the set of stores without a library
    // changes. Each sync passes force = false, and a store whose backend lookup returns null is
    // skipped.
    LaunchedEffect(missing) {
        missing.forEach { store -> StoresState.backend(store)?.syncLibrary(context, force = false) }
    }
    // An unfinished install root matches a library item by id, or, when the root has no id, by its
    // folder name equalling the one StoreInstallRoot derives from the item's title and id. Roots
    // with no loaded library or no match yield nothing. Items that already have a download under
    // the same store:id key are dropped, and duplicates by store:id keep the first.
    val queued = StoresState.unfinished
        .mapNotNull { root ->
            StoresState.library[root.store]?.firstOrNull { item ->
                root.id == item.id || (root.id == null && root.folder.name == StoreInstallRoot.folderName(item.title, item.id))
            }
        }
        .filterNot { item -> "${item.store.id}:${item.id}" in downloadKeys }
        .distinctBy { "${it.store.id}:${it.id}" }

    // The three lists are spaced 10 dp apart. Active stagger example: a row entering at index 2
    // (not first) waits 2 × 90 = 180 ms; index 7 waits 4 × 90 = 360 ms because the index is capped
    // at 4; its fade starts 60 ms after that; a first row starts at once.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shown only when there are no downloads and no interrupted installs; it fades in over 300
        // ms after a 300 ms delay, and fades out in 120 ms with no delay.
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
                    // Rows leaving in any state other than INSTALLED slide toward the end edge,
                    // fade from 80 ms and collapse in height from 120 ms.
                    shrinkHorizontally(Motion.tw(duration = 260), shrinkTowards = Alignment.End) +
                        shrinkVertically(Motion.tw(duration = 300, delay = 120)) +
                        fadeOut(Motion.tw(duration = 200, delay = 80))
                }
            },
        ) { item, _ ->
            DownloadCard(StoresState.download(item.key) ?: item, state, actions)
        }

        // Interrupted installs are keyed by the same store:id string used to filter them. They
        // fade in staggered by 60 ms per index, capped at index 5 (300 ms), while expanding at
        // once.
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
            InterruptedRow(game)
        }

        // Header with the clear-all button. Exit example with three finished rows: the fade starts
        // after 3 × 60 + 160 = 340 ms and the shrink after 3 × 60 + 200 = 380 ms. With twelve rows
        // the count caps at eight, giving 640 and 680 ms.
        AnimatedVisibility(
            visible = visibleFinished.isNotEmpty(),
            enter = expandVertically(Motion.tw(duration = 260)) + fadeIn(Motion.tw(duration = 220)),
            // The header leaves after the finished rows, whose exits are staggered up to eight deep.
            exit = fadeOut(Motion.tw(duration = 200, delay = finished.size.coerceAtMost(8) * 60 + 160)) +
                shrinkVertically(Motion.tw(duration = 220, delay = finished.size.coerceAtMost(8) * 60 + 200)),
        ) {
            // The top padding only separates the header from active cards; with no active rows it
            // sits flush at the top.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = if (active.isEmpty()) 0.dp else 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 1 dp rule takes the remaining width, which puts the round button at the end of
                // the row.
                Box(Modifier.weight(1f).height(1.dp).background(palette.line))
                val clearAllLabel = stringResource(R.string.stores_dl_clear_all)
                // The click lambda is remembered per finished list and scope, so it captures the
                // finished list of the composition that built it.
                RoundAction(Icons.Outlined.Close, clearAllLabel, size = 30.dp, onClick = remember(finished, scope) { {
                    // Taps while a clear is running are ignored.
                    if (!clearing) {
                        // The row count is fixed at tap time and capped at eight, the same cap the
                        // exit stagger uses; it sets how long clearFinishedDownloads waits.
                        val count = finished.size.coerceAtMost(8)
                        // Setting the flag first makes visibleFinished empty on the next
                        // composition, which starts the row exits and hides this header.
                        clearing = true
                        // The flag is passed as a getter so the coroutine sees its value after the
                        // wait, not its value at launch.
                        scope.launch { clearFinishedDownloads(count, { clearing }) { clearing = it } }
                    }
                } })
            }
        }

        // Finished rows use the same download key as the active list. Exit example with five rows:
        // the bottom row (index 4) starts scaling at once, index 2 after 2 × 60 = 120 ms and the
        // top row after 240 ms. Each row's fade trails its scale by 40 ms and its collapse by 80
        // ms.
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
            // The row draws from the live entry while StoresState still has it, else from the
            // snapshot the list was built with, so a row still renders while it animates out after
            // removal.
            if (current.state == DownloadState.FAILED) {
                // Failed downloads keep the full card.
                DownloadCard(current, state, actions)
            } else {
            // The first flag from AnimatedRows becomes FinishedRow's bloom flag, so only those
            // rows get the delayed play-button bloom.
            FinishedRow(current, state, actions, first)
            }
        }
    }
}

/**
 * Banner for an install that has a library item but no download entry. Resume asks StoresState to
 * install the item again. Cancel, once confirmed, clears its unfinished record.
 */
@Composable
private fun InterruptedRow(item: CatalogItem) {
    val ctx = LocalContext.current
    // Prefers the wide image and falls back to the tall one; with neither, ArtStrip derives a
    // colour from the title.
    ArtStrip(imageUrl = item.imageUrl ?: item.tallImageUrl, seed = item.title) {
        Text(
            item.title, color = Color.White, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
        )
        SourceChip(item.store.id, true)
        // Uses the same colour value as StageBar's paused fill.
        Text(
            stringResource(R.string.stores_dl_interrupted), color = Color(0xFFFFC24D),
            fontSize = 12.sp, softWrap = false, maxLines = 1
        )
        // The weighted spacer pushes the buttons to the end edge. The title is weighted without
        // fill, so it takes only the width it needs and is the first to ellipsize.
        Spacer(Modifier.weight(1f))
        // Resume requests an install of the catalog item rather than a DownloadQueue resume, since
        // the queued list only holds items with no download entry.
        RoundAction(
            Icons.Filled.PlayArrow, stringResource(R.string.stores_dl_resume),
            selected = true, onClick = { StoresState.requestInstall(ctx, item) })
        CancelAction { StoresState.clearUnfinished(ctx, item) }
    }
}

/** Wide artwork banner: shows the given image when there is one, otherwise a
 *  colour backdrop derived from the seed. The content sits over a dark left
 *  scrim so it stays legible on any artwork/colour. */
@Composable
private fun ArtStrip(
    imageUrl: String?,
    seed: String?,
    content: @Composable RowScope.() -> Unit
) {
    // Clip, background and border all use shape12, so image, scrim and content are cut to the same
    // rounded outline.
    val c = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(shape12)
            .background(Color(0xFF101318))
            .border(1.dp, c.line, shape12),
        contentAlignment = Alignment.TopStart
    ) {
        // An empty URL is treated the same as a missing one.
        if (!imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = imageUrl, contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        } else {
            Spacer(Modifier.matchParentSize().background(artBrush(hueOf(seed))))
        }
        // Dark left scrim so the foreground content stays legible.
        Spacer(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to Color.Black.copy(.92f),
                    .5f to Color.Black.copy(.72f),
                    1f to Color.Black.copy(.20f)
                )
            )
        )
        // The caller's content runs in this Row's scope, which lets callers weight their children.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/**
 * Banner for a finished entry: name, store chip and a state label, plus a play button only when
 * installed. With bloom true that button scales and fades in after 1050 ms through bloomIn; with
 * bloom false it shows at once.
 */
@Composable
private fun FinishedRow(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions, bloom: Boolean = false) {
  val ctx = LocalContext.current
  ArtStrip(imageUrl = entry.cover, seed = entry.name) {
    Text(
      entry.name,
      color = Color.White,
      fontWeight = FontWeight.Bold,
      fontSize = 13.sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f, fill = false),
    )
    SourceChip(entry.store.id, true)
    // Any state other than INSTALLED gets the cancelled label here; DownloadList sends FAILED
    // entries to DownloadCard instead.
    Text(
      stringResource(if (entry.state == DownloadState.INSTALLED) R.string.stores_installed_chip else R.string.stores_dl_cancelled),
      color = Color.White.copy(alpha = 0.72f),
      fontSize = 12.sp,
      maxLines = 1,
    )
    Spacer(Modifier.weight(1f))
    if (entry.state == DownloadState.INSTALLED) {
      // The play button blooms in when requested (bloom).
      Box(Modifier.bloomIn(bloom, 1050)) {
        // Play goes through launchStoreGame, which opens Setup instead while the front end is not
        // ready.
        RoundAction(
          icon = Icons.Filled.PlayArrow, description = stringResource(R.string.stores_play),
          selected = true, onClick = { launchStoreGame(ctx, entry.store, entry.id, state, actions) },
        )
      }
    }
  }
}

/**
 * Circular icon button used across the stores UI. The container colour resolves with danger over
 * selected over the plain surface. The icon is white on either filled variant and turns to the
 * signal colour on hover only on the plain one. A disabled button is drawn at 40% alpha and its
 * click is disabled.
 */
@Composable
fun RoundAction(
    icon: ImageVector,
    description: String,
    selected: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 36.dp,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // One interaction source feeds both hover tracking and the click, so hover and press are
    // reported through the same source.
    val source = remember { MutableInteractionSource() }
    val hovered = rememberHot(source)
    val container = when {
        danger -> Color(0xFFD9443B)
        selected -> palette.signal
        else -> scheme.surface.copy(alpha = 0.85f)
    }
    val iconColor = when {
        selected || danger -> Color.White
        hovered -> palette.signal
        else -> scheme.onBackground
    }
    val interaction = LocalIndication.current
    // Size comes before clip, so the container colour fills a circle exactly size across.
    // controllerConfirm receives the same enabled flag and onClick as clickable.
    val actionModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .background(container)
        // Borda com traço no hover/foco.
        .glideBorder(
            hovered,
            CircleShape,
            if (!selected && !danger) palette.signal else scheme.onBackground,
            palette.line,
        )
        .alpha(if (enabled) 1f else 0.4f)
        .hoverable(source)
        .clickable(
            interactionSource = source,
            indication = interaction,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .controllerConfirm(enabled, onClick)
    Box(modifier = actionModifier, contentAlignment = Alignment.Center) {
        // The icon is half the button's size: 18 dp in the default 36 dp button and 15 dp in the
        // 30 dp clear-all button.
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(size * 0.5f),
            tint = iconColor,
        )
    }
}

// Cancelar download: pede confirmação num StepAsk ancorado no botão antes de
// chamar onClick.
@Composable
private fun CancelAction(onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // A one-slot array is remembered so onGloballyPositioned can store the latest coordinates
    // without causing recomposition, and the remembered click lambda reads whatever was stored
    // last.
    val anchor = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val keepProgress = stringResource(R.string.stores_notification_keep)
    val actionLabel = stringResource(R.string.stores_dl_cancel_confirm)
    Box(modifier = Modifier.onGloballyPositioned { anchor[0] = it }, contentAlignment = Alignment.TopStart) {
        RoundAction(
            icon = Icons.Outlined.Close,
            description = stringResource(R.string.stores_dl_cancel),
            onClick = remember(anchor, scheme, keepProgress, actionLabel, onClick) {
                {
                    // Coordinates from a detached layout are not used; if the button has left the
                    // layout, the tap does nothing.
                    val node = anchor[0]?.takeIf { it.isAttached }
                    if (node != null) {
                        // The button's bounds in root coordinates anchor the step, which opens on
                        // its left with the error colour as accent.
                        val rect = node.boundsInRoot()
                        StoresMotion.ask(
                            StepAsk(
                                at = rect,
                                side = StepSide.Left,
                                accent = scheme.error,
                                step = 2,
                                header = {
                                    Column(modifier = Modifier) {
                                        Text(
                                            text = stringResource(R.string.stores_discard_title),
                                            modifier = Modifier,
                                            color = scheme.onBackground,
                                            style = TextStyle(
                                                fontFamily = DisplayFont,
                                                fontWeight = FontWeight.SemiBold,
                                                fontStyle = FontStyle.Normal,
                                                fontSize = 12.sp,
                                                letterSpacing = 0.14.sp,
                                            ),
                                        )
                                        Text(
                                            text = stringResource(R.string.stores_discard_hint),
                                            modifier = Modifier.padding(top = 2.dp),
                                            color = scheme.onSurfaceVariant,
                                            style = TextStyle(
                                                fontFamily = BodyFont,
                                                fontWeight = FontWeight.Normal,
                                                fontStyle = FontStyle.Normal,
                                                fontSize = 11.sp,
                                            ),
                                        )
                                    }
                                },
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Keep only closes the step; onClick is not called.
                                    AskChoice(
                                        text = keepProgress,
                                        sub = stringResource(R.string.stores_discard_keep_hint),
                                        accent = scheme.tertiary,
                                        danger = false,
                                        onClick = StoresMotion::dismiss,
                                    )
                                    // The step is dismissed before onClick runs, so the
                                    // confirmation closes even when the cancel removes this row.
                                    AskChoice(
                                        text = actionLabel,
                                        sub = stringResource(R.string.stores_discard_confirm_hint),
                                        accent = scheme.error,
                                        danger = true,
                                        onClick = {
                                            StoresMotion.dismiss()
                                            onClick()
                                        },
                                    )
                                }
                            },
                        )
                    }
                }
            },
        )
    }
}

// Traço de 1.5dp que percorre a borda em pílula na proporção de fraction().
// Desenha por cima do conteúdo (drawWithContent), com a cor a 80% de alpha.
private fun Modifier.timeRim(
    fraction: () -> Float,
    accent: Color,
): Modifier = this.drawWithContent {
    // Content is drawn first so the stroke lies over it; a fraction of zero or less adds nothing.
    drawContent()
    val f = fraction()
    if (f <= 0f) return@drawWithContent
    // The stroke is inset by half its width so it stays inside the bounds, and r is half the
    // height, so both ends are full semicircles.
    val w = 1.5.dp.toPx()
    val inset = w / 2f
    val r = size.height / 2f
    val d = 2f * r

    // Contorno em pílula (stadium), começando e terminando no meio do topo.
    val rim = androidx.compose.ui.graphics.Path().apply {
        // The path runs clockwise from the top centre: along the top, down the right half-circle
        // (-90° to 90°), back along the bottom, up the left half-circle (90° to 270°) and along
        // the top to the start. Because it is symmetric, a fraction of 0.5 ends at the bottom
        // centre.
        moveTo(size.width / 2f, inset)
        lineTo(size.width - r, inset)
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                size.width - d + inset, inset,
                size.width - inset, size.height - inset,
            ),
            startAngleDegrees = -90f, sweepAngleDegrees = 180f, forceMoveTo = false,
        )
        lineTo(r, size.height - inset)
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                inset, inset,
                d - inset, size.height - inset,
            ),
            startAngleDegrees = 90f, sweepAngleDegrees = 180f, forceMoveTo = false,
        )
        lineTo(size.width / 2f, inset)
    }
    val m = PathMeasure()
    m.setPath(rim, false)
    val part = androidx.compose.ui.graphics.Path()
    // getSegment copies the first length × f of the outline into part, starting with its own move.
    // For example, f = 0.25 draws from the top centre to the midpoint of the right end.
    m.getSegment(0f, m.length * f, part, true)
    drawPath(
        path = part,
        color = accent.copy(alpha = 0.8f),
        style = Stroke(width = w),
    )
}

/**
 * Full card for a download: artwork banner, an info column with name, store chip, location and
 * size, the StageBar and a status line, then buttons chosen by state. DownloadList passes the live
 * entry when there is one, so the card reflects current progress on each recomposition.
 */
@Composable
private fun DownloadCard(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val p = LocalPalette.current
    val isNarrow = LocalNarrowPane.current
    val mutedChrome = Color.White
    val dimText = Color.White.copy(alpha = 0.72f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clip(shape12)
            .background(Color(0xFF101318))
            .border(1.dp, p.line, shape12),
    ) {
        // Same artwork fallback as ArtStrip: an empty or missing cover gives a colour backdrop
        // derived from the name.
        if (!entry.cover.isNullOrEmpty()) {
            AsyncImage(
                model = entry.cover,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Spacer(Modifier.matchParentSize().background(artBrush(hueOf(entry.name))))
        }
        // This scrim fades to 0.15 on the right (ArtStrip uses 0.20) and is 0.70 in the middle
        // (against 0.72).
        Spacer(
            Modifier.matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = 0.92f),
                        0.5f to Color.Black.copy(alpha = 0.70f),
                        1f to Color.Black.copy(alpha = 0.15f),
                    ),
                ),
        )
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Info column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        entry.name, color = mutedChrome, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    SourceChip(storeId = entry.store.id, tint = true)
                    // Joins whatever is present with " · ": a blank location leaves just the size,
                    // a null or zero size leaves just the location, and with neither no info text
                    // is drawn.
                    val info = listOfNotNull(
                        entry.location?.takeIf { it.isNotBlank() },
                        entry.diskBytes?.takeIf { it > 0 }?.let { formatBytes(it) },
                    ).joinToString(" · ")
                    if (info.isNotEmpty()) {
                        Text(info, color = dimText, fontSize = 11.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                StageBar(entry)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // Status text by state. RUNNING starts from downloadLabel and adds the byte
                    // amount in the DOWNLOAD stage with a known total, else an item count when the
                    // stage reports items, else the label alone. For example, a VERIFY stage at 12
                    // of 40 items shows the label with 12 and 40.
                    Text(
                        when (entry.state) {
                            DownloadState.RUNNING -> {
                                val base = downloadLabel(entry)
                                when {
                                    entry.stage == DownloadStage.DOWNLOAD && entry.bytesTotal > 0 ->
                                        stringResource(R.string.stores_dl_with, base, stringResource(
                                            R.string.stores_dl_amount, formatBytes(entry.bytesDone), formatBytes(entry.bytesTotal)))
                                    entry.stageItemsTotal > 0 ->
                                        stringResource(R.string.stores_dl_with, base, stringResource(
                                            R.string.stores_dl_items, entry.stageItems, entry.stageItemsTotal))
                                    else -> base
                                }
                            }
                            // The queue position is shown only when positive; zero or below gets
                            // the plain queued text.
                            DownloadState.QUEUED -> if (entry.queuePosition > 0) stringResource(R.string.stores_dl_queued_at, entry.queuePosition) else stringResource(R.string.stores_dl_queued)
                            DownloadState.PAUSED -> stringResource(R.string.stores_dl_paused)
                            // A failed entry that had received bytes reports how much was kept;
                            // with none, the plain failure text is shown.
                            DownloadState.FAILED -> if (entry.bytesDone > 0) stringResource(R.string.stores_dl_failed_kept, formatBytes(entry.bytesDone)) else stringResource(R.string.stores_dl_failed)
                            DownloadState.INSTALLED -> stringResource(R.string.stores_installed_chip)
                            DownloadState.CANCELLED -> stringResource(R.string.stores_dl_cancelled)
                        },
                        color = dimText, fontSize = 12.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Speed shows only while running in the DOWNLOAD or INSTALL stage with a
                    // positive rate. The estimate also needs a non-negative seconds value, so a
                    // negative ETA hides just the estimate.
                    if (entry.state == DownloadState.RUNNING && (entry.stage == DownloadStage.DOWNLOAD || entry.stage == DownloadStage.INSTALL) && entry.speedBps > 0) {
                        Text(formatSpeed(entry.speedBps), color = dimText, fontSize = 12.sp, maxLines = 1)
                        if (entry.etaSeconds >= 0) Text(eta(entry.etaSeconds), color = dimText, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // Action buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Actions by state: pause and cancel for running or queued, resume and cancel for
                // paused, play for installed, retry for failed, nothing for cancelled.
                when (entry.state) {
                    DownloadState.RUNNING, DownloadState.QUEUED -> {
                        RoundAction(
                            Icons.Filled.Pause, description = stringResource(R.string.stores_dl_pause),
                            onClick = { DownloadQueue.pause(entry.key) },
                        )
                        CancelAction(onClick = { cancelDownload(context, entry) })
                    }
                    DownloadState.PAUSED -> {
                        RoundAction(
                            Icons.Filled.PlayArrow, description = stringResource(R.string.stores_dl_resume),
                            selected = true,
                            onClick = { resumeDownload(context, entry) },
                        )
                        // Both cancel paths reach DownloadQueue.cancel with the entry key, so
                        // paused and running downloads are cancelled the same way.
                        CancelAction(onClick = { cancelDownloadFromMenu(context, entry) })
                    }
                    DownloadState.INSTALLED -> {
                        // The play button scales and fades in 420 ms after the card first composes
                        // in the INSTALLED state, sooner than FinishedRow's 1050 ms.
                        Box(modifier = Modifier.bloomIn(active = true, delayMs = 420)) {
                            RoundAction(
                                Icons.Filled.PlayArrow, description = stringResource(R.string.stores_play),
                                selected = true,
                                onClick = { openStoreGame(context, entry, state, actions) },
                            )
                        }
                    }
                    // Retry uses the resume string as its description but calls
                    // DownloadQueue.retry.
                    DownloadState.FAILED -> {
                        RoundAction(
                            Icons.Filled.Refresh, description = stringResource(R.string.stores_dl_resume),
                            selected = true,
                            onClick = { retryDownload(context, entry) },
                        )
                    }
                    DownloadState.CANCELLED -> Unit
                }
            }
        }
    }
}


/**
 * Appear effect. With active false the modifier is returned unchanged. Otherwise, after delayMs, a
 * remembered Animatable runs from 0 to 1 over 550 ms, driving alpha directly and scale from 0.8 to
 * 1; at 0.5 the content is at half alpha and 0.9 scale.
 */
private fun Modifier.bloomIn(active: Boolean, delayMs: Int = 0): Modifier {
    if (!active) return this
    return composed {
        // Remembered inside composed, so each element using the modifier has its own progress, and
        // the animation runs once each time the element enters composition.
        val anim = remember { Animatable(0f) }
        // Keyed on delayMs: a changed delay relaunches the effect, which continues animateTo from
        // the current value.
        LaunchedEffect(delayMs) {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs.toLong())
            anim.animateTo(1f, tween(durationMillis = 550, easing = FastOutSlowInEasing))
        }
        val scale = 0.8f + 0.2f * anim.value
        this.graphicsLayer {
            scaleX = scale
            scaleY = scale
            alpha = anim.value
        }
    }
}

/**
 * These five helpers each forward the entry's key, or its store and id, to a single call and add
 * no checks of their own.
 */
private fun cancelDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.cancel(ctx, entry.key)
}

private fun resumeDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.resume(ctx, entry.key)
}

private fun cancelDownloadFromMenu(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.cancel(ctx, entry.key)
}

private fun retryDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.retry(ctx, entry.key)
}

/**
 * Unpacks store and id from the entry for launchStoreGame.
 */
private fun openStoreGame(ctx: Context, entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions) {
    launchStoreGame(ctx, entry.store, entry.id, state, actions)
}

// ── Stage bar ──────────────────────────────────────────────────────────────────
// Four segments — one per real download stage (manifest · download · verify
// · install). Finished stages are solid green, the active stage fills with its live
// progress (an amber "breathing" fill while paused, purple while verifying),
// and upcoming stages are muted.
//
// On install the four segments fuse into one sliding bar that flows green to the
// right (see LaunchedEffect(installed) below): first the inter-segment gaps close
// and every segment settles into an even band, then that band glides right as a
// single rounding pill.

@Composable
private fun StageBar(entry: DownloadEntry) {
    val palette = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    // This list's order is the left-to-right order of the four segments; indices into active, raw,
    // done, animFrac and pop all follow it.
    val stages = listOf(DownloadStage.MANIFEST, DownloadStage.DOWNLOAD, DownloadStage.VERIFY, DownloadStage.INSTALL)
    // Once installed, no segment is active, so every stage takes one of the non-active branches
    // below.
    val installed = entry.state == DownloadState.INSTALLED

    // Live fraction (0..1) per stage. The active stage shows real byte progress, or
    // a small stub when the fraction is negative; finished stages are full, upcoming empty.
    val active = stages.map { !installed && entry.stage == it }
    val raw = stages.mapIndexed { i, s ->
        when {
            // Example: DOWNLOAD active with stageFraction 0.3 fills 30% of its segment; with -1 it
            // shows the 0.04 stub.
            active[i] -> entry.stageFraction.let { if (it < 0f) 0.04f else it }
            entry.passed(s) -> 1f
            // A stage not yet passed whose ordinal is at or after the current stage's reads as
            // empty. Once the stage is DONE, every stage not passed falls to the else branch and
            // reads as full.
            s.ordinal >= entry.stage.ordinal && entry.stage != DownloadStage.DONE -> 0f
            else -> 1f // earlier stages, or every stage once DONE
        }
    }
    // A stage is "done" once it is no longer active and full; it then settles green.
    val done = raw.mapIndexed { i, r -> !active[i] && r >= 1f }

    // Each segment's fill springs toward its target with its own state, labelled stage0 to stage3.
    // The list is built in the same order on every composition, which keeps each state tied to its
    // segment.
    val animFrac = raw.mapIndexed { i, target ->
        animateFloatAsState(
            target,
            Motion.sp(0.8f, 300f),
            label = "stage$i",
        )
    }

    // "Done pop": when a segment flips to done, scale its height up then spring it back.
    val pop = remember { List(4) { Animatable(1f) } }
    // wasDone starts as the done flags of the first composition, so segments already finished when
    // the card appears do not pop; each effect updates its slot afterwards.
    val wasDone = remember { done.toBooleanArray() }
    // Each effect is keyed on its index and done flag, so it relaunches only when that segment's
    // flag changes. A flip to done grows the fill to 1.6× height in 90 ms, then springs it back to
    // 1×. With Motion.scale at zero the pop is skipped, but the flag is still recorded.
    done.forEachIndexed { i, isDone ->
        LaunchedEffect(i, isDone) {
            if (isDone && !wasDone[i] && Motion.scale > 0f) {
                pop[i].animateTo(1.6f, Motion.tw(90))
                pop[i].animateTo(1f, Motion.sp(0.45f, 600f))
            }
            wasDone[i] = isDone
        }
    }

    // Install merge: 0 = four separate segments, 1 = one fused green bar.
    val merge = remember { Animatable(0f) }
    // merge only ever animates toward 1 here; if installed turns false again, the remembered value
    // stays where it was.
    LaunchedEffect(installed) {
        if (installed) merge.animateTo(1f, Motion.tw(520, easing = CubicBezierEasing(0.6f, 0f, 0.15f, 1f)))
    }

    // While paused the active segment's amber fill breathes in alpha.
    val paused = entry.state == DownloadState.PAUSED
    // breathing returns 1 unless paused, so the amber alpha pulses only while paused.
    val breathe = breathing(paused)

    val verifyGood = Color(0xFF9B6DFF)
    val pausedAmber = Color(0xFFFFC24D)

    // The Canvas is 10 dp tall around a 6 dp track, which leaves room for popped fills (up to 9.6
    // dp) and the 10 dp bar of phase 2. Merge below 0.5 draws segments; at 0.5 or above it draws
    // the sliding bar.
    Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
        val trackH = 6.dp.toPx()
        val cy = size.height / 2f
        val m = merge.value
        if (m < 0.5f) {
            // ── Phase 1: the four segments close their gaps and settle to even widths. ──
            val g = (m * 2f).coerceIn(0f, 1f)
            // Example at merge 0.25: g is 0.5, so the gap is 1.5 dp and each segment is (width − 3
            // × gap) / 4 wide. At g = 1 the gaps are gone and the four segments tile the width as
            // one band.
            val gap = 3.dp.toPx() * (1f - g)
            val segW = (size.width - 3f * gap) / 4f
            for (i in 0 until 4) {
                val x0 = i * (segW + gap)
                val r = CornerRadius(trackH / 2f, trackH / 2f)
                drawRoundRect(
                    scheme.surfaceVariant,
                    Offset(x0, cy - trackH / 2f),
                    Size(segW, trackH),
                    cornerRadius = r,
                )
                // Fill colour priority: done green, then paused amber with the breathing alpha,
                // then purple for an active VERIFY stage, else the signal colour.
                val fillColor = when {
                    done[i] -> palette.good
                    active[i] && paused -> pausedAmber.copy(alpha = breathe)
                    active[i] && stages[i] == DownloadStage.VERIFY -> verifyGood
                    else -> palette.signal
                }
                // As g rises to 1, every fill grows to full and its colour blends to the good
                // colour, so the band is uniformly green when phase 2 starts. For example, a
                // fraction of 0.3 at g = 0.5 draws 0.65 of the segment.
                val frac = lerp(animFrac[i].value.coerceIn(0f, 1f), 1f, g)
                // The pop scales only the fill's height about the centre line; the track behind
                // keeps 6 dp.
                val trackFull = pop[i].value * trackH
                // A zero fraction draws no fill.
                if (frac > 0f) {
                    drawRoundRect(
                        lerp(fillColor, palette.good, g),
                        Offset(x0, cy - trackFull / 2f),
                        Size(segW * frac, trackFull),
                        cornerRadius = CornerRadius(trackFull / 2f, trackFull / 2f),
                    )
                }
            }
        } else {
            // ── Phase 2: the even band glides right as a single rounding green bar. ──
            val p = ((m - 0.5f) * 2f).coerceIn(0f, 1f)
            val full = 10.dp.toPx()
            // Phase 2 example at merge 0.75: p is 0.5, so the bar starts halfway to width − 10 dp,
            // is 8 dp tall and is drawn at 0.8 alpha. At p = 1 it is a 10 dp circle at the right
            // edge at 0.6 alpha.
            val x = lerp(0f, size.width - full, p)
            val h = lerp(trackH, full, p)
            drawRoundRect(
                palette.good,
                Offset(x, cy - h / 2f),
                Size(size.width - x, h),
                cornerRadius = CornerRadius(h / 2f, h / 2f),
                alpha = 1f - p * 0.4f,
            )
        }
    }
}

// Pulsing alpha/scale factor between 1 and 0.5; stays at 1 when inactive or motion is disabled.
@Composable
private fun breathing(active: Boolean): Float {
    if (!active || Motion.scale == 0f) return 1f
    // The value runs from 1 down to 0.5 over 800 ms and back, so one full breath takes 1.6 s.
    val t = rememberInfiniteTransition("breath").animateFloat(
        initialValue = 1f, targetValue = 0.5f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "breathe",
    )
    return t.value
}

// Formats a remaining-time estimate given in seconds.
private fun eta(s: Long): String = when {
    // Minutes and hours are truncated: 45 gives <1 min, 125 gives ~2 min and 3725 gives ~1 h 2 m.
    // DownloadCard only calls this with non-negative values.
    s < 60 -> "<1 min"
    s < 3600 -> "~${s / 60} min"
    else -> "~${s / 3600} h ${(s % 3600) / 60} m"
}

/** Speed-tier selector + parallel-downloads count. */
@Composable
fun DownloadControls(s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Initial value comes from DownloadQueue; selections are written back to it.
    var selectedParallel by remember { mutableStateOf(DownloadQueue.parallel(ctx)) }

    // The two fields are built as composable lambdas so the same content can be placed in either
    // the row or the column below.
    val speedField: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.setup_stores_speed), color = colors.onSurfaceVariant, fontSize = 12.sp)
            // The speed tier lives in FrontEndState and changes go through the actions, unlike the
            // parallel count, which is held in local state.
            SegmentedTabs(
                options = StoreDownloadTier.ALL.map { it.id to stringResource(it.label) },
                selected = s.gameStoresSpeedTier,
                onSelect = { a.onGameStoresSpeedTier(it) },
            )
        }
    }
    val parallelField: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.stores_parallel), color = colors.onSurfaceVariant, fontSize = 12.sp)
            // Offers 1, 2 or 3. A selection updates the local state and is written to
            // DownloadQueue at once; the local value is read from DownloadQueue only when first
            // remembered.
            SegmentedTabs(
                options = listOf(1, 2, 3).map { it to it.toString() },
                selected = selectedParallel,
                onSelect = { selectedParallel = it; DownloadQueue.setParallel(ctx, it) },
            )
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 460 dp or wider the fields sit side by side, bottom-aligned; at narrower widths they
        // stack.
        if (maxWidth >= 460.dp) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                speedField(); parallelField()
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                speedField(); parallelField()
            }
        }
    }
}

/**
 * Builds the settings StepAsk for the stores screen, 440 dp wide with a settings icon. The state
 * arrives as a State and is read inside the content, so the toggles show the FrontEndState current
 * when the content composes.
 */
fun storesSettingsStep(at: Rect, s: State<FrontEndState>, a: FrontEndActions,
                       accent: Color): StepAsk =
    StepAsk(
        at = at, side = StepSide.Left, accent = accent, step = 2, width = 440.dp,
        icon = { Icon(Icons.Filled.Settings, null, Modifier.size(20.dp), accent) },
    ) {
        StepTitle(stringResource(R.string.stores_settings_eyebrow))
        // Height cap example: with maxHeight 300 dp the column may reach 236 dp; with 90 dp the 26
        // dp remainder is raised to 44 dp; from 404 dp upward the 340 dp cap applies.
        val st = s.value
        // Capped to the space the step has left (never taller than 340dp, never shorter than 44dp)
        // and scrollable when the rows overflow.
        Column(stepItem(Modifier, 1).fillMaxWidth()
            .heightIn(max = minOf(340.dp, (maxHeight - 64.dp).coerceAtLeast(44.dp)))
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both draft toggles go through patchDraft, each copying the config with one field
            // changed.
            SettingsRow(stringResource(R.string.setup_stores_open_on), null,
                help = true) { Toggle(st.storesOpenGamesTab) { a.patchDraft { c -> c.copy(storesOpenGamesTab = it) } } }
            SettingsRow(stringResource(R.string.stores_show_mature), null) {
                Toggle(st.storesShowMature) { a.patchDraft { c -> c.copy(storesShowMature = it) } }
            }
            // The download controls sit directly under the mature toggle.
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DownloadControls(st, a)
            }
            // GOG's achievement helper runs beside a GOG game's session while this is on.
            val context = LocalContext.current
            // The GOG flag is read from GogComet when first remembered and written back on each
            // change; the local state drives the switch.
            var gog by remember { mutableStateOf(GogComet.enabled(context)) }
            SettingsRow(stringResource(R.string.stores_gog_achievements), null) {
                ToggleSwitch(gog, label = stringResource(R.string.stores_gog_achievements)) { gog = it; GogComet.setEnabled(context, it) }
            }
        }
    }

/** The store a row comes from, as a small chip; [tint] draws it in the signal colour. */
@Composable
private fun SourceChip(storeId: String, tint: Boolean) {
    // Unknown store ids show the raw id; tint picks the signal colour over the muted one.
    val p = LocalPalette.current
    Pill(Store.byId(storeId)?.shortLabel ?: storeId, if (tint) p.signal else p.onSurfaceVariant)
}

/** What a download is doing: the text its job gave its stage, else the stage's name. */
@Composable
fun downloadLabel(entry: DownloadEntry): String = entry.stageText ?: stringResource(
    when (entry.stage) {
        // A non-null stageText always wins. The DONE stage reuses the installed chip text, and
        // INSTALL uses the installing string.
        DownloadStage.MANIFEST -> R.string.stores_stage_manifest
        DownloadStage.DOWNLOAD -> R.string.stores_stage_download
        DownloadStage.VERIFY -> R.string.stores_stage_verify
        DownloadStage.INSTALL -> R.string.store_installing
        DownloadStage.DONE -> R.string.stores_installed_chip
    },
)

/**
 * Plays the installed store game [store]:[id]. Store games run in the session, so it starts (as the library's
 * Play does); a Battle.net game is launched by its code through Battle.net in the runtime. While the Linux runtime
 * is missing, Setup opens instead, where it is installed.
 */
fun launchStoreGame(ctx: Context, store: Store, id: String, state: FrontEndState, actions: FrontEndActions) {
    // Readiness is checked first, so even a Battle.net game opens Setup while not ready.
    when {
        !state.ready -> actions.onTab(SETUP)
        // A Battle.net id with no matching title does nothing; otherwise the client is opened with
        // the arguments launch and the title's code.
        store == Store.BATTLENET -> BattleNet.title(id)?.let { BattleNetClient.open(listOf("launch", it.code)) }
        else -> actions.onStoreGame("${store.id}:$id")
    }
}

/**
 * Takes the finished rows off the list once their exits, staggered over [rows] rows, have run; [clearing] is
 * read back so a list shown again meanwhile keeps them, and [setClearing] shows the list again.
 */
private suspend fun clearFinishedDownloads(rows: Int, clearing: () -> Boolean, setClearing: (Boolean) -> Unit) {
    // The wait covers the staggered exits: eight rows give 8 × 60 + 300 = 780 ms, one row 360 ms.
    delay(rows * 60L + 300)
    // If the flag was cleared during the wait, nothing is dismissed.
    if (!clearing()) return
    // Reads latestDownloads at this moment, so every inactive entry present now is dismissed,
    // including any that finished during the wait.
    StoresState.latestDownloads.filterNot { it.isActive }.forEach { DownloadQueue.dismiss(it.key) }
    // Clearing the flag lets visibleFinished follow the real list again, which no longer holds the
    // dismissed entries.
    setClearing(false)
}
