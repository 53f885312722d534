/*
 * Builds the launcher's Flathub store screen in Compose, reading and driving the shared StoreState
 * object throughout. StorePage shows a hero with an icon wall and a setup button until both the
 * front end and StoreState report ready, then fades to Storefront. Storefront keeps the mode,
 * search query, category and open app in saveable state, switches between Discover, Installed and
 * Updates content, and lays AppDetail over the list when an app is opened. Every app card records
 * its icon bounds into one shared map, which Storefront reads to grow the detail page out of the
 * tapped card. The focus keys set on cards and chips let keyboard focus return to the right
 * element after a page or mode change.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.taldevik.launcher.R
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState
import java.util.HashMap
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

// Hero area of the Flathub store page: the icon wall, the gradient overlays and
// the text block placed above them.
@Composable
private fun FlathubHero(state: FrontEndState, ring: Int) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val narrow = LocalNarrowPane.current
    // The list of section lists serves as the key for the remember below, so the wall is rebuilt
    // only when the loaded sections change.
    val all = StoreState.sections.values.toList()
    // Wall icons are only shown once there are at least 8 distinct ones.
    val wall = remember(all) {
        // Flattens every section, drops apps without an icon, removes duplicate URLs and keeps the
        // first 48. With only 5 distinct icons the result is empty and the wall stays blank; with
        // 60 icons only the first 48 are used.
        StoreState.sections.values.flatten().mapNotNull { it.icon }.distinct().take(48)
            .takeIf { it.size >= 8 }.orEmpty()
    }
    // Only the exact busy value "setup" brightens the wall. AppCard compares the same field with
    // an app id, so a running install of one app does not count here.
    val busy = StoreState.busy == "setup"

    // The outer constraints supply the maxHeight read by the hero box, and the padding shrinks on
    // narrow panes.
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = if (narrow) 14.dp else 22.dp, vertical = if (narrow) 10.dp else 14.dp)) {
        val shape = RoundedCornerShape(20.dp)
        // Asks for the full available height, with a 320dp floor, and draws the rounded frame with
        // the palette's line colour.
        Box(
            Modifier.fillMaxWidth().height(maxHeight.coerceAtLeast(320.dp))
                .clip(shape).background(colors.background).border(1.dp, p.line, shape),
        ) {
            // Crossfading on the list itself means that when the wall goes from empty to filled,
            // the icons fade in over 600ms instead of appearing at once.
            Crossfade(wall, animationSpec = Motion.tw(600), label = "flathubWall") {
                FlathubHeroWall(it, busy)
            }
            // The scrim runs from nearly opaque on the left (0.97) to 0.15 on the right. The text
            // block at the bottom start therefore sits over the darkest part while the wall still
            // shows through on the right.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to colors.background.copy(alpha = 0.97f),
                        0.45f to colors.background.copy(alpha = 0.9f),
                        0.78f to colors.background.copy(alpha = 0.35f),
                        1f to colors.background.copy(alpha = 0.15f),
                    ),
                ),
            )
            // The top half stays clear, and the bottom edge darkens to 0.92, behind the title and
            // the setup button.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.5f to Color.Transparent,
                        1f to colors.background.copy(alpha = 0.92f),
                    ),
                ),
            )
            // The glow is placed relative to the box size. For a 1000 by 400 box it centres at
            // (160, 360) with a radius of 300.
            Box(Modifier.fillMaxSize().drawBehind {
                drawRect(
                    Brush.radialGradient(
                        listOf(flathubTeal.copy(alpha = 0.22f), Color.Transparent),
                        center = Offset(size.width * 0.16f, size.height * 0.9f),
                        radius = size.height * 0.75f,
                    ),
                )
            })
            // Anchors the title and button at the bottom start. The start and bottom insets are
            // halved or nearly halved on narrow panes.
            BoxWithConstraints(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(start = if (narrow) 20.dp else 40.dp, end = 20.dp, bottom = if (narrow) 20.dp else 36.dp),
            ) {
                // The ring count is passed down to SetupButton as its pulse index, and the context
                // is passed so the button can start setup.
                FlathubHeroText(narrow, colors, state, busy, ring, context)
            }
        }
    }
}

@Composable
private fun UpdatesMode(cards: HashMap<String, Rect>, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Shows installed apps whose id is listed in StoreState.updates. An id in updates that has no
    // installed entry is skipped.
    val apps = StoreState.installed.filter { StoreState.updates.contains(it.id) }
    var hint by remember { mutableStateOf(false) }
    Rise(1) {
        // The empty query and placeholder make ModeHeader leave out its search field. The title
        // carries the update count.
        ModeHeader(
            stringResource(R.string.store_tab_count, stringResource(R.string.store_updates), apps.size),
            "",
            {},
            "",
        ) {
            // With nothing to update, only a note is shown, and the CardGrid below receives an
            // empty list and draws no rows.
            if (apps.isEmpty()) {
                Text(stringResource(R.string.store_no_updates), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            } else {
                DeckButton(stringResource(R.string.store_update_all), { hint = it }) {
                    // StoreRepo is the alias for StoreState, so this makes one update call per
                    // listed app. One toast then reports the count, so three apps give three calls
                    // and a toast formatted with 3.
                    apps.forEach { StoreRepo.update(ctx, it.id) }
                    StoreToast.show(ctx, ctx.getString(R.string.toast_updating_n, apps.size))
                }
            }
        }
    }
    Rise(2) {
        CardGrid(
            apps.map { app ->
                CardApp(app.id, app.name, app.icon ?: StoreState.details[app.id]?.icon ?: FlathubApi.iconUrl(app.id), app.summary)
            },
            cards,
            onOpen,
        )
    }
}

// ─── Horizontal shelves ──────────────────────────────────────────────────────

@Composable
private fun Shelf(
    title: String,
    apps: List<CardApp>?,
    wide: Boolean,
    cards: HashMap<String, Rect>,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        )
        // A null list means the section has not loaded yet, so a loading line is shown. An empty
        // list leaves only the title.
        when {
            apps == null -> Text(stringResource(R.string.store_section_loading), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            apps.isEmpty() -> {}
            else -> BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The card width comes from the shelf's own width through cardSize, so shelves and
                // grids use the same card sizes.
                val cardWidth = cardSize(maxWidth)
                val scroll = rememberScrollState()
                // edgeFade receives the same scroll state that horizontalScroll drives.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .edgeFade(scroll)
                        .horizontalScroll(scroll)
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A shelf shows at most 18 cards. Only the first card gets autoFocus, and only
                    // when wide is set. key(app.id) keeps each card's remembered interaction state
                    // with its app when the list reorders.
                    apps.take(18).forEachIndexed { i, app ->
                        key(app.id) { AppCard(app, cardWidth, wide && i == 0, cards) { onOpen(app.id) } }
                    }
                }
            }
        }
    }
}

// Lays out the apps in rows sized to the available width and draws each one with AppCard.
@Composable
private fun CardGrid(
    apps: List<CardApp>,
    cards: HashMap<String, Rect>,
    onOpen: (String) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // Uses the same width rule as the shelves, so a grid card matches a shelf card at the same
        // pane width.
        val card = cardSize(maxWidth)
        // Each column needs a card width plus a 10dp gap, and the grid has one more gap's worth of
        // room than it uses. At 700dp the card is 164dp, so 710/174 is 4.08 and gives 4 columns
        // (4×164 + 3×10 = 686dp). At 400dp it is 410/142, which gives 2. It never drops below 1.
        val cols = ((maxWidth + 10.dp) / (card + 10.dp)).toInt().coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked leaves a shorter last row. For example, 10 apps in 4 columns give rows of 4,
            // 4 and 2.
            apps.chunked(cols).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEachIndexed { i, a ->
                        key(a.id) {
                            // Only the very first card of the grid gets the flag.
                            val isFirst = i == 0 && rowIndex == 0
                            AppCard(a, card, isFirst, cards) { onOpen(a.id) }
                        }
                    }
                }
            }
        }
    }
}

// The card drawn for one app in the store: its icon or fallback glyph, the
// install, busy and update badge, its name and its summary.
@Composable
private fun AppCard(
    app: CardApp,
    width: Dp,
    autoFocus: Boolean,
    iconRects: HashMap<String, Rect>,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The card grows while hot and shrinks while pressed.
    val src = remember { MutableInteractionSource() }
    // The hot flag drives the card's scale, tint and border. The same interaction source also
    // feeds the hover, press and click modifiers below.
    val focused = rememberHot(src)
    // Pressing wins over hot: a pressed card goes to 0.96 even while hot, and a hot card that is
    // not pressed goes to 1.03.
    val scale by animateFloatAsState(
        if (src.collectIsPressedAsState().value) 0.96f else if (focused) 1.03f else 1f,
        Motion.sp(0.5f, 1500f),
        label = "cardScale",
    )
    val shape = RoundedCornerShape(16.dp)
    // Installed and update state are read straight from StoreState on every recomposition, so the
    // badge follows installs without any local copy.
    val installed = StoreState.installed.any { it.id == app.id }
    val hasUpdate = StoreState.updates.contains(app.id)
    // The busy spinner shows only on the card whose id equals StoreState.busy.
    val isBusy = StoreState.busy == app.id
    // The icon header takes 62% of the card width. At 164dp it is about 102dp tall, and the sharp
    // icon inside is about 63dp.
    val iconH = width * 0.62f
    Column(
        modifier = Modifier
            .width(width)
            .paneItem("tile:store:${app.id}")
            .then(if (autoFocus) Modifier.firstTile() else Modifier)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
            }
            .clip(shape)
            .background(if (focused) palette.signal.copy(alpha = 0.10f) else colors.surface)
            .glideBorder(focused, shape, palette.signal, palette.line)
            .hoverable(src)
            .clickable(interactionSource = src, indication = LocalIndication.current,
                role = Role.Button, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = app.name },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(iconH)
                .onGloballyPositioned { coords ->
                    iconRects[app.id] = coords.boundsInRoot()
                }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color(0xFF0B2E2B)),
            contentAlignment = Alignment.Center,
        ) {
            if (app.icon != null) {
                // The backdrop is the same icon enlarged 1.8 times, cropped and set to 55%
                // opacity, so the header fills with the icon's colours.
                AsyncImage(
                    model = app.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = 1.8f
                            scaleY = 1.8f
                            alpha = 0.55f
                        }
                        .let { blurred ->
                            if (Build.VERSION.SDK_INT >= 31) blurred.blur(18.dp) else blurred
                        },
                    contentScale = ContentScale.Crop,
                )
                // A 35% black layer between the backdrop and the sharp icon keeps the icon and the
                // badge readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                // The sharp icon is drawn at 62% of the header height and fitted whole, on top of
                // the backdrop.
                AsyncImage(
                    model = app.icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconH * 0.62f),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Without an icon URL, an outlined apps glyph fills half the header height on the
                // plain header colour.
                Icon(
                    imageVector = Icons.Outlined.Apps,
                    contentDescription = null,
                    modifier = Modifier.size(iconH * 0.5f),
                    tint = colors.onSurfaceVariant,
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Badge priority: a spinner while this app is busy, then "update", then a check
                // mark when installed, then "get".
                if (isBusy) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A negative percent means the progress is unknown, so an indeterminate
                        // spinner is shown. Otherwise the arc shows percent/100, so 42 draws 0.42
                        // of the ring.
                        if (StoreState.percent >= 0) {
                            CircularProgressIndicator(
                                progress = { StoreState.percent / 100f },
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = palette.signal,
                                trackColor = palette.signal.copy(alpha = 0.25f),
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = palette.signal,
                            )
                        }
                    }
                } else {
                    val badge = when {
                        hasUpdate -> stringResource(R.string.common_update)
                        installed -> "✓"
                        else -> stringResource(R.string.comp_get)
                    }
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(if (installed && !hasUpdate) palette.good else palette.signal)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = if (installed && !hasUpdate) flathubInk else palette.onSignal,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With fill = false, the name takes only the width it needs, so the verified mark
                // sits right after short names. Long names still wrap to two lines and then end in
                // an ellipsis.
                Text(app.name, color = colors.onBackground, fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, lineHeight = 17.sp,
                    modifier = Modifier.weight(1f, fill = false))
                if (app.verified) {
                    Icon(Icons.Outlined.Verified,
                        contentDescription = stringResource(R.string.store_verified),
                        tint = palette.signal,
                        modifier = Modifier.padding(top = 2.dp).size(13.dp))
                }
            }
            // minLines = 2 gives every card the same text height, even when the summary is short
            // or null, so cards in a row line up.
            Text(app.summary.orEmpty(), color = colors.onSurfaceVariant, fontSize = 12.sp,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 3.dp))
        }
    }
}

@Composable
private fun StoreAppIcon(
    app: FlathubApp,
    size: Dp,
) {
    val palette = StoreIcons.paletteFor(app.id)
    val glyph = StoreIcons.glyphFor(app.id)
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(palette.base)),
        contentAlignment = Alignment.Center,
    ) {
        if (app.icon != null) {
            AsyncImage(model = app.icon, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Fit)
        } else if (glyph != null) {
            Icon(glyph, contentDescription = null, tint = colors.onSurface, modifier = Modifier.size(size * 0.5f))
        } else {
            Text(
                text = app.name.take(1),
                color = colors.onSurface,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun StatPill(text: String) {
    val colors = MaterialTheme.colorScheme
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(colors.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = colors.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// The Flathub storefront.
private enum class StoreMode { FEATURED, TRENDING, MOST_DOWNLOADED, CATEGORY, SEARCH, UPDATES }
private enum class StoreSort { NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, NEWEST }
private const val MostDownloadedCategory = "Most downloaded"

@Composable
private fun AppDetail(state: FrontEndState, actions: FrontEndActions, id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val narrow = LocalNarrowPane.current

    // Details load again whenever the shown id changes. The page reads StoreState.details[id] on
    // each recomposition to pick up the result.
    LaunchedEffect(id) { StoreState.loadDetails(id) }
    val details = StoreState.details[id]
    val installedApp = StoreState.installed.firstOrNull { it.id == id }
    // Title fallback: the detail name, then the installed entry's name, then the raw id.
    val name = details?.name ?: installedApp?.name ?: id
    val busyHere = StoreState.busy == id
    val installedHere = installedApp != null

    Rise(0) { BackLink(stringResource(R.string.flathub_name), onClick = onBack) }

    Rise(1) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The icon uses the same fallback as the cards, at 72dp.
            AppIcon(details?.icon ?: installedApp?.icon ?: FlathubApi.iconUrl(id), name, 72)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    name,
                    color = colors.onBackground,
                    fontSize = if (narrow) 22.sp else 26.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins only the parts that are present. A developer "Dev" and version "1.2" give
                // "Dev · v1.2". A download size of 0 or none is dropped, and an empty result hides
                // the line.
                val meta = listOfNotNull(
                    details?.developer,
                    details?.version?.let { "v$it" },
                    details?.downloadSize?.takeIf { it > 0L }
                        ?.let { stringResource(R.string.store_download_size, FileUtils.sizeToString(it)) },
                ).joinToString(" · ")
                if (meta.isNotEmpty())
                    Text(meta, color = colors.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                (details?.summary ?: installedApp?.summary)?.let {
                    Text(
                        it, color = colors.onBackground, fontSize = 14.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }

    Rise(2) {
        Actions {
            // Exactly one of install or uninstall is shown. Both are disabled until the root is
            // ready and while this app is busy, and their label switches to the running action.
            if (!installedHere)
                SpaceButton(
                    if (busyHere) stringResource(R.string.store_installing) else stringResource(R.string.install),
                    enabled = StoreState.rootReady && !busyHere,
                    minWidth = 128.dp,
                    onClick = { StoreState.install(context, id) },
                )
            else
                SpaceButton(
                    if (busyHere) stringResource(R.string.store_uninstalling) else stringResource(R.string.uninstall),
                    enabled = StoreState.rootReady && !busyHere,
                    minWidth = 128.dp,
                    destructive = true,
                    onClick = { StoreState.uninstall(context, id) },
                )
            // The update button checks FlatpakManager.hasUpdate for this id, not
            // StoreState.updates, and also needs an installed entry and a ready root.
            if (installedHere && FlatpakManager.hasUpdate(id) && StoreState.rootReady)
                SpaceButton(stringResource(R.string.shortcut_action_update), onClick = { StoreState.update(context, id) })
            // "Add to Home screen" pins an APP shortcut that points at the flatpak id.
            SpaceButton(stringResource(R.string.store_add_home_screen), onClick = {
                if (details == null) return@SpaceButton
                val shortcut = Shortcut(
                    title = name,
                    x = 100f, y = 100f,
                    colorArgb = 0xFF2A2E36.toInt(),
                ).copy(
                    target = ShortcutTarget.APP,
                    appPackage = FlatpakManager.FLATPAK_PACKAGE,
                    appActivity = "",
                    folderPath = id,
                )
                addHomeShortcutSet(listOf(shortcut), onAdd = actions.addHomeShortcuts)
            })
            // Pins the app under its display name and flatpak id. Unlike the home-screen button,
            // this works even before details load.
            SpaceButton(stringResource(R.string.shortcut_add_to_pinned), onClick = { actions.addPinned(name, id) })
        }
    }

    // Until details arrive, the page stops after the buttons and shows a loading or failure note,
    // so none of the sections below read details.
    if (details == null) {
        Rise(3) {
            // Only an explicit true counts as failure. An id with no entry in detailsFailed is
            // treated as still loading.
            val failed = StoreState.detailsFailed[id] == true
            Box(Modifier.padding(top = 14.dp)) {
                Note(stringResource(if (failed) R.string.store_details_failed else R.string.store_loading))
            }
        }
        return
    }

    // Warn when the app lists arches but none of them is aarch64.
    if (details.arches.isNotEmpty() && "aarch64" !in details.arches)
        // An empty arch list is treated as unknown and gives no warning. Only a non-empty list
        // without aarch64 shows the note.
        Rise(3) { Note(stringResource(R.string.store_not_aarch64)) }

    if (details.screenshots.isNotEmpty()) {
        Rise(3) { Headline(stringResource(R.string.store_screenshots)) }
        Rise(3) {
            // The images are 150dp wide on narrow panes and 220dp otherwise, at 16:9, so 220dp
            // gives a height of about 124dp. openLabel gets 1-based numbers.
            ScreenshotRow(
                urls = details.screenshots,
                imageWidth = (if (narrow) 150 else 220).dp,
                labelColor = colors.onSurfaceVariant,
                openLabel = { stringResource(R.string.store_open_screenshot, it) },
            )
        }
    }

    // The About heading and text appear only for a non-empty description.
    if (details.description.isNotEmpty()) {
        Rise(4) { Headline(stringResource(R.string.store_about)) }
        Rise(4) { Text(details.description, color = colors.onBackground, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.fillMaxWidth()) }
    }

    // Label/value rows: labels in a fixed-width left column, values filling the rest.
    Rise(5) { Headline(stringResource(R.string.store_details)) }
    Rise(5) {
        Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // listOfNotNull drops rows whose value is missing. The app id row is always present,
            // and an installed size of 0 is left out.
            listOfNotNull(
                stringResource(R.string.store_app_id) to details.id,
                details.license?.let { stringResource(R.string.store_license) to it },
                // Show the runtime ref with the aarch64 arch in place of x86_64.
                details.runtime?.let { stringResource(R.string.store_runtime) to it.replace("/x86_64/", "/aarch64/") },
                details.installedSize.takeIf { it > 0L }
                    ?.let { stringResource(R.string.store_installed_size) to stringResource(R.string.store_installed_size_value, FileUtils.sizeToString(it)) },
                details.homepage?.let { stringResource(R.string.store_website) to it },
            ).forEach { (label, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The label column has a fixed 110dp width, so the values of every row start
                    // at the same x and wrap in the rest of the width.
                    Text(label, color = colors.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.width(110.dp))
                    Text(value, color = colors.onBackground, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun RemoveButton(packageName: String, appName: String, enabled: Boolean) {
  val context = LocalContext.current
  val scheme = MaterialTheme.colorScheme
  val label = stringResource(R.string.store_remove)
  var anchor by remember { mutableStateOf<Rect?>(null) }

  Box(modifier = Modifier.onGloballyPositioned { anchor = it.boundsInRoot() }, contentAlignment = Alignment.TopStart) {
    SecondaryButton(label, enabled = enabled, onClick = {
      val a = anchor ?: return@SecondaryButton
      Steps.ask(StepAsk(
        at = a,
        side = StepSide.Right,
        accent = scheme.error,
        radius = 12.dp,
        step = 3,
        header = {
          Text(label, color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        },
        icon = {
          Icon(Icons.Outlined.Delete, contentDescription = label, tint = scheme.error, modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(6.dp))
          ControllerButtonHint(kind = "B", color = scheme.error)
          Spacer(Modifier.width(6.dp))
          Text(appName, modifier = Modifier.widthIn(max = 150.dp),
            color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
          Spacer(Modifier.width(6.dp))
          Text(context.getString(R.string.step_remove_ring, packageName),
            color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        },
      ))
    })
  }
}

@Composable
private fun SmallLink(text: String, enabled: Boolean = true, onClick: () -> Unit) {
  val scheme = MaterialTheme.colorScheme
  val palette = LocalPalette.current
  val interaction = remember { MutableInteractionSource() }
  val hot = rememberHot(interaction) && enabled
  // D-pad / hover focus is shown by the shared glow border.
  val focusShape = RoundedCornerShape(8.dp)
  Text(
    text,
    modifier = Modifier
      .heightIn(min = 44.dp)
      .clip(focusShape)
      .glideBorder(
        active = hot, shape = focusShape, color = palette.signal,
      )
      .hoverable(interaction)
      .clickable(interactionSource = interaction, indication = LocalIndication.current,
        enabled = enabled, role = Role.Button, onClick = onClick)
      .controllerConfirm(enabled = enabled, onClick = onClick)
      .padding(horizontal = 8.dp, vertical = 12.dp),
    color =
      if (!enabled) scheme.onSurfaceVariant.copy(alpha = 0.5f)
      else if (hot) scheme.onBackground
      else scheme.onSurfaceVariant,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1,
  )
}

/**
 * Shows an app icon in a square with corners of a fifth of its size, using integer division: 72
 * gives 14dp corners. A null model shows a half-size apps glyph on surfaceVariant. A non-null
 * model is drawn on a transparent tile and takes the name as its content description.
 */
@Composable
fun AppIcon(model: Any?, name: String, size: Int) {
  val scheme = MaterialTheme.colorScheme
  Box(
    modifier = Modifier
      .size(size.dp)
      .clip(RoundedCornerShape((size / 5).dp))
      .background(if (model != null) Color.Transparent else scheme.surfaceVariant),
    contentAlignment = Alignment.Center,
  ) {
    if (model == null) {
      Icon(Icons.Outlined.Apps, contentDescription = null,
        modifier = Modifier.size((size / 2).dp), tint = scheme.onSurfaceVariant)
    } else {
      AsyncImage(model = model, contentDescription = name,
        modifier = Modifier.size(size.dp),
        // `Fit` keeps the whole icon visible inside the tile.
        contentScale = ContentScale.Fit)
    }
  }
}

/** Compact signal-colored pill button. */
@Composable
internal fun PillButton(label: String, active: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)
    val shape = RoundedCornerShape(99.dp)
    // The minimum height and the vertical padding come before clip and background, so the touch
    // area is at least 44dp tall while the painted pill is at least 32dp.
    Text(
        label,
        modifier =
            Modifier.paneItem("pill:$label")
                .heightIn(min = 44.dp)
                .padding(vertical = 6.dp)
                .clip(shape)
                .background(
                    if (active) palette.signal
                    else if (hot) palette.signal.copy(alpha = 0.16f) else colors.surfaceVariant

                )
                .glideBorder(hot, shape, palette.signal, palette.line)
                .hoverable(src)
                .clickable(
                    interactionSource = src,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onClick,
                )
                .controllerConfirm { onClick() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (active) palette.onSignal else
            if (hot) colors.onBackground else colors.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * The mode strings are stored in Storefront's saveable state, and they also build the chip pane
 * keys "flathub:<mode>" used to move focus.
 */
private const val MODE_DISCOVER = "discover"

private const val MODE_INSTALLED = "installed"

private const val MODE_UPDATES = "updates"

// Store screen: refreshes the store when the front end's readiness changes, loads the
// sections once, and fades/scales out the loading view when both sides are ready.
@Composable
fun StorePage(
    s: FrontEndState,
    a: FrontEndActions,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Refreshes once on entry and again each time the front end's readiness flips.
    LaunchedEffect(s.ready) { StoreState.refresh(context) }
    // Sections load once per time the page enters composition.
    LaunchedEffect(Unit) { StoreState.loadSections() }

    FlathubTheme {
        // Starts from the current readiness, so opening the page when both sides are already ready
        // goes straight to the storefront without showing the hero.
        val showContent = remember { mutableStateOf(StoreState.ready && s.ready) }
        // Counts how often the shown content has flipped. The count reaches SetupButton as the
        // ring index.
        val tab = remember { mutableIntStateOf(0) }
        // Runs again whenever either ready flag changes, and storePageSync writes only on a real
        // change.
        LaunchedEffect(StoreState.ready, s.ready) {
            storePageSync(s, showContent, tab)
        }
        // The new content appears at once while the old one fades over 320ms and shrinks to 95%,
        // so the hero gives way to the storefront without a fade-in.
        AnimatedContent(
            targetState = showContent.value,
            modifier = modifier,
            transitionSpec = {
                (EnterTransition.None togetherWith fadeOut(Motion.tw(320))
                    + scaleOut(Motion.tw(320), 0.95f))
            },
            label = "flathub",
        ) { shown -> if (shown) Storefront(s, a) else FlathubHero(s, tab.intValue) }
    }
}

// The store's setup button: idle it is a plain button; while busy it grows towards minWidth
// and shows the store's progress, with a shimmer when the progress is unknown.
@Composable
private fun SetupButton(
    state: FrontEndState,
    busy: Boolean,
    minWidth: Dp,
    index: Int,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val focus = LocalFrontFocus.current
    val inputModeManager = androidx.compose.ui.platform.LocalInputModeManager.current
    // Stays 0dp until the idle button has been measured. The busy width then starts from the
    // measured value, with a floor of 120dp.
    var idleWidth by remember { mutableStateOf(0.dp) }

    // 0 = idle width, 1 = grown to minWidth.
    val grow by animateFloatAsState(
        if (busy) 1f else 0f,
        Motion.sp(0.7f, 380f),
        label = "setupGrow",
    )
    // A negative percent is clamped to 0, so an unknown percent animates the fill to empty rather
    // than below zero.
    val fill by animateFloatAsState(
        StoreState.percent.coerceAtLeast(0) / 100f,
        Motion.tw(300),
        label = "setupFill",
    )

    // Idle: a plain button; its measured width is where the growth starts from.
    if (!busy && grow < 0.01f) {
        // The idle button is shown only while not busy and after the grow animation has nearly
        // finished. While setup ends, the wide box keeps shrinking until grow falls under 0.01.
        Box(
            modifier = Modifier.onSizeChanged { idleWidth = with(density) { it.width.toDp() } },
            contentAlignment = Alignment.TopStart,
        ) {
            // The label depends on whether the front end is ready. The button is enabled only when
            // it is ready and StoreState has no busy task at all.
            PrimaryButton(
                text = stringResource(
                    if (state.ready) R.string.flathub_setup else R.string.store_needs_runtime,
                ),
                enabled = state.ready && StoreState.busy == null,
                true,
                displayMode = true,
                leadingIcon = Icons.Filled.Download,
                onClick = onClick,
            )
        }
        // Stopping here keeps the busy visuals and their infinite shimmer out of the composition
        // while idle.
        return
    }

    // In keyboard mode, move focus to the grown button.
    if (focus != null) {
        // This effect enters composition with the busy branch, so it runs once each time the
        // button switches to its busy form, and only in keyboard mode.
        LaunchedEffect(Unit) {
            if (inputModeManager.inputMode == InputMode.Keyboard) focusSoon { focus.primary }
        }
    }

    // Interpolates from the idle width to minWidth. With an idle width of 180dp, a minWidth of
    // 320dp and grow at 0.5, the width is 250dp. An unmeasured idle width of 0 starts from 120dp.
    val width = lerp(idleWidth.coerceAtLeast(120.dp), minWidth, grow)
    val shape = RoundedCornerShape(12.dp)
    val transition = rememberInfiniteTransition("setupShimmer")
    val sweep by transition.animateFloat(
        -0.3f, 1.3f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep",
    )
    val fillColor = flathubTeal
    // Shows the current stage text, or a starting label before any stage is set.
    val label = StoreState.stage ?: stringResource(R.string.store_starting)
    // With a known percent, the percent is added, so stage "Downloading" at 42 reads "Downloading
    // · 42%".
    val description = if (StoreState.percent >= 0) "$label · ${StoreState.percent}%" else label

    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 56.dp)
            .then(if (focus != null) Modifier.focusRequester(focus.primary) else Modifier)
            .pulseRing(index = index, color = flathubTeal)
            .clip(shape)
            .background(colorScheme.surfaceVariant)
            .border(1.dp, flathubTeal.copy(alpha = 0.5f), shape)
            .drawBehind {
                // A known percent paints the teal fill from the left edge across the animated
                // fraction, so 65% covers 65% of the width.
                if (StoreState.percent >= 0) {
                    // Determinate: fill up like a progress bar.
                    drawRect(fillColor, size = size.copy(width = size.width * fill))
                } else {
                    // Indeterminate: a bright highlight sweeps across.
                    if (Motion.scale != 0f) {
                        // The band spreads 30% of the width on each side of sweep×width. Since
                        // sweep runs from -0.3 to 1.3, it starts just off the left edge (its right
                        // end at 0) and ends just off the right edge (its left end at the full
                        // width).
                        val sweepWidth = size.width * 0.3f
                        drawRect(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    fillColor.copy(alpha = 0.55f),
                                    Color.Transparent,
                                ),
                                startX = size.width * sweep - sweepWidth,
                                endX = size.width * sweep + sweepWidth,
                            ),
                        )
                    }
                }
            }
            .focusable()
            .semantics { contentDescription = description }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // At 50% and above, the label switches to the ink colour. Below 50%, it keeps the normal
        // onBackground colour.
        Text(
            text = description,
            color = if (StoreState.percent >= 50) flathubInk else colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun setupButtonValue(state: MutableState<Dp>): Dp = state.value
private fun setSetupButtonValue(state: MutableState<Dp>, f: Dp) {
    state.value = f
}

@Composable
internal fun Storefront(state: FrontEndState, actions: FrontEndActions) {
    val context = LocalContext.current
    val narrow = LocalNarrowPane.current
    val pad = if (narrow) 14.dp else 22.dp

    // Mode, query, category and open app survive configuration changes. The animation state below
    // is plain remember and starts fresh.
    val mode = rememberSaveable { mutableStateOf(MODE_DISCOVER) }
    val query = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf<String?>(null) }
    val openApp = rememberSaveable { mutableStateOf<String?>(null) }
    // A local alias, so every read below goes to the same shared object.
    val storeState = StoreState

    val updates = storeState.updates
    // The Updates chip exists only while there are updates, so a saved Updates mode with an empty
    // list falls back to Installed during composition.
    if (mode.value == MODE_UPDATES && updates.isEmpty()) {
        mode.value = MODE_INSTALLED
    }

    val ready = storeState.ready
    // Checks for updates once, after the store first becomes ready, unless a check has already
    // been done or is running.
    LaunchedEffect(ready) {
        if (storeState.ready && !storeState.updatesChecked && !storeState.checkingUpdates) {
            storeState.checkUpdates(context)
        }
    }

    // A blank query with no category clears results at once. Any other change restarts this
    // effect, which cancels the pending wait.
    LaunchedEffect(query.value, category.value) {
        if (query.value.isBlank() && category.value == null) {
            storeState.clearSearch()
            return@LaunchedEffect
        }
        // Only a value left unchanged for 350ms reaches search, so typing "abc" quickly sends one
        // search for "abc". The query is trimmed before sending.
        delay(350)
        storeState.search(query.value.trim(), category.value)
    }

    val focus = LocalFrontFocus.current
    val inputMode = LocalInputModeManager.current
    val cards = remember { HashMap<String, Rect>() }
    val density = LocalDensity.current

    val viewportAt = remember { mutableStateOf(Offset.Zero) }
    // detail follows openApp but can lag behind it on close, so the flood can play its exit while
    // openApp is already null.
    val detail = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val detailFrom = remember { mutableStateOf<Origin?>(null) }
    val lastApp = remember { mutableStateOf<String?>(null) }

    // Mirrors openApp into the detail page, growing it from the tapped card when its bounds are known.
    LaunchedEffect(openApp.value) {
        val id = openApp.value
        if (id == null) {
            // On close, the id is kept in lastApp for the focus return. With an animated origin,
            // detail stays set for Motion.ms(900) with leaving true. It is then cleared along with
            // the flags.
            if (detail.value != null) {
                lastApp.value = detail.value
                if (detailFrom.value != null) {
                    leaving.value = true
                    delay(Motion.ms(900))
                }
                detail.value = null
                leaving.value = false
                detailFrom.value = null
            }
            return@LaunchedEffect
        }

        // Bounds are read from the map the cards fill. An app opened without a measured card, for
        // example through openRequest, gets no origin and opens without the flood.
        val rect = cards[id]
        var fromOrigin: Origin? = null
        if (rect != null) {
            // Card bounds are in root coordinates and the detail is laid out in the viewport box,
            // so its root position is subtracted. A card at (300, 500) with the viewport at (0,
            // 120) gives an origin at (300, 380). The second value is 16dp in pixels, the same
            // size as the card's corner radius.
            fromOrigin = Origin(rect.translate(-viewportAt.value), density.density * 16f)
        }
        detailFrom.value = fromOrigin
        leaving.value = false
        detail.value = id
        // Focus moves only in keyboard mode and only when a focus holder exists.
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }

        // Waits Motion.ms(300) before focusing the primary requester inside the opened page.
        delay(Motion.ms(300))
        focusSoon { focus.primary }
    }

    // Returns keyboard focus to the tile of the app whose detail page was just closed.
    LaunchedEffect(detail.value) {
        if (detail.value != null) {
            return@LaunchedEffect
        }
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }
        // Focus goes back to the tile of the app that was just closed, found through the pane key
        // AppCard sets. A tile that is not composed has no entry, and nothing happens.
        val last = lastApp.value ?: return@LaunchedEffect
        val requester = focus.items["tile:store:$last"] ?: return@LaunchedEffect
        focusSoon { requester }
    }

    // Back is handled here only while an app is open. Otherwise it falls through to outer
    // handlers.
    BackHandler(enabled = openApp.value != null) {
        openApp.value = null
    }

    val openRequest = storeState.openRequest
    // Another part of the app can ask to open an id through StoreState.openRequest. It is copied
    // into openApp and reset to null, so the same request is not applied twice.
    LaunchedEffect(openRequest) {
        val request = storeState.openRequest
        if (request != null) {
            openApp.value = request
            storeState.openRequest = null
        }
    }

    // Showing turns false as soon as leaving starts, so the list scales and fades back in during
    // the detail's exit animation.
    val showing = detail.value != null && !leaving.value
    // The list behind the detail sinks to 95% and fades to 0, and uses different timings for going
    // out and for coming back.
    val sinkScale = animateFloatAsState(
        targetValue = if (showing) 0.95f else 1f,
        animationSpec = if (showing) Motion.tw(480) else Motion.tw(460, 40),
        label = "flathubSink",
    )
    val fade = animateFloatAsState(
        targetValue = if (showing) 0f else 1f,
        animationSpec = if (showing) Motion.tw(320, 80) else Motion.tw(300, 100),
        label = "flathubFade",
    )

    // Updates is listed only while updates exist. This matches the fallback above, so the current
    // mode is always an entry of modes.
    val modes = buildList {
        add(MODE_DISCOVER)
        add(MODE_INSTALLED)
        if (updates.isNotEmpty()) {
            add(MODE_UPDATES)
        }
    }

    // Moves keyboard focus to the chip of a newly selected mode.
    val last = remember { arrayOf(mode.value) }
    LaunchedEffect(mode.value) {
        // The array keeps the previous mode, so the first run after composition, and any run with
        // no real change, leaves focus alone.
        if (last[0] == mode.value) {
            return@LaunchedEffect
        }
        last[0] = mode.value
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }
        // Focuses the chip through the pane key FlathubChips sets, "flathub:<mode>". A chip that
        // is not registered is skipped.
        val requester = focus.items["flathub:${mode.value}"] ?: return@LaunchedEffect
        focusSoon { requester }
    }

    // Opening an app only sets openApp. The effect above then builds the detail and its origin.
    val pick: (String) -> Unit = { openApp.value = it }

    // The bumpers cycle modes with wraparound and are ignored while an app is open. With
    // [discover, installed, updates] and discover selected, the previous one is (0+3-1)%3 = 2,
    // updates, and the next one is 1, installed.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = pad, vertical = if (narrow) 10.dp else 14.dp).bumpers(
            { if (openApp.value == null) mode.value = modes[(modes.indexOf(mode.value) + modes.size - 1) % modes.size] },
            { if (openApp.value == null) mode.value = modes[(modes.indexOf(mode.value) + 1) % modes.size] },
        ),
    ) {
        Rise(0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val showSection = LocalShowSection.current
                // Leaves the store for the desktop section through the section switcher provided
                // by the composition.
                BackLink(stringResource(R.string.rail_desktop), true) {
                    showSection("desktop")
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    FlathubChips(
                        mode.value,
                        modes,
                        storeState.installed.size,
                        updates.size,
                        { mode.value = it },
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Records the viewport's root position for the origin conversion above. clipToBounds keeps
        // the list and the growing detail inside this area.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .onGloballyPositioned { viewportAt.value = it.positionInRoot() },
            contentAlignment = Alignment.TopStart,
        ) {
            // The sink and fade layer wraps the scrolling column, so the whole list scales around
            // the viewport rather than around its scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = sinkScale.value
                        scaleY = sinkScale.value
                        alpha = fade.value
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
            ) {
                when (mode.value) {
                    // Choosing the selected category again clears it, and choosing a different one
                    // replaces it. Either change restarts the debounced search.
                    MODE_DISCOVER -> Discover(
                        query.value,
                        category.value,
                        { query.value = it },
                        { category.value = if (category.value == it) null else it },
                        cards,
                        pick,
                    )
                    MODE_INSTALLED -> InstalledMode(cards, pick)
                    else -> UpdatesMode(cards, pick)
                }
            }

            val id = detail.value
            if (id != null) {
                val origin = detailFrom.value
                val details = storeState.details[id]
                // Icon fallback for the flood: the loaded details, then the first section entry
                // with this id, then the URL built from the id.
                val icon = details?.icon ?: (storeState.sections.values.flatten().firstOrNull { it.id == id }?.icon ?: FlathubApi.iconUrl(id))

                // Both the plain and the animated branch draw the same content, so the page looks
                // the same with or without an origin.
                val contents = @Composable {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitPointerEvent(PointerEventPass.Initial)
                                    }
                                }
                            }
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 16.dp)
                            .focusGroup(),
                    ) {
                        AppDetail(
                            state = state,
                            actions = actions,
                            id = id,
                            onBack = { openApp.value = null },
                        )
                    }
                }

                if (origin == null) {
                    contents()
                } else {
                    // The 256 by 256 request is rebuilt only when the icon changes, so the painter
                    // is not recreated on each recomposition.
                    val model = remember(icon) {
                        ImageRequest.Builder(context).data(icon).size(256, 256).build()
                    }
                    val painter = rememberAsyncImagePainter(model)
                    // PageFlood receives the leaving flag, which is true during the delayed close
                    // above.
                    PageFlood(origin, leaving.value, painter) {
                        contents()
                    }
                }
            }
        }
    }
}

// Row of store filter chips (discover, installed, updates) with their count badges.
// A glide highlight follows the selected chip.

@Composable
private fun FlathubChips(selected: String, tabs: List<String>, installedCount: Int, updateCount: Int, onSelect: (String) -> Unit) {
    val p = LocalPalette.current
    val colors = MaterialTheme.colorScheme
    // Bounds of each chip, keyed by tab, so the glide can find the selected one.
    val chipRects = remember { mutableStateMapOf<String, Rect>() }
    // Colour of the glide highlight.
    val installedAccent = rememberUpdatedState(p.signal)
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // key(tab) keeps each chip's interaction source with its tab when the Updates chip
            // appears or disappears.
            tabs.forEach { tab ->
                key(tab) {
                val src = remember { MutableInteractionSource() }
                val hovered = rememberHot(src)
                val shape = RoundedCornerShape(99.dp)
                val isSel = tab == selected
                // Outside keyboard mode the selected chip drops its fill and default border.
                val focusGlow = isSel && LocalInputModeManager.current.inputMode != InputMode.Keyboard
                // Each chip takes weight 1, so all the chips share the row width equally.
                Row(
                    Modifier.weight(1f).paneItem("flathub:$tab")
                        .onGloballyPositioned {
                            // boundsInParent gives the chip's place in the row. The row starts at
                            // the Box's top-left, so ChipGlide, placed in the same Box, can use
                            // the same coordinates.
                            chipRects[tab] = it.boundsInParent()
                            // Track the installed chip's on-screen bounds.
                            if (tab == MODE_INSTALLED) FlathubMotion.setInstalledChip(it.boundsInRoot())
                        }
                        .heightIn(min = 44.dp)
                        .clip(shape)
                        .background(if (focusGlow) Color.Transparent else colors.surface)
                        .shownBar(isSel, p.signal)
                        .glideBorder(hovered, shape, p.signal, if (focusGlow) Color.Transparent else p.line)
                        .hoverable(src)
                        .clickable(src, LocalIndication.current, role = Role.Tab) { onSelect(tab) }
                        .controllerConfirm { onSelect(tab) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    val label = stringResource(when (tab) {
                        MODE_DISCOVER -> R.string.store_tab_discover
                        MODE_INSTALLED -> R.string.store_tab_installed
                        else -> R.string.store_updates
                    })
                    Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        color = if (isSel || hovered) colors.onBackground else colors.onSurfaceVariant)
                    // Discover has no count, and -1 hides its badge. Installed and Updates show
                    // their counts even when the count is 0.
                    val count = when (tab) {
                        MODE_INSTALLED -> installedCount
                        MODE_UPDATES -> updateCount
                        else -> -1
                    }
                    if (count >= 0) Text(
                        count.toString(),
                        Modifier.then(if (tab == MODE_INSTALLED) Modifier.landingPop(FlathubMotion.landed) else Modifier)
                            .clip(RoundedCornerShape(8.dp))
                            .background(p.signal)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = p.onSignal, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                }
                }
            }
        }
        // The selected highlight glides between chips.
        ChipGlide(tabs.indexOf(selected), chipRects[selected], installedAccent)
    }
}

// This file is an excerpt of a larger class. It holds the store page's Discover and
// installed-apps sections and the width rule for the card size. The members it relies on
// but does not declare here are:
// @Composable
// private fun Shelf(title: String, apps: List<CardApp>?, first: Boolean, cards: HashMap<String, Rect>, onOpen: (String) -> Unit)
// @Composable
// private fun CardGrid(apps: List<CardApp>, cards: HashMap<String, Rect>, onOpen: (String) -> Unit)

/**
 * Discover mode: a header with the search box and category row, then either the results of
 * the current search or category, or the section shelves from [StoreState].
 */
@Composable
private fun Discover(
    query: String,
    category: String?,
    onQuery: (String) -> Unit,
    onCategory: (String) -> Unit,
    cards: HashMap<String, Rect>,
    onOpen: (String) -> Unit,
) {
    Rise(1) {
        ModeHeader(
            title = stringResource(R.string.store_tab_discover),
            query = query,
            onQuery = onQuery,
            placeholder = stringResource(R.string.store_search_placeholder),
        ) {
            DiscoverCategories(selected = category, onSelect = onCategory)
        }
    }

    // Results are read here, outside the branch, so the search branch checks both the searching
    // flag and the result list.
    val results = StoreState.searchResults
    if (query.isNotBlank() || category != null) {
        // Typing a term, or browsing a category.
        if (StoreState.searching && results == null) Rise(2) { StoreLoading() }
        else if (results.isNullOrEmpty()) Rise(2) { StoreEmpty(StoreState.searchError) }
        else Rise(2) {
            // The search results keep the verified flag. The icon is used as given, with no
            // fallback URL.
            CardGrid(results.map { CardApp(it.id, it.name, it.icon, it.summary, verified = it.verified) }, cards = cards, onOpen = onOpen)
        }
        // While searching or browsing a category, the page stops here and hides the section
        // shelves.
        return
    }

    // The offline view appears only when loading failed and no section has any apps. all() is also
    // true for an empty map.
    if (StoreState.sectionsFailed && StoreState.sections.values.all { it.isEmpty() }) {
        Rise(2) { StoreEmpty(offline = true) }
        // Retry calls reload. The shelves come back once sections are no longer all empty or the
        // failure flag clears.
        Actions { NavButton(stringResource(R.string.store_retry)) { StoreState.reload() } }
        return
    }

    // Shelves follow the order of StoreState.SECTIONS. The index staggers the Rise steps from 2,
    // and only the first shelf is wide, so its first card gets the page's first focus.
    StoreState.SECTIONS.forEachIndexed { i, (key, title) ->
        val data = StoreState.sections[key]
        Rise(2 + i) {
            Shelf(
                stringResource(title),
                // null while the section has not been loaded.
                apps = data?.map { CardApp(it.id, it.name, it.icon, it.summary, verified = it.verified) },
                wide = i == 0,
                cards = cards,
                onOpen = onOpen,
            )
        }
    }
}

@Composable
private fun InstalledMode(cards: HashMap<String, Rect>, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val apps = StoreState.installed

    Rise(1) {
        // The header shows the installed count and has no search field, since its placeholder is
        // empty.
        ModeHeader(title = stringResource(R.string.store_tab_count, stringResource(R.string.store_tab_installed), apps.size), query = "", onQuery = {}, placeholder = "") {
                InstalledModeActions(ctx)
        }
    }

    // With no installed apps, the empty-store note is shown, not the offline one.
    if (apps.isEmpty()) {
        Rise(2) { StoreEmpty(offline = false) }
    } else {
        Rise(2) {
            CardGrid(
                apps.map { a ->
                    CardApp(a.id, a.name, a.icon ?: StoreState.details[a.id]?.icon ?: FlathubApi.iconUrl(a.id), a.summary)
                },
                cards = cards,
                onOpen = onOpen,
            )
        }
    }
}

// Card size for the available width.
private fun cardSize(width: Dp) = when {
    // The thresholds are checked from the widest down: 700dp and up gives 164dp, 480 to 699dp
    // gives 148dp, and anything narrower gives 132dp.
    width >= 700.dp -> 164.dp
    width >= 480.dp -> 148.dp
    else -> 132.dp
}

// ─── The page's own pieces ───────────────────────────────────────────────────

/** One app's card in a shelf or grid. */
private data class CardApp(val id: String, val name: String, val icon: String?, val summary: String?, val verified: Boolean = false)

private typealias FlathubApp = FlathubApi.App

private typealias StoreRepo = StoreState

/** Stand-in looks for an app without an icon: a colour from its id, and a glyph for the kinds it names. */
private object StoreIcons {
    class Colors(val base: Int)

    fun paletteFor(id: String) = Colors(Color.hsv(hueOf(id), 0.45f, 0.35f).toArgb())

    fun glyphFor(id: String): ImageVector? = if ("game" in id.lowercase()) Icons.Outlined.SportsEsports else null
}

/** The Installed chip: where it sits, and the count that pops when an app lands there or leaves. */
private object FlathubMotion {
    /**
     * A computed getter that reads the live installed size on each access, so the Installed
     * badge's pop follows installs and removals.
     */
    val landed: Int get() = StoreState.installed.size
    var installedChip: Rect? = null
        private set

    fun setInstalledChip(bounds: Rect) {
        installedChip = bounds
    }
}

private object StoreToast {
    /**
     * Shows a short toast built from the given context.
     */
    fun show(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Flathub's look: the palette with Flathub's teal for its signal colour. */
@Composable
private fun FlathubTheme(content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // Only accent and gradientInk are replaced with the Flathub colours. Every other palette field
    // passes through to the store's content.
    CompositionLocalProvider(LocalPalette provides p.copy(accent = flathubTeal, gradientInk = flathubInk), content = content)
}

/** The storefront shows once the Linux runtime and Flathub are both ready; each change moves the hero's ring on. */
private fun storePageSync(s: FrontEndState, showContent: MutableState<Boolean>, tab: MutableIntState) {
    val show = StoreState.ready && s.ready
    // Writes only when the combined readiness changes, so the counter counts real flips. Ready to
    // not ready and back again adds 2.
    if (showContent.value != show) {
        showContent.value = show
        tab.intValue++
    }
}

/** The hero's wall of app icons, brighter while setup runs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlathubHeroWall(icons: List<String>, busy: Boolean) {
    // The wall animates between 35% and 55% opacity over 600ms when setup starts or stops.
    val shown by animateFloatAsState(if (busy) 0.55f else 0.35f, Motion.tw(600), label = "flathubWallAlpha")
    FlowRow(
        Modifier.fillMaxSize().graphicsLayer { alpha = shown }.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icons are 56dp with 12dp gaps and 12dp padding. A 400dp wide wall has 376dp of room,
        // and 5 icons per row need 5×56 + 4×12 = 328dp, while 6 would need 408dp.
        icons.forEach { AsyncImage(it, null, Modifier.size(56.dp).clip(shape12)) }
    }
}

/** The hero's title, a failed setup's error, and the setup button. */
@Composable
private fun FlathubHeroText(narrow: Boolean, colors: ColorScheme, state: FrontEndState, busy: Boolean, ring: Int, context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.flathub_name), color = colors.onBackground, fontSize = if (narrow) 28.sp else 40.sp, fontWeight = FontWeight.Bold)
        // While idle, a leftover stage text is shown as a note. While busy, the stage appears
        // inside the setup button.
        if (!busy) StoreState.stage?.let { Note(it) }
        // The busy button grows to 220dp on narrow panes and to 320dp otherwise. The ring count is
        // its pulse index, and a click starts StoreState.setup.
        SetupButton(state, busy, if (narrow) 220.dp else 320.dp, ring) { StoreState.setup(context) }
    }
}

/** A mode's title, its search field when it has a [placeholder], and its [content]. */
@Composable
private fun ModeHeader(title: String, query: String, onQuery: (String) -> Unit, placeholder: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // An empty placeholder hides the search field. That is how the Installed and Updates
        // headers get a title without a search box.
        if (placeholder.isNotEmpty()) {
            OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), placeholder = { Text(placeholder) }, singleLine = true, shape = shape12)
        }
        content()
    }
}

/** A mode's main action; [onHot] hears when it takes and loses focus. */
@Composable
private fun DeckButton(label: String, onHot: (Boolean) -> Unit, onClick: () -> Unit) =
    PrimaryButton(label, compact = true, modifier = Modifier.onFocusChanged { onHot(it.hasFocus) }, onClick = onClick)

/** A row of actions that wraps onto more lines where it runs out of width. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Actions(content: @Composable () -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

@Composable
private fun NavButton(label: String, onClick: () -> Unit) = SecondaryButton(label, onClick = onClick)

/** Installed mode's actions: look for updates, and remove what no installed app uses. */
@Composable
private fun InstalledModeActions(ctx: Context) {
    Actions {
        // Disabled while a check is running, so the same check cannot be started twice.
        SecondaryButton(stringResource(R.string.store_check_updates), enabled = !StoreState.checkingUpdates, compact = true) {
            StoreState.checkUpdates(ctx)
        }
        // Cleaning is disabled while StoreState runs any busy task.
        SecondaryButton(stringResource(R.string.storage_clean), enabled = StoreState.busy == null, compact = true) {
            StoreState.prune(ctx)
        }
    }
}

@Composable
private fun StoreEmpty(offline: Boolean) {
    // The flag selects between the offline note and the empty-store note. No retry is offered
    // here.
    Box(Modifier.padding(top = 14.dp)) { Note(stringResource(if (offline) R.string.flathub_offline else R.string.flathub_empty)) }
}

@Composable
private fun StoreLoading() {
    Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Note(stringResource(R.string.store_loading))
    }
}

/** Flathub's main categories and their captions. */
private val FlathubCategories = listOf(
    "Game" to R.string.flathub_cat_game,
    "Graphics" to R.string.flathub_cat_graphics,
    "AudioVideo" to R.string.flathub_cat_audio_video,
    "Office" to R.string.flathub_cat_office,
    "Development" to R.string.flathub_cat_development,
    "Utility" to R.string.flathub_cat_utility,
)

@Composable
private fun DiscoverCategories(selected: String?, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pill passes its category key, which Storefront toggles and sends to search. The
        // label comes from the paired string resource.
        FlathubCategories.forEach { (key, label) -> PillButton(stringResource(label), key == selected) { onSelect(key) } }
    }
}

/** The app's screenshots side by side; a tap opens one in the browser. */
@Composable
private fun ScreenshotRow(urls: List<String>, imageWidth: Dp, labelColor: Color, openLabel: @Composable (Int) -> String) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each image is labelled with its 1-based position, and a tap passes that screenshot's URL
        // to openUrl.
        urls.forEachIndexed { i, url ->
            AsyncImage(
                url, openLabel(i + 1),
                Modifier.width(imageWidth).aspectRatio(16f / 9f).clip(shape12).border(1.dp, labelColor.copy(alpha = 0.3f), shape12)
                    .clickable { openUrl(context, url) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** The gamepad button [kind] that does the action beside it. */
@Composable
private fun ControllerButtonHint(kind: String, color: Color) {
    Box(Modifier.size(18.dp).clip(CircleShape).border(1.5.dp, color, CircleShape), contentAlignment = Alignment.Center) {
        Text(kind, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** The outline that glides to the selected chip, at [rect] in the chips' row. */
@Composable
private fun ChipGlide(index: Int, rect: Rect?, accent: State<Color>) {
    // Draws nothing while the selected tab is not in the list or its chip has not been measured
    // yet.
    if (index < 0 || rect == null) return
    // Only the left edge animates. The top, width and height jump straight to the new chip's
    // values, which works because all the chips share one size.
    val left by animateFloatAsState(rect.left, Motion.sp(0.8f), label = "chipGlide")
    with(LocalDensity.current) {
        // The rect is in pixels. The offset is rounded to whole pixels, and the size is converted
        // to dp before the 2dp accent border is drawn.
        Box(
            Modifier.offset { IntOffset(left.roundToInt(), rect.top.roundToInt()) }
                .size(rect.width.toDp(), rect.height.toDp())
                .border(2.dp, accent.value, RoundedCornerShape(99.dp)),
        )
    }
}

/** The first tile of the page takes the front end's first focus. */
private fun Modifier.firstTile(): Modifier = composed {
    val focus = LocalFrontFocus.current
    // Attaches the front end's primary requester when a focus holder exists. Otherwise the
    // modifier does nothing.
    if (focus == null) Modifier else focusRequester(focus.primary)
}

/** Pops once each time [landed] changes. */
private fun Modifier.landingPop(landed: Int): Modifier = composed {
    val pop = remember { Animatable(1f) }
    // Starts with the first value, so composing the badge does not pop it.
    val last = remember { intArrayOf(landed) }
    LaunchedEffect(landed) {
        if (last[0] == landed) return@LaunchedEffect
        last[0] = landed
        // On a change, for example from 3 installed to 4, the badge jumps to 1.35 and springs back
        // to 1.
        pop.snapTo(1.35f)
        pop.animateTo(1f, Motion.sp(0.4f))
    }
    graphicsLayer { scaleX = pop.value; scaleY = pop.value }
}

/** A short bar in [color] under the element while [shown]. */
private fun Modifier.shownBar(shown: Boolean, color: Color): Modifier = drawBehind {
    // The bar is 3dp tall, sits on the bottom edge and covers the middle 40% of the width, so a
    // 100px chip gets a bar from 30px to 70px.
    if (shown) drawRect(color, Offset(size.width * 0.3f, size.height - 3.dp.toPx()), Size(size.width * 0.4f, 3.dp.toPx()))
}
