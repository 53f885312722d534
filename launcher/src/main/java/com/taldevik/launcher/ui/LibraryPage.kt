package com.taldevik.launcher.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamFeatured
import com.taldevik.launcher.frontend.SteamGameArt
import com.taldevik.launcher.frontend.SteamGrid
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bumped when a game's files or art changed, so the library reads its games again. */
internal var libraryRevision by mutableIntStateOf(0)

/** The source of the Steam client's own games, and of every source at once. */
internal const val STEAM = "steam"
private const val ALL = "all"

/** The games the library lists: the Steam client's, with the user's art, then the added games. */
internal fun libraryGames(context: Context): List<Library.SteamGame> {
    val steam = Library.steamGames(context)
    val added = AddedGames.scan(context)
    // Art changed in Steam's grid comes back as the games' own before their rows are made.
    SteamGrid.sync(context, steam.map { SteamGrid.target(it, context) } + added.map { SteamGrid.target(it, context) })
    return steam.map { SteamGameArt.withOverrides(context, it) } + added.map { addedRow(context, it) }
}

/** An added game as a library row: its shortcut's ids and the art chosen for it. */
internal fun addedRow(context: Context, game: AddedGames.Game): Library.SteamGame {
    val art = AddedGameArt.cacheDir(context, game)
    return Library.SteamGame(
        appId = game.appId.toInt(),
        name = game.name,
        art = AddedGameArt.chosen(art, AddedGameArt.Slot.COVER),
        library = "added",
        gameId = game.gameId,
        hero = AddedGameArt.chosen(art, AddedGameArt.Slot.BACKGROUND),
        gameFiles = game.folder,
        icon = AddedGameArt.chosen(art, AddedGameArt.Slot.ICON),
        source = game.source ?: "added",
        storeId = game.storeId,
        logo = AddedGameArt.chosen(art, AddedGameArt.Slot.LOGO),
    )
}

/**
 * The library's tiles: every game row, with its store's catalog item where the store lists it; then the installed
 * store games no row stands for; then, not installed, the rest of what the stores list as owned.
 */
internal fun libraryEntries(
    games: List<Library.SteamGame>,
    installed: List<InstalledStoreGame>,
    owned: Map<Store, List<CatalogItem>>,
): List<LibraryEntry> {
    fun listed(store: Store?, id: String?) = store?.let { s -> owned[s]?.firstOrNull { it.id == id } }
    val rows = games.map { g ->
        LibraryEntry(GameRef.key(g), g.source ?: STEAM, g.name, g, listed(Store.byId(g.source), g.storeId), true)
    }
    val shown = rows.mapNotNull { it.storeKey }.toMutableSet()
    val stores = installed.filter { shown.add(it.key) }.map { inst ->
        val item = listed(inst.sidecar.store, inst.sidecar.id) ?: inst.item()
        LibraryEntry(GameRef.key(item), item.store.id, item.title, null, item, true)
    }
    val rest = owned.values.flatten().filter { shown.add(it.key) }
        .map { LibraryEntry(GameRef.key(it), it.store.id, it.title, null, it, false) }
    return rows + stores + rest
}

/**
 * [entries] in the order [sort] names (one of [SessionPrefs.STORES_SORTS]), as the stores' games are sorted
 * ([sortGames]): by title, by size (on disk where it is known, as listed otherwise), by release date, by when a store
 * game was installed, or by when a game was last played; ties go by title.
 */
internal fun libraryOrder(entries: List<LibraryEntry>, sort: String, installed: List<InstalledStoreGame>, sizes: Map<String, Long>): List<LibraryEntry> {
    val games = installed.associateBy { it.key }
    val folder = { e: LibraryEntry -> e.storeKey?.let(games::get)?.folder ?: e.game?.gameFiles }
    val size = { e: LibraryEntry -> folder(e)?.let { sizes[it.path] } ?: e.item?.sizeBytes ?: 0L }
    val title = compareBy(String.CASE_INSENSITIVE_ORDER) { e: LibraryEntry -> e.title }
    if (sort.startsWith("size")) entries.forEach { e -> folder(e)?.let(FolderSizes::request) }
    return when (sort) {
        "titleDesc" -> entries.sortedWith(title.reversed())
        "sizeAsc" -> entries.sortedWith(compareBy(size).then(title))
        "sizeDesc" -> entries.sortedWith(compareByDescending(size).then(title))
        "releaseDate" -> entries.sortedWith(compareByDescending<LibraryEntry> { it.item?.releaseDate.orEmpty() }.then(title))
        "recentlyInstalled" -> entries.sortedWith(
            compareByDescending<LibraryEntry> { e -> e.storeKey?.let(games::get)?.sidecar?.installedAt ?: 0L }.then(title),
        )
        "lastPlayed" -> entries.sortedWith(compareByDescending<LibraryEntry> { it.game?.lastPlayed ?: 0L }.then(title))
        else -> entries.sortedWith(title)
    }
}

/** The caption of a library source. */
@Composable
private fun sourceLabel(source: String): String = when (source) {
    ALL -> stringResource(R.string.stores_tab_all)
    STEAM -> stringResource(R.string.library_source_steam)
    "added" -> stringResource(R.string.library_source_added)
    else -> Store.byId(source)?.shortLabel ?: source
}

/** The letter an entry files under in the alphabet scroller. */
private fun letterOf(entry: LibraryEntry): String =
    entry.title.firstOrNull()?.uppercaseChar()?.takeIf { it.isLetter() }?.toString() ?: "#"

/**
 * The games library: the games of the Steam client, the added games and the store games in a grid of cards, by
 * source, search and installed state, in an installed and a not-installed section, with an alphabet scroller and
 * Steam's featured shelf. A card opens its game's page over the grid ([CardDetailHost]).
 */
@Composable
fun LibraryPage(activity: FrontEndActivity, state: FrontEndState, actions: FrontEndActions) {
    val context = LocalContext.current
    val focus = LocalFrontFocus.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val grid = rememberLazyGridState()
    var open by remember { mutableStateOf<String?>(null) }
    var showUninstalled by remember { mutableStateOf(SessionPrefs.libraryShowUninstalled(context)) }
    LaunchedEffect(Unit) {
        LibraryDisplay.load(context)
        SteamFeatured.load(context)
    }
    // A store asked for its owned games (LibraryView.showOwned).
    LaunchedEffect(LibraryView.ownedRequest) {
        showUninstalled = SessionPrefs.libraryShowUninstalled(context)
        if (LibraryView.focusFirst) {
            LibraryView.focusFirst = false
            grid.scrollToItem(0)
            focus?.let { f -> focusSoon { f.primary } }
        }
    }
    val games by produceState<List<Library.SteamGame>?>(null, activity.appsChanged, libraryRevision) {
        value = withContext(Dispatchers.IO) { libraryGames(context) }
    }
    val entries = libraryEntries(games.orEmpty(), StoresState.installed, StoresState.library)
    val sources = listOf(ALL) + entries.map { it.source }.distinct().sortedBy { if (it == STEAM) "" else it }
    val source = LibraryView.source.takeIf { it in sources } ?: ALL
    val query = LibraryView.query.trim()
    val matching = entries.filter {
        (source == ALL || it.source == source) && (query.isEmpty() || it.title.contains(query, ignoreCase = true))
    }.let { libraryOrder(it, state.storesSort, StoresState.installed, FolderSizes.known) }
    val installed = matching.filter { it.installed }
    val owned = if (showUninstalled) matching.filterNot { it.installed } else emptyList()
    val visible = installed + owned
    val split = if (installed.isNotEmpty() && owned.isNotEmpty()) installed.size else 0
    // The installed-or-owned choice means something only while some owned game is not installed.
    val notAllInstalled = entries.any { !it.installed }
    val onShowUninstalled: (Boolean?) -> Unit = { shown ->
        if (shown != null) {
            SessionPrefs.setLibraryShowUninstalled(context, shown)
            showUninstalled = shown
        }
    }
    val byKey = entries.associateBy { it.key }
    LaunchedEffect(open, byKey.keys) { if (open != null && games != null && open !in byKey) open = null }
    BackHandler(enabled = open != null) { open = null }

    val headerItems = 2
    fun gridItem(index: Int) = headerItems + index + if (split == 0) 0 else if (index < split) 1 else 2

    Box(Modifier.fillMaxSize()) {
        CardDetailHost(
            open = open,
            detailScroll = rememberScrollState(),
            gridScrolled = { grid.firstVisibleItemIndex > 0 || grid.firstVisibleItemScrollOffset > 0 },
            onDetailFocus = {},
            grid = {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val cell = 150.dp * LibraryDisplay.scales[LibraryDisplay.level]
                    val fit = ((maxWidth - 40.dp) / cell).toInt().coerceAtLeast(1)
                    val columns = remember { mutableIntStateOf(fit) }
                    SideEffect { columns.intValue = fit }
                    val listMode = fit < 2
                    // The host takes the grid's focus registry away while a game page covers it.
                    val tile = LibraryGridTile(
                        visible, LocalFrontFocus.current, listMode, split, headerItems, grid, scope, density, state, actions,
                        { open = it }, LibraryDisplay.title || LibraryDisplay.size, source, columns,
                    )
                    Row(Modifier.fillMaxSize()) {
                        LazyVerticalGrid(
                            GridCells.Fixed(fit),
                            Modifier.weight(1f).fillMaxHeight().testTag("library-grid"),
                            state = grid,
                            contentPadding = PaddingValues(start = 10.dp, bottom = 16.dp),
                        ) {
                            item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                                LibraryGridItemContent(
                                    state, actions, visible.size, query.isEmpty(), source,
                                    showUninstalled.takeIf { notAllInstalled }, onShowUninstalled,
                                )(this)
                            }
                            item(key = "filters", span = { GridItemSpan(maxLineSpan) }) {
                                LibraryFiltersItemContent(sources, source) { LibraryView.source = it }(this)
                            }
                            // A store still syncing its games shows its status line over the grid.
                            StoresState.status.forEach { (store, line) ->
                                item(key = "line:${store.id}", span = { GridItemSpan(maxLineSpan) }) {
                                    LibraryStoreLineItem(store, line)(this)
                                }
                            }
                            if (visible.isEmpty() && games != null) {
                                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                                    when {
                                        query.isNotEmpty() -> Note(stringResource(R.string.library_no_matches))
                                        notAllInstalled && !showUninstalled -> LibraryGridEmptyItem { onShowUninstalled(it) }
                                        else -> EmptyLibrary(state, actions)
                                    }
                                }
                            }
                            visible.forEachIndexed { i, entry ->
                                if (split > 0 && (i == 0 || i == split)) {
                                    item(key = "section:$i", span = { GridItemSpan(maxLineSpan) }) {
                                        SectionCaption(
                                            stringResource(
                                                if (i == 0) R.string.library_filter_installed else R.string.proton_not_installed,
                                            ),
                                        )
                                    }
                                }
                                item(key = entry.key) { tile(entry) }
                            }
                            if ((source == ALL || source == STEAM) && SteamFeatured.games.isNotEmpty()) {
                                item(key = "featured", span = { GridItemSpan(maxLineSpan) }) { FeaturedShelf(SteamFeatured.games) }
                            }
                        }
                        if (visible.size > 1) {
                            AlphabetScroller(visible.map(::letterOf)) { at ->
                                scope.launch { alphabetScrollerJump(grid, at, gridItem(at) - at) }
                            }
                        }
                    }
                }
            },
            detail = { key ->
                byKey[key]?.let { entry ->
                    GameDetailPage(entry, state, actions, onClose = { open = null })
                }
            },
        )
    }
}

/**
 * The index one row up ([dir] -1) or down (1) from [index] in a grid of [count] cards in [columns], whose
 * second section starts at [split] (0: one section) on a row of its own; the same column where that row has
 * one, else the row's last card. Null where there is no such row.
 */
internal fun storeGridNeighbor(index: Int, count: Int, columns: Int, dir: Int, split: Int): Int? {
    if (index !in 0 until count || dir == 0 || columns < 1) return null
    val second = split in 1 until count
    val start = if (second && index >= split) split else 0
    val end = if (second && index < split) split else count
    val row = (index - start) / columns
    val column = (index - start) % columns
    return if (dir > 0) {
        val next = start + (row + 1) * columns
        when {
            next < end -> minOf(next + column, end - 1)
            end < count -> minOf(end + column, count - 1)
            else -> null
        }
    } else when {
        row > 0 -> start + (row - 1) * columns + column
        start > 0 -> minOf((start - 1) / columns * columns + column, start - 1)
        else -> null
    }
}

/**
 * Scrolls the grid so the row of item [neighbor], one row [dir] from item [current], shows whole, [padPx] clear
 * of the edge it comes in at.
 */
internal suspend fun LazyGridState.revealRow(current: Int, neighbor: Int, dir: Int, padPx: Float) {
    val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == neighbor }
    if (info == null) {
        // Not laid out: the current row goes to the edge the grid moves away from, then the neighbor is brought in.
        scrollToItem(if (dir > 0) current else neighbor)
        if (layoutInfo.visibleItemsInfo.none { it.index == neighbor }) scrollToItem(neighbor)
        return
    }
    val by = if (dir > 0) info.offset.y + info.size.height + padPx - layoutInfo.viewportEndOffset
        else info.offset.y - padPx - layoutInfo.viewportStartOffset
    if ((dir > 0 && by > 0) || (dir < 0 && by < 0)) animateScrollBy(by)
}

/**
 * The top of the library: its title and count, the search, and the filter, sort ([SortSection]) and display steps.
 * The installed-or-owned filter is offered while [showUninstalled] is known; the Xbox filters ([xbox]) and the itch.io
 * bar over the header ([itchHat]) come with those stores.
 */
@Composable
fun LibraryHeader(
    state: FrontEndState,
    actions: FrontEndActions,
    total: Int,
    searchCleared: Boolean,
    xbox: Boolean,
    showUninstalled: Boolean?,
    onShowUninstalled: (Boolean?) -> Unit,
    itchHat: Boolean,
) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val filterTitle = stringResource(R.string.library_filter)
    val displayTitle = stringResource(R.string.library_display)
    val sortTitle = stringResource(R.string.stores_sort)
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.rail_library), color = palette.onBackground, fontFamily = DisplayFont,
                fontWeight = FontWeight.SemiBold, fontSize = 24.sp,
            )
            Text("$total", color = palette.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.testTag("library-count"))
            Box(Modifier.weight(1f))
            if (showUninstalled != null || xbox) {
                StepButton(Icons.Filled.FilterAlt, filterTitle, "library-filter", 3) {
                    LibraryFilterStepContent(filterTitle, showUninstalled, xbox, 3, onShowUninstalled, context)(this)
                }
            }
            StepButton(Icons.Filled.Sort, sortTitle, "library-sort", SessionPrefs.STORES_SORTS.size) {
                SortSection(sortTitle, state, actions).invoke(this)
            }
            StepButton(Icons.Filled.Visibility, displayTitle, "library-display", 5) { DisplayStep(displayTitle, context) }
        }
        OutlinedTextField(
            value = LibraryView.query,
            onValueChange = { LibraryView.query = it },
            modifier = Modifier.fillMaxWidth().testTag("library-search"),
            placeholder = { Text(stringResource(R.string.stores_search_open)) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = if (searchCleared) null else ({
                SmallIconButton(Icons.Filled.Close, stringResource(R.string.common_close), palette.onSurfaceVariant) {
                    LibraryView.query = ""
                }
            }),
            singleLine = true,
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            shape = shape12,
        )
    }
}

/** A button that opens a step of [steps] items, headed [title], beside it. */
@Composable
private fun StepButton(icon: ImageVector, title: String, tag: String, steps: Int, content: @Composable StepOutScope.() -> Unit) {
    val palette = LocalPalette.current
    var at by remember { mutableStateOf(Rect.Zero) }
    Box(
        Modifier
            .onGloballyPositioned { at = it.boundsInRoot() }
            .clip(shape12)
            .focusGlide(shape12)
            .clickable(role = Role.Button) { Steps.ask(StepAsk(at, StepSide.Left, palette.signal, steps, content = content)) }
            .controllerConfirm { Steps.ask(StepAsk(at, StepSide.Left, palette.signal, steps, content = content)) }
            .testTag(tag)
            .padding(10.dp),
    ) { Icon(icon, title, Modifier.size(20.dp), palette.signal) }
}

/** The display step: larger or smaller cards, and whether they show titles and sizes ([LibraryDisplay]). */
@Composable
private fun StepOutScope.DisplayStep(title: String, ctx: Context) {
    StepTitle(title)
    StepList {
        val maxLevel = LibraryDisplay.scales.lastIndex
        StepChoice(
            stringResource(R.string.library_display_larger), stepItem(Modifier.fillMaxWidth(), 1).focusRequester(first),
            icon = Icons.Filled.Add, value = "${LibraryDisplay.level + 1}/${maxLevel + 1}",
            open = open && LibraryDisplay.level < maxLevel,
        ) { LibraryDisplay.step(ctx, 1) }
        StepChoice(
            stringResource(R.string.library_display_smaller), stepItem(Modifier.fillMaxWidth(), 2),
            icon = Icons.Filled.Remove, open = open && LibraryDisplay.level > 0,
        ) { LibraryDisplay.step(ctx, -1) }
        StepChoice(
            stringResource(R.string.library_display_title), stepItem(Modifier.fillMaxWidth(), 3),
            selected = LibraryDisplay.title, open = open,
        ) { LibraryDisplay.toggleTitle(ctx) }
        StepChoice(
            stringResource(R.string.library_display_size), stepItem(Modifier.fillMaxWidth(), 4),
            selected = LibraryDisplay.size, open = open,
        ) { LibraryDisplay.toggleSize(ctx) }
    }
}

/**
 * The filter step's choices: the installed games only, or every owned game, while [showUninstalled] is known. The
 * Xbox filters, from item [offset] on where [xbox], are the Xbox store's and come with it.
 */
internal fun LibraryFilterStepList(
    showUninstalled: Boolean?,
    xbox: Boolean,
    stepAsk: StepOutScope,
    offset: Int,
    onShowUninstalled: (Boolean?) -> Unit,
    ctx: Context,
): @Composable ColumnScope.() -> Unit = {
    showUninstalled?.let { current ->
        listOf(false, true).forEachIndexed { i, all ->
            StepChoice(
                stringResource(if (all) R.string.library_filter_all_owned else R.string.library_filter_installed),
                stepAsk.stepItem(Modifier.fillMaxWidth(), i + 1)
                    .then(if (all == current) Modifier.focusRequester(stepAsk.first) else Modifier),
                selected = all == current,
                open = stepAsk.open,
            ) {
                onShowUninstalled(all)
                Steps.fold()
            }
        }
    }
}

/** The row of library sources; [source] is the one shown. */
@Composable
fun LibraryFilters(sources: List<String>, source: String, onSource: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sources.forEach { s ->
            SecondaryButton(sourceLabel(s), compact = true, modifier = Modifier.testTag("library-source-$s"), selected = s == source) {
                onSource(s)
            }
        }
    }
}

/** The "done / total" count a store's status line carries, if any. */
internal fun syncCount(line: String): Pair<Int, Int>? =
    Regex("""(\d+)\s*/\s*(\d+)""").find(line)?.destructured?.let { (done, total) ->
        (done.toInt() to total.toInt()).takeIf { it.second > 0 }
    }

/** A store's sync progress, from the count its status line carries. */
@Composable
internal fun SyncBar(line: String) {
    val (done, total) = syncCount(line) ?: return
    LinearProgressIndicator(
        progress = { done.toFloat() / total },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).height(3.dp),
    )
}

/** The caption over a section of the grid. */
@Composable
private fun SectionCaption(text: String) {
    Text(
        text, color = LocalPalette.current.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp),
    )
}

/** An empty library: no games yet, and Steam, where games are got, to play. */
@Composable
private fun EmptyLibrary(state: FrontEndState, actions: FrontEndActions) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Note(stringResource(R.string.storage_no_games))
        PrimaryButton(
            stringResource(R.string.games_play_steam), enabled = !state.busy, leadingIcon = Icons.Filled.PlayArrow,
            modifier = Modifier.padding(top = 12.dp).testTag("play-steam"), onClick = actions.onPlay,
        )
    }
}

/** What a card shows: the game's cover, else the store's. */
internal fun coverOf(entry: LibraryEntry): Any? =
    entry.game?.art ?: entry.item?.tallImageUrl ?: entry.item?.imageUrl ?: entry.game?.hero

/** The card of [entry] records where it was tapped, so its page floods out of it. */
private fun Modifier.opens(entry: LibraryEntry, onPick: (() -> Unit)?, onOpen: (String) -> Unit, corner: Float): Modifier {
    var bounds = Rect.Zero
    val go = {
        if (onPick != null) onPick()
        else {
            StoresMotion.recordCard(entry.key, StoresMotion.Card(bounds, corner, coverOf(entry)?.toString()))
            onOpen(entry.key)
        }
    }
    return onGloballyPositioned { bounds = it.boundsInRoot() }
        .clickable(role = Role.Button, onClick = go)
        .controllerConfirm(onClick = go)
}

/** The first card takes the pane's focus when the page is entered. */
@Composable
private fun Modifier.first(isFirst: Boolean): Modifier {
    val focus = LocalFrontFocus.current
    return if (isFirst && focus != null) focusRequester(focus.primary) else this
}

/**
 * A card of the grid: the cover, marked with its source where [showSource], dimmed while not installed; under it,
 * where [capsules], the title and the size as [LibraryDisplay] shows them.
 */
@Composable
fun LibraryTile(
    entry: LibraryEntry,
    capsules: Boolean,
    isFirst: Boolean,
    modifier: Modifier,
    onPick: (() -> Unit)?,
    onOpen: (String) -> Unit,
    showSource: Boolean,
) {
    val palette = LocalPalette.current
    val corner = with(LocalDensity.current) { 12.dp.toPx() }
    Column(
        modifier
            .padding(6.dp)
            .first(isFirst)
            .paneItem("card:${entry.key}")
            .clip(shape12)
            .focusGlide(shape12)
            .opens(entry, onPick, onOpen, corner)
            .testTag("card:${entry.key}")
            .alpha(if (entry.installed) 1f else 0.55f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(shape12).background(palette.surfaceVariant)) {
            AsyncImage(coverOf(entry), entry.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (showSource) {
                Box(Modifier.padding(6.dp)) { Pill(sourceLabel(entry.source), palette.signal) }
            }
        }
        if (capsules) {
            if (LibraryDisplay.title) {
                Text(entry.title, color = palette.onBackground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            val size = entry.item?.sizeBytes ?: 0
            if (LibraryDisplay.size && size > 0) Text(formatBytes(size), color = palette.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/** A row of the list the grid turns into where only one card fits: a small cover, the title and the source. */
@Composable
fun LibraryRow(entry: LibraryEntry, isFirst: Boolean, modifier: Modifier, onPick: (() -> Unit)?, onOpen: (String) -> Unit) {
    val palette = LocalPalette.current
    val corner = with(LocalDensity.current) { 8.dp.toPx() }
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .first(isFirst)
            .paneItem("card:${entry.key}")
            .clip(shape12)
            .focusGlide(shape12)
            .opens(entry, onPick, onOpen, corner)
            .testTag("card:${entry.key}")
            .alpha(if (entry.installed) 1f else 0.55f)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AsyncImage(
            coverOf(entry), null,
            Modifier.width(40.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(palette.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = palette.onBackground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sourceLabel(entry.source), color = palette.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/** Steam's featured games; a card opens the game's store page. */
@Composable
private fun FeaturedShelf(games: List<SteamFeatured.Game>) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        SectionCaption(stringResource(R.string.library_featured))
        LazyRow(contentPadding = PaddingValues(horizontal = 10.dp)) {
            items(games, key = { it.appId }) { g ->
                val go = { openUrl(context, "https://store.steampowered.com/app/${g.appId}") }
                Column(
                    Modifier.width(200.dp).padding(6.dp).clip(shape12).focusGlide(shape12)
                        .clickable(role = Role.Button, onClick = go).controllerConfirm(onClick = go)
                        .testTag("featured-${g.appId}"),
                ) {
                    AsyncImage(
                        g.art, g.name, Modifier.fillMaxWidth().aspectRatio(460f / 215f).clip(shape12).background(palette.surfaceVariant),
                        contentScale = ContentScale.Crop,
                    )
                    Text(g.name, color = palette.onBackground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * The letters of the [letters] of the cards, top to bottom; a touch or a drag along them jumps the grid to the
 * first card of the letter under it ([onJump] gets that card's index), which shows while dragging.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlphabetScroller(letters: List<String>, onJump: (Int) -> Unit) {
    val palette = LocalPalette.current
    val shown = letters.distinct()
    val dragging = remember { mutableStateOf<String?>(null) }
    var height by remember { mutableIntStateOf(1) }
    // The touch handler lives while the shown letters stay; it jumps by the cards shown now.
    val jump by rememberUpdatedState { letter: String -> onJump(letters.indexOf(letter)) }
    Box(Modifier.fillMaxHeight().width(28.dp)) {
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { height = it.size.height.coerceAtLeast(1) }
                .pointerInputLetters(shown, { height }, dragging) { letter -> jump(letter) }
                .testTag("alphabet-scroller"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each letter takes an equal share of the height, the share a touch there picks.
            shown.forEach {
                Box(Modifier.weight(1f).testTag("letter-$it"), contentAlignment = Alignment.Center) {
                    Text(it, color = if (it == dragging.value) palette.signal else palette.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Follows touches on the scroller ([alphabetScrollerDrag]): each position picks the letter under it. */
private fun Modifier.pointerInputLetters(
    letters: List<String>,
    height: () -> Int,
    dragging: MutableState<String?>,
    onLetter: (String) -> Unit,
): Modifier = pointerInput(letters) {
    awaitEachGesture {
        alphabetScrollerDrag({ y ->
            val letter = letters[(y / height() * letters.size).toInt().coerceIn(0, letters.lastIndex)]
            if (letter != dragging.value) {
                dragging.value = letter
                onLetter(letter)
            }
        }, dragging)
    }
}
