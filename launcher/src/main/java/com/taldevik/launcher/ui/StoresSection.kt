/*
 * Lays out the stores section: a tab row, then either one store's pane, a game's page or the
 * downloads. The tab and the open game are local state; everything else comes from StoresState and
 * the store helpers, read during composition so the UI recomposes as they change. StorePane starts
 * a store's library and shelf loads when the store changes, then shows its storefront, search
 * results or games. A search runs on its own thread and posts its results back through
 * StoresState. Installing goes straight to requestInstall, or first asks for a volume in a step
 * anchored to the page's button row.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.arrangeStoreTabs
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.itch.ItchBrowseState
import com.taldevik.launcher.stores.battlenet.BattleNetClient
import com.taldevik.launcher.stores.itch.ItchCollections
import com.taldevik.launcher.stores.itch.ItchUpdates
import com.taldevik.launcher.stores.xbox.XboxCloudGames
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter
import com.taldevik.launcher.stores.xbox.xboxCloud
import com.taldevik.launcher.stores.xbox.xboxCloudId

/** The stores section's last tab: the downloads. */
private const val DOWNLOADS = "downloads"

/**
 * The stores section: a tab for each store that is set up (its backend is registered, or games of it are
 * installed), in the stores' tab order, and the downloads. A store's tab shows its storefront (shelves and
 * search) or its Games (its library and the installed games, sorted); a game opens its page, with its facts,
 * scores and install.
 */
@Composable
fun StoresSection(s: FrontEndState, a: FrontEndActions) {
    // A store gets a tab only when its tab is marked shown and it has a registered backend or at
    // least one installed game from it.
    val stores = arrangeStoreTabs(emptyList(), emptySet()).filter { tab ->
        tab.shown && (StoresState.backend(tab.store) != null || StoresState.installed.any { it.sidecar.store == tab.store })
    }.map { it.store }
    // Saved across recreation, starting on the first store, or on the downloads when there is
    // none. A saved id that is no longer in the list shows the downloads.
    var tab by rememberSaveable { mutableStateOf(stores.firstOrNull()?.id ?: DOWNLOADS) }
    // The open game is not saved, so recreating the screen returns to the tab's own pane.
    var open by remember { mutableStateOf<CatalogItem?>(null) }
    // An install that was queued shows the downloads.
    LaunchedEffect(StoresState.openDownloads) {
        // The flag is reset after it is handled, so the effect runs again the next time an install
        // sets it.
        if (StoresState.openDownloads) {
            tab = DOWNLOADS
            open = null
            StoresState.openDownloads = false
        }
    }
    // Back closes the game page only while one is open; otherwise back is left to other handlers.
    BackHandler(enabled = open != null) { open = null }
    // Null while the downloads tab is chosen, or while the saved tab names a store that no longer
    // has a tab.
    val store = stores.firstOrNull { it.id == tab }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SegmentedTabs(
            stores.map { it.id to it.shortLabel } + (DOWNLOADS to stringResource(R.string.stores_downloads)),
            store?.id ?: DOWNLOADS,
            tags = { Modifier.testTag("stores-tab-$it") },
        ) {
            // Switching to any tab also closes the open game.
            tab = it
            open = null
        }
        val game = open
        // An open game takes precedence over the store's pane, and the store's pane over the
        // downloads.
        when {
            game != null -> StoreGame(game, s, a) { open = null }
            store != null -> StorePane(store, s, a) { open = it }
            else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With no stores set up, the note shows above the downloads, which still show.
                if (stores.isEmpty()) Note(stringResource(R.string.stores_none))
                StoresDownloadsPane(s, a)
            }
        }
    }
}

/** One store: its storefront or, on its Games tab, its games; a store that is signed out offers its sign-in. */
@Composable
private fun StorePane(store: Store, s: FrontEndState, a: FrontEndActions, onOpen: (CatalogItem) -> Unit) {
    val context = LocalContext.current
    val backend = StoresState.backend(store)
    // Saved per store, so each store keeps its own Store or Games choice; a store starts on the
    // side that FrontEndState names.
    var games by rememberSaveable(store) { mutableStateOf(s.storesOpenGamesTab) }
    var query by rememberSaveable(store) { mutableStateOf("") }
    // Keyed on the store, so switching stores closes an open search or key dialog.
    var searching by remember(store) { mutableStateOf(false) }
    var keyDialog by remember(store) { mutableStateOf(false) }
    val itch = store == Store.ITCH
    // Runs each time the shown store changes; a missing backend skips the library and shelf loads.
    LaunchedEffect(store) {
        // Battle.net's sign-in is read from its own config; a change refreshes its library.
        if (store == Store.BATTLENET) BattleNetClient.refresh(context)
        backend?.syncLibrary(context, false)
        backend?.loadShelves(context, false)
        if (itch) {
            ItchCollections.load(context)
            ItchUpdates.check(context)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SegmentedTabs(
                listOf(false to stringResource(R.string.stores_tab_store), true to stringResource(R.string.stores_tab_games)),
                games,
                tags = { Modifier.testTag(if (it) "stores-games" else "stores-front") },
            ) { games = it }
            if (games) SortChip(s, a)
            if (games && itch) CollectionsChip()
            // The search chip shows the last query, or the prompt while the query is empty.
            if (!games) ValueChip(query.ifEmpty { stringResource(R.string.stores_search_open) }, searching, Modifier.testTag("stores-search")) { searching = true }
            // The account is read again each time the installed games are rescanned, as after a sign-in changed
            // (Battle.net's refresh writes the account on a worker thread, then has them rescanned).
            val signedIn = StoresState.installed.size.let { StoreAccounts.signedInAs(context, store) != null }
            // A store without a backend shows neither sign-in nor sign-out.
            if (backend != null && !signedIn) {
                // itch.io signs in with a pasted API key.
                SecondaryButton(stringResource(R.string.stores_sign_in), compact = true) { if (itch) keyDialog = true else backend.signIn(context) }
            }
            if (backend != null && signedIn) {
                SecondaryButton(stringResource(R.string.stores_sign_out), compact = true) {
                    // After signing out, Battle.net refreshes from its config; other stores
                    // announce a library change instead.
                    backend.signOut(context)
                    // Battle.net's sign-out is in its own config, which its refresh reads back.
                    if (store == Store.BATTLENET) BattleNetClient.refresh(context) else StoresState.notifyLibraryChanged(context)
                }
            }
        }
        // The Xbox filter row shows only on the Games side, and the chosen filter is stored
        // through the context.
        if (games && store == Store.XBOX) {
            SegmentedTabs(XboxLibraryFilter.ALL_FILTERS.map { it to XboxLibraryFilter.label(it) }, XboxLibraryFilter.current,
                tags = { Modifier.testTag("xbox-filter-$it") }) { XboxLibraryFilter.set(context, it) }
        }
        StoresState.status[store]?.let { Note(it) }
        // Problems show in the palette's danger colour, while plain status uses a note.
        StoresState.problems[store]?.let { Text(it, color = LocalPalette.current.danger, fontSize = 13.sp) }
        if (itch && !games) ItchBrowseBar()
        // Order matters. On the Games side, itch.io with a selected collection shows that
        // collection; otherwise Games shows the store's games. On the storefront, an active
        // itch.io browse shows its items, a non-empty query shows the search results, and anything
        // else shows the shelves. While a query's results have not arrived, nothing shows here.
        when {
            games && itch && ItchCollections.selected != null -> ItchCollections.selected?.let(ItchCollections::gamesOf)?.let { GameList(it, onOpen) }
            games -> StoreGames(store, s.storesSort, onOpen)
            itch && ItchBrowseState.active -> {
                GameList(shown(ItchBrowseState.items, s), onOpen)
                // The browse list ends with its load-more control.
                ItchLoadMore()
            }
            query.isNotEmpty() -> StoresState.found[store]?.let { GameList(shown(it, s), onOpen) }
            else -> StoresState.shelves[store]?.let { ShelvesView(it, s, onOpen) }
        }
    }
    if (searching) {
        TextEntryDialog(
            stringResource(R.string.stores_search_open), query, false, stringResource(R.string.stores_search_open),
            onSubmit = { q ->
                query = q
                search(context, store, q)
            },
            onDismiss = { searching = false },
            tag = "stores-search-entry",
        )
    }
    // The key dialog closes itself through the lambda it is given.
    if (keyDialog) ItchKeyDialog { keyDialog = false }
}

/** The itch.io collection the Games tab shows, picked in a step. */
@Composable
private fun CollectionsChip() {
    val context = LocalContext.current
    val p = LocalPalette.current
    val title = stringResource(R.string.stores_itch_collections)
    val all = stringResource(R.string.store_all)
    // The chip's root bounds are kept as the anchor the step opens beside.
    var at by remember { mutableStateOf(Rect.Zero) }
    ValueChip(ItchCollections.chosen()?.title ?: title, false, Modifier.onGloballyPositioned { at = it.boundsInRoot() }.testTag("itch-collections")) {
        // The leading null is the all-games choice, so the step holds one more choice than there
        // are collections.
        val choices = listOf(null) + ItchCollections.list
        Steps.ask(StepAsk(at, StepSide.Right, p.signal, choices.size, icon = { CollectionsIconContent(p).invoke() }) {
            CollectionsStepContent(title, choices, all, context).invoke(this)
        })
    }
}

/** The games the store offers that the settings let show: mature ones only with [FrontEndState.storesShowMature]. */
private fun shown(items: List<CatalogItem>, s: FrontEndState): List<CatalogItem> =
    if (s.storesShowMature) items else items.filterNot { it.mature }

/** Asks [store] for its games matching [query], off the main thread, into [StoresState.found]; a blank one clears them. */
private fun search(context: Context, store: Store, query: String) {
    // Old results are removed first, so a blank query or a store without a backend leaves no
    // results behind.
    StoresState.found.remove(store)
    val backend = StoresState.backend(store) ?: return
    if (query.isBlank()) return
    // Only the application context goes to the worker thread.
    val app = context.applicationContext
    Thread({
        // A failed search is logged and gives an empty list, so the pane shows the no-games note
        // rather than nothing.
        val items = runCatching { backend.search(app, query) }
            .onFailure { StoresState.logLine("${store.label}: search failed: ${it.message}") }
            .getOrDefault(emptyList())
        // The results are handed to StoresState.post rather than written to found from this
        // thread.
        StoresState.post { StoresState.found[store] = items }
    }, "stores-search").start()
}

/** The store's front page: each shelf that has games to show, in a row of its own. */
@Composable
private fun ShelvesView(shelves: StoreShelves, s: FrontEndState, onOpen: (CatalogItem) -> Unit) {
    // The shelves keep this fixed order; a shelf whose games are all filtered out, such as all
    // mature ones, is skipped with its title.
    listOf(
        R.string.stores_shelf_new to shelves.whatsNew,
        R.string.stores_shelf_deals to shelves.deals,
        R.string.stores_shelf_free to shelves.free,
        R.string.stores_shelf_trending to shelves.trending,
        R.string.stores_shelf_recommended to shelves.recommended,
    ).forEach { (title, items) ->
        val games = shown(items, s)
        if (games.isNotEmpty()) {
            Headline(stringResource(title))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shelf tiles are 240 dp wide and have no sub line.
                games.forEach { GameTile(it, null, Modifier.width(240.dp)) { onOpen(it) } }
            }
        }
    }
}

/**
 * The store's games: its library (Xbox's as its filter keeps it), and the installed games it does not list, in the
 * order [sort] names.
 */
@Composable
private fun StoreGames(store: Store, sort: String, onOpen: (CatalogItem) -> Unit) {
    val installed = StoresState.installed.filter { it.sidecar.store == store }
    // Sizes are requested for every installed game of this store on each composition; the results
    // are read back from FolderSizes.known for sorting and the installed line.
    installed.forEach { FolderSizes.request(it.folder) }
    // Only Xbox's library is filtered, by its current filter; every other store's library is used
    // whole.
    val library = StoresState.library[store].orEmpty().filter { store != Store.XBOX || XboxLibraryFilter.keeps(XboxLibraryFilter.current, it) }
    // Installed games missing from the library are added from their own records, matched by key.
    // For example, library A, B with installed B, C gives A, B and C, with C built from its
    // record.
    val items = library + installed.filter { game -> library.none { it.key == game.key } }.map { it.item() }
    val sorted = sortGames(items, sort, installed, FolderSizes.known)
    // Only installed games get a sub line; library games that are not installed have none.
    GameList(sorted, onOpen) { item -> installed.firstOrNull { it.key == item.key }?.let { installedLine(it) } }
}

/** An installed game as its store's catalogue would have it, from its record. */
internal fun InstalledStoreGame.item(): CatalogItem = CatalogItem(
    sidecar.store, sidecar.id, sidecar.title, imageUrl = sidecar.hero, tallImageUrl = sidecar.cover,
    logoUrl = sidecar.logoUrl, owned = true, extra = sidecar.extra,
)

/** An installed game's line: installed, with its size on disk, its volume and its version. */
@Composable
private fun installedLine(game: InstalledStoreGame): String = listOfNotNull(
    stringResource(R.string.stores_installed_chip),
    FolderSizes.known[game.folder.path]?.let { formatBytes(it) },
    StoreInstallRoot.labelFor(LocalContext.current, game.folder),
    game.sidecar.installVersion.takeIf { it.isNotBlank() },
).joinToString(" · ")

/**
 * [items] in the order [sort] names (one of [SessionPrefs.STORES_SORTS]): by title, by size (on disk for an
 * installed game, as listed otherwise), by release date, or installed games by when they were installed, the
 * others after them. The stores keep no play times, so the last-played order is the store's own.
 */
internal fun sortGames(items: List<CatalogItem>, sort: String, installed: List<InstalledStoreGame>, sizes: Map<String, Long>): List<CatalogItem> {
    // Installed games are indexed by key, so each item's lookup is a single map access.
    val games = installed.associateBy { it.key }
    // An installed game uses its measured folder size once it is known, and otherwise the size the
    // store lists.
    val size = { item: CatalogItem -> games[item.key]?.let { sizes[it.folder.path] } ?: item.sizeBytes }
    // The case-insensitive title order breaks every tie below, so two 10 GB games in sizeDesc sort
    // by title.
    val title = compareBy(String.CASE_INSENSITIVE_ORDER) { item: CatalogItem -> item.title }
    // For recentlyInstalled, games that are not installed count as 0, so they fall after every
    // installed game and are ordered by title among themselves. Any unlisted sort keeps the items
    // in their given order.
    return when (sort) {
        "titleAsc" -> items.sortedWith(title)
        "titleDesc" -> items.sortedWith(title.reversed())
        "sizeAsc" -> items.sortedWith(compareBy(size).then(title))
        "sizeDesc" -> items.sortedWith(compareByDescending(size).then(title))
        "releaseDate" -> items.sortedWith(compareByDescending<CatalogItem> { it.releaseDate }.then(title))
        "recentlyInstalled" -> items.sortedWith(compareByDescending<CatalogItem> { games[it.key]?.sidecar?.installedAt ?: 0L }.then(title))
        else -> items
    }
}

/** [items] one under another, each with the line [sub] gives it; a note when there are none. */
@Composable
private fun GameList(items: List<CatalogItem>, onOpen: (CatalogItem) -> Unit, sub: @Composable (CatalogItem) -> String? = { null }) {
    // An empty list shows only the note.
    if (items.isEmpty()) Note(stringResource(R.string.storage_no_games))
    items.forEach { GameTile(it, sub(it), Modifier.fillMaxWidth()) { onOpen(it) } }
}

/** A game: its cover (or a colour made from its title) beside its title and [sub] line. */
@Composable
private fun GameTile(item: CatalogItem, sub: String?, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        modifier
            .clip(shape12)
            .background(p.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .paneItem("store-game:${item.key}")
            .testTag("store-game-${item.key}")
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The colour made from the title fills the box under the art, so it also shows with no
        // image URL or while the image loads.
        Box(Modifier.size(48.dp, 64.dp).clip(shape12).background(artBrush(hueOf(item.title)))) {
            // Tiles prefer the tall cover; the game page prefers the wide image.
            val art = item.tallImageUrl ?: item.imageUrl
            if (art != null) AsyncImage(art, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, color = p.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (sub != null) Text(sub, color = p.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The sort of the store games, picked in a step. */
@Composable
private fun SortChip(s: FrontEndState, a: FrontEndActions) {
    val title = stringResource(R.string.stores_sort)
    val accent = LocalPalette.current.signal
    var at by remember { mutableStateOf(Rect.Zero) }
    ValueChip(title, false, Modifier.onGloballyPositioned { at = it.boundsInRoot() }.testTag("stores-sort")) {
        // The step is sized by the number of sort choices.
        Steps.ask(StepAsk(at, StepSide.Right, accent, SessionPrefs.STORES_SORTS.size) { SortSection(title, s, a).invoke(this) })
    }
}

/**
 * Step section holding a title followed by the sort choices.
 */
internal class SortSection(val title: String, val state: FrontEndState, val actions: FrontEndActions) : @Composable (StepOutScope) -> Unit {
    /**
     * Being a composable function type, the section can be passed straight as a step's content;
     * invoke draws the title, then the choices.
     */
    @Composable
    override fun invoke(scope: StepOutScope) {
        scope.StepTitle(title)
        StepList { SortChoices(state, scope, actions).invoke(this) }
    }
}

/**
 * A game's page: its art with its scores, its facts, and what can be done with it: play it once installed, follow
 * its download while it runs, else install it (and stream it, an Xbox game that plays in the cloud); then its
 * achievements, when its store reports them.
 */
@Composable
private fun StoreGame(item: CatalogItem, s: FrontEndState, a: FrontEndActions, onBack: () -> Unit) {
    val context = LocalContext.current
    val p = LocalPalette.current
    // The installed game is looked up by store and id; a download counts only while it is active.
    val installed = StoresState.installedGame(item.store, item.id)
    val download = StoresState.download(item.key)?.takeIf { it.isActive }
    val scores = rememberGameScores(item.title)
    var at by remember { mutableStateOf(Rect.Zero) }
    // Keyed on the item, so opening another game starts with the build picker closed.
    var picking by remember(item) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink(item.store.label, compact = true, onClick = onBack)
        Box(Modifier.fillMaxWidth().height(180.dp).clip(shape16).background(artBrush(hueOf(item.title)))) {
            val art = item.imageUrl ?: item.tallImageUrl
            if (art != null) AsyncImage(art, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Spacer(Modifier.matchParentSize().background(Brush.horizontalGradient(0.45f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.6f))))
            Text(
                item.title, Modifier.align(Alignment.BottomStart).padding(horizontal = 22.dp, vertical = 18.dp),
                color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            HeroScores(scores, Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 18.dp))
        }
        StoreGameFacts(item.developer, item.publisher, item.releaseDate, scores, scoresInHero = true)
        // The row's root bounds anchor the volume step that install may open.
        Row(
            Modifier.onGloballyPositioned { at = it.boundsInRoot() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Order matters: an installed game plays, an active download shows its progress, an
            // itch.io game picks a build, and any other game installs.
            when {
                installed != null -> {
                    PrimaryButton(stringResource(R.string.stores_play)) { launchStoreGame(context, item.store, item.id, s, a) }
                    if (item.store == Store.ITCH) {
                        // The second argument is true only while no download of this installed
                        // game is active.
                        ItchUpdateButton(installed, StoresState.download(installed.key)?.isActive != true)
                        ItchCheckButton(installed)
                    }
                    Text(installedLine(installed), color = p.onSurfaceVariant, fontSize = 13.sp)
                }
                download != null -> ActionChip(downloadLabel(download), true)
                // An itch.io game installs one of its uploads, picked from its builds.
                item.store == Store.ITCH -> PrimaryButton(stringResource(R.string.stores_install)) { picking = true }
                else -> {
                    // Only an Xbox game marked for the cloud also offers streaming, next to its
                    // install button.
                    if (item.store == Store.XBOX && item.xboxCloud) {
                        PrimaryButton(stringResource(R.string.stores_play)) { XboxCloudGames.stream(context, item.xboxCloudId, item.title) }
                    }
                    PrimaryButton(stringResource(R.string.stores_install)) { install(context, item, at, p.signal) }
                }
            }
        }
        if (picking) ItchBuildPicker(item) { picking = false }
        // The achievements card is always composed, for installed and uninstalled games alike.
        StoreAchievementsCard(StoreAchievements.Game.of(item), item.title, Modifier.fillMaxWidth())
        if (item.description.isNotBlank()) Text(item.description, color = p.onBackground, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * Installs [item] where its store would ([StoresState.requestInstall]); while the default storage asks and there
 * is more than one volume, the volume is picked in a step beside [at] first, and kept as the one last chosen.
 */
private fun install(context: Context, item: CatalogItem, at: Rect, accent: Color) {
    val targets = StoreInstallRoot.targets(context)
    // True when an unfinished install of this same game exists, which is then resumed without
    // asking for a volume.
    val begun = StoresState.unfinished.any { it.store == item.store && it.id == item.id }
    // The volume step is skipped with fewer than two volumes, for a begun install, or when a
    // default target is set. With one volume, for example, the install request goes out at once.
    if (targets.size < 2 || begun || StoreInstallRoot.defaultTarget(context) != null) {
        StoresState.requestInstall(context, item)
        return
    }
    // Choices are indexed from 1 (i + 1), and the count given is one more than the number of
    // volumes.
    Steps.ask(StepAsk(at, StepSide.Right, accent, targets.size + 1) {
        StepTitle(stringResource(R.string.stores_install_to))
        StepList {
            targets.forEachIndexed { i, target ->
                StepChoice(
                    target.label,
                    stepItem(Modifier.fillMaxWidth(), i + 1).testTag("install-to-$i"),
                    value = target.freeBytes.takeIf { it >= 0 }?.let { formatBytes(it) },
                    selected = target.root == StoreInstallRoot.libraryRoot(context),
                    open = open,
                ) {
                    // Choosing a volume closes the step, saves that volume's path as the stores'
                    // install target, and installs straight to its root rather than through
                    // requestInstall.
                    Steps.fold()
                    SessionPrefs.setStoresInstallTarget(context, target.root.path)
                    StoresState.install(context, item, target.root)
                }
            }
        }
    })
}
