/*
 * Turns one store's achievement data into Compose UI: a detail card with a dialog, a detail tab,
 * an in-game side panel and a drawer row. rememberAchievements produces a single
 * AchievementsState, first from the cache and then from a fresh fetch. The card, tab and panel all
 * read that state. They share groups() for section order and achievementsNote for the text shown
 * when there is no list. The drawer row takes only a done/total pair. The previews at the end
 * render each piece from one fixed sample list.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreAchievements
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// In-app presentation for achievements reported by a store (see
// StoreAchievements): the game detail card and tab, the in-game panel
// and the drawer row.

// Trophy glyphs render in this one fixed gold.
private val TrophyGold = Color(0xFFF5C542)

/** Resolve [game]'s achievements: offer the cached list at once, refresh
 *  underneath, and fetch again when the store revision changes. Null
 *  when there is no game. A failed refresh keeps the cached list and
 *  carries the reason. */
@Composable
internal fun rememberAchievements(game: StoreAchievements.Game?): AchievementsState? {
    // The IO calls below receive the application context rather than the composition's own
    // context.
    val context = LocalContext.current.applicationContext
    // Read during composition so it can key the effect below: a different value on a later
    // recomposition cancels the running load and starts a new one.
    val revision = StoreAchievements.revision
    // Keyed on game only, so switching games resets to READING (or null) and never shows the
    // previous game's list. A revision change keeps the current list visible while the refetch
    // runs.
    val state = remember(game) {
        mutableStateOf(if (game == null) null else AchievementsState.READING)
    }
    LaunchedEffect(game, revision) {
        // With no game, the state stays null as initialised above.
        val entry = game ?: return@LaunchedEffect
        // When no service exists for the source, the state stays at READING.
        val service = StoreAchievements.forSource(entry.source) ?: return@LaunchedEffect
        // Runs on the IO dispatcher. A null result means nothing is cached, and then the state
        // keeps READING until the fetch returns.
        val cached = withContext(Dispatchers.IO) { cachedAchievements(service, context, entry) }
        // The cached list shows at once, still marked as reading.
        if (cached != null) state.value = AchievementsState(cached, null, true)
        // The fetch result always replaces the state with reading false. A failure keeps whatever
        // came from the cache, which may be null. For example, no cache plus a SIGNED_OUT failure
        // gives (null, SIGNED_OUT, false), which achievementsNote turns into the signed-out line.
        state.value = when (val result = withContext(Dispatchers.IO) { fetchAchievementResult(service, context, entry) }) {
            is StoreAchievements.Result.Found -> AchievementsState(result.list, null, false)
            is StoreAchievements.Result.Failed -> AchievementsState(cached, result.reason, false)
        }
    }
    return state.value
}

/** The status line for an empty state — reading, signed-out,
 *  unreachable, or nothing reported. Null once a list arrived. */
@Composable
internal fun achievementsNote(state: AchievementsState, label: String): String? = when {
    // The order of these cases matters. Any non-empty list wins, even while reading, so a cached
    // list never gets a status line. Reading is checked before the reason. An empty list with no
    // reason, or with a reason other than the two below, falls through to the "none" text.
    !state.list.isNullOrEmpty() -> null
    state.reading -> stringResource(R.string.achievements_reading)
    state.reason == StoreAchievements.Reason.SIGNED_OUT -> stringResource(R.string.achievements_signed_out, label)
    state.reason == StoreAchievements.Reason.UNREACHABLE -> stringResource(R.string.achievements_unreachable, label)
    else -> stringResource(R.string.achievements_none, label)
}

/** The trophy glyph, always in the fixed gold. */
@Composable
internal fun Trophy(size: Dp = 18.dp, modifier: Modifier = Modifier, contentDescription: String? = stringResource(R.string.achievements_all)) =
    Icon(Icons.Filled.EmojiEvents, contentDescription = contentDescription, modifier = modifier.size(size), tint = TrophyGold)

/** Done/total count with a progress bar; draws nothing without a list. */
@Composable
internal fun AchievementsProgress(state: AchievementsState, compact: Boolean = false) {
    // A null or empty list returns here, so the progress division below never has a zero
    // denominator.
    val all = state.list ?: return
    if (all.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.achievements_count, state.done, all.size),
                color = colors.onSurfaceVariant, fontSize = 13.sp)
            // The small trophy appears only when the state reports every achievement as unlocked.
            if (state.all) Trophy(16.dp)
        }
        // The fraction is the done count over the total; 2 done of 4 gives 0.5.
        LinearProgressIndicator(
            progress = { state.done.toFloat() / all.size },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = palette.signal,
            trackColor = palette.line,
        )
    }
}

/** A group's header: letter-spaced caps followed by a hairline rule. */
@Composable
private fun AchievementGroupLabel(label: String) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label.uppercase(), color = colors.onSurfaceVariant, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        Box(Modifier.weight(1f).height(1.dp).background(palette.line))
    }
}

/** Unlocked (newest first), locked and hidden sections, in display
 *  order; empty sections are dropped. */
private fun groups(all: List<StoreAchievements.Achievement>): List<Pair<Int, List<StoreAchievements.Achievement>>> =
    listOf(
        R.string.achievements_group_unlocked to all.filter { it.unlocked }.sortedByDescending { it.unlockedAt },
        R.string.achievements_group_locked to all.filter { !it.unlocked && !it.hidden },
        R.string.achievements_group_hidden to all.filter { !it.unlocked && it.hidden },
    ).filter { it.second.isNotEmpty() }

/** One trophy's image in a rounded square, muted while locked (using
 *  the locked icon when the store has one). */
@Composable
private fun AchievementIcon(achievement: StoreAchievements.Achievement, size: Dp) {
    val palette = LocalPalette.current
    // The surfaceVariant background is the visible placeholder while the image loads, or when
    // there is no image at all.
    Box(modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(palette.surfaceVariant), contentAlignment = Alignment.TopStart) {
        // Locked trophies prefer the store's locked artwork and fall back to the normal icon.
        // Either way they are drawn at 0.55 alpha below.
        val icon = if (achievement.unlocked) achievement.icon
        else achievement.iconLocked ?: achievement.icon
        // With neither icon, only the empty rounded square is drawn.
        if (icon != null) AsyncImage(
            model = icon, contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(if (achievement.unlocked) 1f else 0.55f), contentScale = ContentScale.Crop,
        )
    }
}

/** One trophy: icon, name, description and unlock date. A hidden trophy
 *  that is still locked shows a masked name and description. */
@Composable
internal fun AchievementRow(achievement: StoreAchievements.Achievement, compact: Boolean, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // One interaction source drives both focusable and the focused flag, so background and border
    // follow controller focus. The row is focusable but not clickable.
    val focus = remember { MutableInteractionSource() }
    val focused by focus.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // The mask applies only while the trophy is locked. An unlocked hidden trophy shows its real
    // name and description.
    val hidden = achievement.hidden && !achievement.unlocked
    val icon = if (compact) 36.dp else 48.dp
    Row(
        modifier = modifier.fillMaxWidth().clip(shape)
            .background(if (focused) palette.signal.copy(alpha = 0.10f) else colors.surface)
            .glideBorder(focused, shape, palette.signal, palette.line)
            .focusable(interactionSource = focus).padding(if (compact) 8.dp else 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AchievementIcon(achievement, icon)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                if (hidden) stringResource(R.string.achievements_hidden) else achievement.name,
                color = if (achievement.unlocked) colors.onBackground else colors.onSurfaceVariant,
                fontSize = if (compact) 14.sp else 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = if (compact) 1 else 2,
            )
            // A hidden, locked trophy always shows the masked text, even if the store sent an
            // empty description.
            val description = if (hidden) stringResource(R.string.achievements_hidden_detail) else achievement.description
            // An empty description adds no second line, so the name alone is centred against the
            // icon.
            if (description.isNotEmpty()) Text(
                description, color = colors.onSurfaceVariant, fontSize = if (compact) 12.sp else 13.sp,
                lineHeight = if (compact) 16.sp else 18.sp, overflow = TextOverflow.Ellipsis, maxLines = if (compact) 1 else 3,
            )
        }
        // An unlocked trophy with a zero or negative time gets no date text.
        if (achievement.unlocked && achievement.unlockedAt > 0L) {
            Spacer(Modifier.width(10.dp))
            // unlockedAt is in seconds and Date takes milliseconds; 1_759_000_000 becomes
            // 1_759_000_000_000. The text follows the default locale and time zone in MEDIUM
            // style.
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(achievement.unlockedAt * 1000))
            Text(date, color = palette.signal, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** The achievements card on a game's detail screen; opens a dialog with
 *  the full list. Draws nothing when the game's store reports none. */
@Composable
internal fun StoreAchievementsCard(game: StoreAchievements.Game, title: String, modifier: Modifier = Modifier) {
    // A source without a service draws nothing. Because game is non-null here,
    // rememberAchievements returns a state.
    val service = StoreAchievements.forSource(game.source)
    val label = service?.label ?: return
    val state = rememberAchievements(game) ?: return
    // Whether the full-list dialog is showing. The card's button sets it, and the dialog's dismiss
    // request clears it.
    val open = remember { mutableStateOf(false) }
    StoreAchievementsCardContent(label, state, modifier, onOpen = { open.value = true })
    // The dialog exists only while open is true, so closing it drops its content from composition.
    if (open.value) {
        VeilRing()
        // Full width instead of the platform default, and content may draw behind the system bars.
        GlideDialog(
            { open.value = false },
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            CompositionLocalProvider(LocalFrontFocus provides null) {
                // The full, grouped list of the game's achievements.
                StoreAchievementsCardBody(label, state, title, open)
            }
        }
    }
}

/** The card body: header with the done/total count, then a progress
 *  bar, a single row of trophy icons cut to the available width (the
 *  last slot becomes "+N" when they don't all fit) and a "show all"
 *  button. Without a list it shows the status line instead; nothing at
 *  all when the store simply reports none. */
@Composable
internal fun StoreAchievementsCardContent(label: String, state: AchievementsState, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val list = state.list
    // The card is hidden only when there is no list, nothing is loading, and the reason is neither
    // SIGNED_OUT nor UNREACHABLE. A failure with some other reason and no cache therefore draws
    // nothing, while loading or signed-out still shows the card with its status line.
    if (list.isNullOrEmpty() && !state.reading &&
        state.reason != StoreAchievements.Reason.SIGNED_OUT &&
        state.reason != StoreAchievements.Reason.UNREACHABLE
    ) return
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier.clip(shape).background(colors.surface)
            .border(1.dp, palette.line, shape).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.achievements_title).uppercase(),
                modifier = Modifier.weight(1f),
                color = colors.onSurfaceVariant, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
            )
            if (!list.isNullOrEmpty()) {
                if (state.all) Trophy(16.dp, Modifier.padding(end = 6.dp))
                // The done count is drawn larger and bold, followed by the plain total, as in "2 /
                // 4".
                Text(buildAnnotatedString {
                    withStyle(SpanStyle(color = colors.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)) { append(state.done.toString()) }
                    append(" / ${list.size}")
                }, color = colors.onSurfaceVariant, fontSize = 13.sp)
            }
        }
        if (!list.isNullOrEmpty()) {
            LinearProgressIndicator(
                progress = { state.done.toFloat() / list.size },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = palette.signal,
                trackColor = palette.line,
            )
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val iconSize = 40.dp
                val gap = 8.dp
                // n icons with n−1 gaps need n·40 + (n−1)·8 dp, so n ≤ (width + 8) / 48. A 300 dp
                // width gives 308/48 = 6.4, so 6 icons using 280 dp. The floor of 1 keeps at least
                // one slot.
                val fit = ((maxWidth + gap) / (iconSize + gap)).toInt().coerceAtLeast(1)
                // Flattening the groups gives the strip the same order as the full list: unlocked
                // newest first, then locked, then hidden.
                val flat = groups(list).flatMap { it.second }
                // When everything fits, all icons show. Otherwise the last slot is given to the
                // "+N" tile. With 10 achievements and fit 6, that is 5 icons plus "+5". With fit
                // 1, it is no icons and just "+N".
                val shown = if (flat.size <= fit) flat else flat.take(fit - 1)
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    shown.forEach { AchievementIcon(it, iconSize) }
                    if (shown.size < flat.size) {
                        // The tile matches an icon's size, with the 8 dp gap reused as its corner
                        // radius.
                        Box(
                            Modifier.size(iconSize).clip(RoundedCornerShape(gap)).background(palette.surfaceVariant),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+${flat.size - shown.size}",
                                color = colors.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1)
                        }
                    }
                }
            }
            SecondaryButton(stringResource(R.string.achievements_show_all, list.size), compact = true, onClick = onOpen)
        } else {
            // This branch runs only when the list is null or empty, so achievementsNote always
            // returns text here.
            Text(achievementsNote(state, label) ?: "", color = colors.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/** The achievements tab of a game's detail screen: progress, then the
 *  grouped rows; the status line while there is no list. */
@Composable
internal fun AchievementsTab(label: String, state: AchievementsState, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val list = state.list
    Column(
        modifier = modifier.fillMaxWidth().tabPanel(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (!list.isNullOrEmpty()) {
            Box(Modifier.fillMaxWidth().readable().padding(4.dp)) {
                AchievementsProgress(state)
            }
            // Each group's label resource is formatted with that group's size.
            for ((labelRes, group) in groups(list)) {
                AchievementGroupLabel(stringResource(labelRes, group.size))
                for (achievement in group) {
                    // Keyed by id, so each row's remembered interaction state stays with its
                    // achievement when a refresh reorders the groups.
                    key(achievement.id) { AchievementRow(achievement, true) }
                }
            }
        } else {
            // The list is null or empty here, so the note is never null.
            Text(
                achievementsNote(state, label) ?: "",
                modifier = Modifier.readable().padding(4.dp),
                color = colors.onSurfaceVariant, fontSize = 13.sp,
            )
        }
    }
}

/** The grouped rows as lazy items; [first] goes on the very first row. */
internal fun LazyListScope.achievementItems(
    list: List<StoreAchievements.Achievement>,
    compact: Boolean,
    first: FocusRequester,
    labels: Boolean = true,
) {
    // Counts the rows emitted by earlier groups, so the focus requester lands only on the first
    // row overall, not on the first row of every group.
    var seen = 0
    for ((label, group) in groups(list)) {
        // Header keys use the label resource id and row keys use the "a-" prefix, so the two kinds
        // of key cannot collide in the lazy list.
        if (labels) item(key = "group-$label") {
            AchievementGroupLabel(stringResource(label, group.size))
        }
        // Copied into a val because the item lambda runs later, after the loop has moved seen on.
        // Capturing seen itself would read the final total. For group sizes 2 and 3, the offsets
        // are 0 and 2.
        val offset = seen
        itemsIndexed(group, key = { _, a -> "a-${a.id}" }) { index, a ->
            AchievementRow(a, compact, if (offset + index == 0) Modifier.focusRequester(first) else Modifier)
        }
        seen += group.size
    }
}

/** The achievements panel during play, for [game]'s store. */
@Composable
internal fun SessionAchievements(game: StoreAchievements.Game, title: String?, onClose: () -> Unit) {
    // A missing service yields an empty label. A non-null game always gets a state, so READING is
    // only the fallback for the nullable type.
    val service = StoreAchievements.forSource(game.source)
    SessionAchievementsPanel(
        label = service?.label ?: "",
        state = rememberAchievements(game) ?: AchievementsState.READING,
        title = title,
        onClose = onClose,
    )
}

/** The panel shell without game coupling: slides in from the end over
 *  a scrim, with one tab per group (plus "all") once there are two or
 *  more groups. Back and a tap outside close it. */
@Composable
internal fun SessionAchievementsPanel(
    label: String,
    state: AchievementsState,
    title: String?,
    scrim: Color = Color.Black.copy(alpha = 0.45f),
    floating: Boolean = false,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Back invokes the same close callback as tapping outside the panel.
    BackHandler(onBack = onClose)
    val all = state.list
    // Recomputed only when the list changes. Fewer than two non-empty groups means no tabs.
    // Otherwise "all" comes first, holding the list in its given order, followed by each group.
    // The preview list has three groups and so gets four views.
    val views = remember(all) {
        val categories = groups(all ?: emptyList())
        if (categories.size < 2) emptyList()
        else listOf(R.string.stores_tab_all to (all ?: emptyList())) + categories
    }
    // The index of the selected view, kept across recompositions.
    val view = remember { mutableIntStateOf(0) }
    // A refresh can shrink the views, for example from four to none. An index past the end resets
    // to the first view.
    if (view.intValue >= views.size) view.intValue = 0
    // Starting at false with a target of true makes the enter animation play once on first
    // composition. Because it is remembered, recompositions don't replay it.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // The scrim covers the whole screen, and CenterEnd pins the panel to the end edge, vertically
    // centred.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(scrim).tapOutside(onClose), contentAlignment = Alignment.CenterEnd) {
        // Below 440 dp of height the body is told it is short.
        val short = maxHeight < 440.dp
        AnimatedVisibility(
            visibleState = visible,
            enter = slideInHorizontally(Motion.sp(0.8f)) { it } + fadeIn(Motion.tw(160)),
            label = "achievementsPanel",
        ) {
            // The body gets the constraint scope, the selected-view state and the prepared views,
            // so its sizing and tabs follow what is computed here.
            SessionAchievementsPanelBody(floating, this@BoxWithConstraints, palette, onClose, views, short, view, state, label, colors, title)
        }
    }
}

/** The in-game drawer row that opens the panel: trophy glyph, title,
 *  and the unlocked/total count when reported. The glyph turns gold
 *  once every achievement is unlocked. */
@Composable
internal fun DrawerAchievementsRow(pair: Pair<Int, Int>?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val focus = remember { MutableInteractionSource() }
    val focused by focus.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // Complete requires a positive total, so 0/0 is never gold. 4/4 is gold; 2/4 is not.
    val complete = pair != null && pair.second > 0 && pair.first == pair.second
    // Gold takes precedence over the focus tint, so a completed row keeps its gold glyph while
    // focused.
    val tint = if (complete) TrophyGold else if (focused) palette.signal else colors.onSurfaceVariant
    Row(
        modifier = modifier.fillMaxWidth().height(44.dp).clip(shape)
            .background(if (focused) palette.signal.copy(alpha = 0.14f) else colors.surface)
            .glideBorder(focused, shape, palette.signal, palette.line)
            .clickable(interactionSource = focus, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onClick = onClick).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.EmojiEvents, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Text(
            stringResource(R.string.achievements_title),
            modifier = Modifier.weight(1f), color = colors.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        // The count appears only for a known pair with a positive total; 0/0 and null show just
        // the title.
        if (pair != null && pair.second > 0) Text(
            stringResource(R.string.achievements_count_short, pair.first, pair.second),
            color = palette.signal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Preview frame: the theme with a padded background. */
@Composable
private fun PreviewSurface(content: @Composable () -> Unit) {
    TaldeVikTheme("graphite") {
        Box(Modifier.fillMaxSize().background(LocalPalette.current.background).padding(16.dp)) {
            content()
        }
    }
}

/**
 * Two unlocked, one locked and one hidden-locked entry, so every group and the masked row appear.
 * The second unlock time is later, so it sorts first. Null icons show the placeholder squares.
 */
private val previewList = listOf(
    StoreAchievements.Achievement("first", "First Steps", "Finish the tutorial.", hidden = false, unlocked = true, unlockedAt = 1_759_000_000L, icon = null, iconLocked = null),
    StoreAchievements.Achievement("boss", "Giant Slayer", "Defeat the warden of the old keep without taking damage.", hidden = false, unlocked = true, unlockedAt = 1_760_100_000L, icon = null, iconLocked = null),
    StoreAchievements.Achievement("collector", "Collector", "Find every relic in the valley.", hidden = false, unlocked = false, unlockedAt = 0L, icon = null, iconLocked = null),
    StoreAchievements.Achievement("secret", "The Last Door", "Open it.", hidden = true, unlocked = false, unlockedAt = 0L, icon = null, iconLocked = null),
)

@Composable
@Preview(showBackground = true)
private fun StoreAchievementsSectionPreview() = PreviewSurface {
    // Renders "2 of 4" with a half-full bar.
    AchievementsProgress(AchievementsState(previewList, null, false))
}

@Composable
@Preview(showBackground = true)
private fun StoreAchievementsSectionSignedOutPreview() = PreviewSurface {
    // No list with SIGNED_OUT, so the tab shows only the signed-out line naming the store.
    AchievementsTab("Steam", AchievementsState(null, StoreAchievements.Reason.SIGNED_OUT, false))
}

@Preview(name = "panel", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun SessionAchievementsPanelPreview() = TaldeVikTheme("graphite") {
    // The transparent scrim and floating flag show the panel without the darkened backdrop.
    SessionAchievementsPanel(
        label = "RetroAchievements",
        state = AchievementsState(previewList, null, false),
        title = "Super Metroid",
        scrim = Color.Transparent,
        floating = true,
        onClose = {},
    )
}

@Preview(name = "panel short", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun SessionAchievementsPanelShortPreview() = TaldeVikTheme("graphite") {
    // Uses the default scrim and placement for the same data.
    SessionAchievementsPanel("Steam", AchievementsState(previewList, null, false), title = "Super Meat Boy", onClose = {})
}

/** The unreachable state over already unlocked achievements. */
@Preview(name = "panel offline", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun SessionAchievementsPanelOfflinePreview() = TaldeVikTheme("graphite") {
    // Only unlocked entries remain, so there is a single group and no tabs. Because the list is
    // non-empty, achievementsNote returns no status text despite UNREACHABLE.
    val brief = remember { previewList.filter { it.unlocked }.take(2) }
    SessionAchievementsPanel("Steam", AchievementsState(brief, StoreAchievements.Reason.UNREACHABLE, false), title = "Super Meat Boy", onClose = {})
}

@Preview(name = "drawer", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun DrawerAchievementsRowPreview() = PreviewSurface {
    // Passes 2 to 4, so the count shows and the glyph stays ungilded.
    DrawerAchievementsRow(
        pair = previewList.count { it.unlocked } to previewList.size,
        modifier = Modifier.fillMaxWidth(),
        onClick = {},
    )
}

@Preview(name = "panel row", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun AchievementRowPreview() = PreviewSurface {
    // Compact rows for all four samples, including the masked hidden one and the two dated
    // unlocked ones.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        previewList.forEach { achievement ->
            AchievementRow(achievement, compact = true, modifier = Modifier.fillMaxWidth())
        }
    }
}
