/*
 * Shows the detail page of a library entry, which may be a Steam game, a hand-added game or a
 * store catalog item, and the parts the page is built from. GameDetailPage works out the entry's
 * store, id, installed record, download and Steam status, then hands them to the header, the
 * actions and the tab content. The tabs shown depend on what the entry has. Removal and art
 * changes run on Dispatchers.IO, and on success they bump libraryRevision. The art dialog's open
 * state lives in file-level state: GameActions sets artOpen and GameArtDialogs reads it, so only
 * one art dialog can be open at a time.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedExes
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.GameRemoval
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page of a library game over the grid: its art, status, title and actions ([GameDetailHeader],
 * [GameDetailHeaderActions]), and its tabs.
 */
@Composable
internal fun GameDetailPage(
    entry: LibraryEntry,
    state: FrontEndState,
    actions: FrontEndActions,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val game = entry.game
    val item = entry.item
    // The catalog item's store wins. Otherwise the store is looked up from the game's source id.
    val store = item?.store ?: Store.byId(game?.source)
    // The id comes from the catalog id first, then the game's store id, then its Steam app id as
    // text.
    val id = item?.id ?: game?.storeId ?: game?.appId.toString()
    // The installed record is looked up only when a store is known.
    val installed = store?.let { StoresState.installedGame(it, id) }
    // Downloads are tracked per catalog item, so an entry without an item has none.
    val download = item?.let { StoresState.download(it.key) }
    // The initial value is true when there is no game or the game comes from the Steam client.
    // Only hand-added games are checked on IO, and every other game keeps that initial value.
    val inSteam by produceState(game == null || Library.fromSteamClient(game), game) {
        if (game?.library == "added") value = withContext(Dispatchers.IO) { AddedGames.inSteam(context, game.appId.toLong()) }
    }
    val narrow = LocalNarrowPane.current
    // The page's own art shows once the card's art, flying in as its hero, has landed.
    var landed by remember { mutableStateOf(!StoresMotion.heroFlies) }
    LaunchedEffect(Unit) {
        if (!landed) {
            delay(Motion.ms(FLOOD_IN_MS))
            landed = true
        }
    }
    // This requester is handed to the header actions and is given focus whenever the entry key
    // changes.
    val lead = remember { FocusRequester() }
    val scores = rememberGameScores(entry.title)
    val inset = LocalDetailInset.current
    // The art is withheld until it has landed. onArtPlaced records where it sits in
    // StoresMotion.heroAt.
    GameBackdrop(
        art = (game?.hero ?: item?.imageUrl).takeIf { landed },
        ambient = game?.art ?: item?.tallImageUrl,
        bandHeight = hueOf(entry.title),
        fadeTop = false,
        onArtPlaced = { StoresMotion.heroAt = it },
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = inset.horizontal + 16.dp).padding(top = inset.top + 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.testTag("game-back")) { BackLink(stringResource(R.string.rail_library), compact = true, onClick = onClose) }
            Spacer(Modifier.height(if (narrow) 60.dp else 120.dp))
            // The download is split in two: an active one and a failed one. Each is null when the
            // download is not in that state.
            GameDetailHeader(
                entry.source, game, item, installed, download?.takeIf { it.isActive },
                download?.takeIf { it.state == DownloadState.FAILED }, inSteam, entry.title, narrow,
                scores, store, id,
                state, actions, remember { FocusRequester() }, narrow,
            )
            GameDetailHeaderActions(store, id, game, item, installed, state, actions, lead, narrow)
            // A store game whose store reports achievements has their tab.
            val achievements = rememberAchievements(
                (item?.let(StoreAchievements.Game::of) ?: installed?.sidecar?.let(StoreAchievements.Game::of))
                    ?.takeIf { StoreAchievements.forSource(it.source) != null },
            )
            // INSTALL and ABOUT are always present, so tabs is never empty and tabs.first() cannot
            // fail.
            val tabs = listOfNotNull(
                GameTab.LAUNCH.takeIf { game != null },
                GameTab.INSTALL,
                GameTab.SAVES.takeIf { game?.protonPrefix != null },
                GameTab.ACHIEVEMENTS.takeIf { achievements != null },
                GameTab.ABOUT,
            )
            // The picked tab is remembered per entry key, so opening another game starts again at
            // its first tab.
            val picked = remember(entry.key) { mutableStateOf(tabs.first()) }
            // The requesters are rebuilt whenever the tab list changes, so every tab shown has
            // one.
            val tabFocus = remember(tabs) { tabs.associateWith { FocusRequester() } }
            // A stored pick that is no longer in the list falls back to the first tab, for example
            // the Achievements tab after achievements turn null. The trailing () invokes the
            // composable that is returned.
            gameDetailTabsContent(
                tabs, picked.value.takeIf { it in tabs } ?: tabs.first(), picked, remember { mutableStateOf(false) }, narrow,
                remember { mutableStateOf(false) }, remember { mutableStateOf(0) }, achievements, entry.source, tabFocus,
                item?.developer.orEmpty(), item?.publisher.orEmpty(), item?.releaseDate.orEmpty(), item?.description.orEmpty(),
                scores, game, state, actions, SETUP, game?.protonPrefix, installed, item, store, entry.title, id,
            )()
        }
    }
    // Waits a frame, then focuses the lead action whenever another entry is shown.
    LaunchedEffect(entry.key) { focusSoon { lead } }
    GameArtDialogs(game)
}

/** Where a game stands: its source, whether and where it is installed ([location]), and an added game not yet in Steam. */
@Composable
fun GameStatusLine(
    source: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    location: String?,
    inSteam: Boolean,
) {
    val palette = LocalPalette.current
    // The shown folder comes from location, then the installed store folder, then the Steam game's
    // files.
    val place = location ?: installed?.folder?.path ?: game?.gameFiles?.path
    // The parts are the store label (or the Steam or added caption), then the installed state,
    // then "not in Steam" only while inSteam is false. They are joined with " · ".
    val parts = listOfNotNull(
        Store.byId(source)?.label ?: stringResource(if (source == STEAM) R.string.library_source_steam else R.string.library_source_added),
        stringResource(if (game != null || installed != null) R.string.library_filter_installed else R.string.proton_not_installed),
        stringResource(R.string.library_not_in_steam).takeIf { !inSteam },
    )
    Column {
        Text(parts.joinToString(" · "), color = palette.signal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        place?.let { Text(it, color = palette.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** The game's logo where it has one, else its [title] at [size]. */
@Composable
fun GameTitle(title: String, logo: Any?, size: TextUnit) {
    // logo is passed straight to AsyncImage, so any model Coil accepts works. Without a logo, the
    // title is drawn as text.
    if (logo != null) {
        AsyncImage(logo, title, Modifier.heightIn(max = 120.dp).width(360.dp), contentScale = ContentScale.Fit)
    } else {
        // The line height is 1.1 times the font size: 30 sp gives 33 sp.
        Text(
            title, color = LocalPalette.current.onBackground, fontFamily = DisplayFont, fontWeight = FontWeight.SemiBold,
            fontSize = size, lineHeight = size * 1.1f, modifier = Modifier.testTag("game-title"),
        )
    }
}

/** The glass capsule under a game's title: its [scores] where known, and its facts. */
@Composable
fun GameCapsule(scores: GameScores?, content: @Composable () -> Unit) {
    Row(
        Modifier.glass(RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without scores, the capsule holds only its facts.
        scores?.let { CapsuleScores(it) }
        content()
    }
}

/** The facts of the capsule: the store or Steam library the game is in, its version, size and last play. */
@Composable
fun GameCapsuleContent(
    store: Store?,
    id: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    platformFocus: FocusRequester,
    stacked: Boolean,
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Null facts are dropped, and so are a blank version, a size of 0 or less, and a last-played
    // value of 0. The label falls back to the game's library name.
    val facts = listOfNotNull(
        store?.label ?: game?.library,
        installed?.sidecar?.installVersion?.takeIf { it.isNotBlank() },
        item?.sizeBytes?.takeIf { it > 0 }?.let(::formatBytes),
        game?.lastPlayed?.takeIf { it > 0 }?.let { stringResource(R.string.library_last_played, playedOn(context, it)) },
    )
    val text = @Composable { fact: String -> Text(fact, color = palette.onBackground, fontSize = 13.sp) }
    // Either layout carries platformFocus on the container, not on any single fact.
    if (stacked) Column(Modifier.focusRequester(platformFocus)) { facts.forEach { text(it) } }
    else Row(Modifier.focusRequester(platformFocus), horizontalArrangement = Arrangement.spacedBy(14.dp)) { facts.forEach { text(it) } }
}

/** The day of [seconds] since the epoch, as the device writes dates. */
private fun playedOn(context: Context, seconds: Long): String = DateFormat.getDateFormat(context).format(seconds * 1000)

/** Which game's art dialog is open, and whether its logo dialog is. */
private var artOpen by mutableStateOf<Int?>(null)
private var logoOpen by mutableStateOf(false)

/**
 * The actions of a game: play it; install a store game not installed yet; an installed GOG game's maintenance;
 * change its art. [inst] is the installed store game.
 */
@Composable
fun GameActions(
    store: Store?,
    id: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    inst: InstalledStoreGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    modifier: Modifier,
    stacked: Boolean,
) {
    val context = LocalContext.current
    val buttons = @Composable {
        // A library game always gets Play. A catalog item gets Install only while it is not
        // installed. An installed store item without a library game gets neither.
        when {
            game != null -> PrimaryButton(
                stringResource(R.string.stores_play), enabled = !state.busy, leadingIcon = Icons.Filled.PlayArrow,
                modifier = modifier.testTag("game-play"),
            ) { actions.onSteamGame(game) }
            // This starts the install through StoresState and does not show progress here.
            item != null && inst == null -> PrimaryButton(stringResource(R.string.store_install), modifier = modifier) {
                StoresState.requestInstall(context, item)
            }
        }
        // An installed GOG game is updated, repaired and patched from here.
        if (store == Store.GOG && inst != null) GogMaintenanceActions(inst)
        // The art button is only for Steam-client and hand-added games. Tapping it opens that
        // game's dialog through artOpen.
        if (game != null && (Library.fromSteamClient(game) || game.library == "added")) {
            SecondaryButton(stringResource(R.string.library_art), modifier = Modifier.testTag("game-art")) { artOpen = game.appId }
        }
    }
    if (stacked) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
    else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
}

/** The tab strip of a game page: [labels], [selected] one lit; [onSelect] gets the index tapped. */
@Composable
fun GameTabBar(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
    focus: List<FocusRequester>,
    enabled: Boolean,
    stacked: Boolean,
) {
    // focus needs one requester per label, since chip i uses focus[i]. While disabled, chips still
    // show and light up but ignore taps.
    val chips = @Composable {
        labels.forEachIndexed { i, label ->
            TabChip(label, i == selected, Modifier.focusRequester(focus[i])) { if (enabled) onSelect(i) }
        }
    }
    if (stacked) Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) { chips() }
    else Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) { chips() }
}

/**
 * How the game starts: the id Steam runs it by. The game runs in the Linux runtime: while that is missing, the tab
 * hops to the rail section [hopRail] that installs it.
 */
@Composable
fun LaunchTab(game: Library.SteamGame, state: FrontEndState, actions: FrontEndActions, hopRail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Note(stringResource(R.string.library_launch_id, "steam://rungameid/${game.gameId}"))
        // While the runtime is missing, the tab shows a note and a button that switches to
        // hopRail.
        if (!state.ready) {
            Note(stringResource(R.string.library_runtime_needed))
            SecondaryButton(stringResource(R.string.setup_title), modifier = Modifier.testTag("game-hop-setup")) { actions.onTab(hopRail) }
        }
    }
}

/**
 * Where the game is installed, and its removal: a Steam game's files, a store game through its store, an added
 * game's shortcut; the launcher tiles stay. A store game not installed shows its size.
 */
@Composable
fun InstallTab(game: Library.SteamGame?, installed: InstalledStoreGame?, item: CatalogItem?, store: Store?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // The installed store folder takes precedence over the Steam game's files.
    val folder = installed?.folder ?: game?.gameFiles
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        folder?.let { Note(it.path) }
        item?.sizeBytes?.takeIf { it > 0 }?.let { Note(formatBytes(it)) }
        // && binds before ||, so Remove shows for any installed store game, or for a library game
        // whose removal kind is not LAUNCHER.
        if (installed != null || game != null && GameRemoval.kind(game) != GameRemoval.Kind.LAUNCHER) {
            SecondaryButton(stringResource(R.string.store_remove), modifier = Modifier.testTag("game-remove")) { asking = true }
        }
        if (failed) Text(stringResource(R.string.library_remove_failed), color = LocalPalette.current.error, fontSize = 12.sp)
    }
    if (asking) {
        // The title comes from the game's name, then the item's title, then the store label, then
        // an empty string.
        val title = game?.name ?: item?.title ?: store?.label.orEmpty()
        ConfirmDialog(
            title = stringResource(R.string.library_remove_title, title),
            message = stringResource(R.string.library_remove_text),
            confirmLabel = stringResource(R.string.store_remove),
            onConfirm = {
                asking = false
                scope.launch {
                    // The dialog closes before the removal runs on IO. failed reflects the result,
                    // and only a success bumps libraryRevision so library views reload.
                    failed = !withContext(Dispatchers.IO) { removeGame(context, game, installed) }
                    if (!failed) libraryRevision++
                }
            },
            onDismiss = { asking = false },
        )
    }
}

/**
 * Removes a game as [GameRemoval] has it: an installed store game through its store, a hand-added shortcut off the
 * library, a Steam game's folder, download and manifest. False where nothing could be removed.
 */
internal fun removeGame(context: Context, game: Library.SteamGame?, installed: InstalledStoreGame?): Boolean {
    // An explicit installed record wins over one derived from the game by GameRemoval.
    val storeGame = installed ?: game?.let(GameRemoval::storeGame)
    if (storeGame != null) {
        // With no backend for the store nothing is removed and the result is false. Otherwise the
        // result is true once uninstall returns and the library is notified.
        val backend = StoresState.backend(storeGame.sidecar.store) ?: return false
        backend.uninstall(context, storeGame)
        StoresState.notifyLibraryChanged(context)
        return true
    }
    // With no store game and no library game, there is nothing to remove.
    game ?: return false
    return when (GameRemoval.kind(game)) {
        GameRemoval.Kind.LAUNCHER -> false
        // This succeeds only when the game has files and AddedExes.drop returns a non-null result.
        GameRemoval.Kind.SHORTCUT -> game.gameFiles?.let { AddedExes.drop(context, it.path) } != null
        // This succeeds only when Steam's files are found and delete returns true.
        GameRemoval.Kind.STORE -> GameRemoval.steamFiles(game)?.let(GameRemoval::delete) == true
    }
}

/** The save folders found for [game] in its Wine [prefix], by the Windows folder they are in. */
@Composable
fun SavesTab(game: Library.SteamGame, prefix: File, actions: FrontEndActions) {
    // The list starts empty, so the "no saves" note shows until the IO search finishes. The search
    // reruns when the game or prefix changes.
    val saves by produceState(emptyList<com.taldevik.launcher.session.GameSaves.SaveDir>(), game, prefix) {
        value = withContext(Dispatchers.IO) { locateSaves(prefix, game) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (saves.isEmpty()) Note(stringResource(R.string.library_no_saves))
        saves.forEach { Note("${it.place}: ${it.dir.path}") }
    }
}

/** What the store says of the game, its [scores], and the [guide] to it. */
@Composable
fun AboutTab(
    developer: String,
    publisher: String,
    releaseDate: String,
    description: String,
    scores: GameScores,
    stacked: Boolean,
    guide: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StoreDetailRows(developer, publisher, releaseDate, scores)
        if (description.isNotBlank()) {
            // A stacked layout shows at most 12 lines of description, a wide one 30.
            Text(description, color = LocalPalette.current.onBackground, fontSize = 14.sp, lineHeight = 20.sp, maxLines = if (stacked) 12 else 30)
        }
        guide()
    }
}

/** The links out to guides and reports on the game named [title]. */
@Composable
fun AboutPanelGroup(state: FrontEndState, title: String, game: Library.SteamGame?, id: String) {
    // The test tag carries the game id, so each page's links have their own tag.
    GameResourcesRow(title, game, Modifier.testTag("about-links-$id"))
}

/** The captions of the art slots. */
@Composable
private fun slotLabel(slot: AddedGameArt.Slot): String = stringResource(
    when (slot) {
        AddedGameArt.Slot.COVER -> R.string.art_slot_cover
        AddedGameArt.Slot.WIDE -> R.string.art_slot_wide
        AddedGameArt.Slot.BACKGROUND -> R.string.art_slot_background
        AddedGameArt.Slot.ICON -> R.string.art_slot_icon
        AddedGameArt.Slot.LOGO -> R.string.art_slot_logo
    },
)

/** The art dialog of [game] while it is open, and the logo position dialog it opens. */
@Composable
private fun GameArtDialogs(game: Library.SteamGame?) {
    val context = LocalContext.current
    // Nothing shows unless artOpen matches this game's appId.
    if (game == null || artOpen != game.appId) return
    // A hand-added game is resolved through AddedGames by its files path. Any other game becomes a
    // target directly. With no target, nothing is shown.
    val target = remember(game) {
        if (game.library == "added") game.gameFiles?.let { AddedGames.single(context, it.path) }?.let(ArtTarget::of)
        else ArtTarget.of(game)
    } ?: return
    // Closing clears both flags, so the logo dialog cannot outlive the art dialog.
    val close = { artOpen = null; logoOpen = false }
    // The logo dialog replaces the art dialog while it is open. onBack returns to the art dialog,
    // and onCloseAll closes both.
    if (logoOpen) {
        LogoPositionDialog(
            target, game.hero, game.logo, remember { target.position(context) },
            onBack = { logoOpen = false }, onCloseAll = close, onChanged = {},
        )
    } else {
        ArtDialog(target, onClose = close, onLogo = { logoOpen = true })
    }
}

/**
 * The art of a game ([target]) by slot: each slot's chosen image and its source, to change for one of Steam's or
 * SteamGridDB's or to reset to the default; and the logo's position ([onLogo]).
 */
@Composable
private fun ArtDialog(target: ArtTarget, onClose: () -> Unit, onLogo: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Closing goes through shown.targetState = false rather than calling onClose directly; shown
    // is built with onClose.
    val shown = rememberShown(onClose)
    var slot by remember { mutableStateOf<AddedGameArt.Slot?>(null) }
    // Bumping revision re-reads every slot's chosen reference, since those reads are remembered
    // under revision.
    var revision by remember { mutableStateOf(0) }
    // The change runs on IO. Only a true result bumps the local and the library revisions, and
    // false leaves everything as it was.
    val apply: (suspend () -> Boolean) -> Unit = { change ->
        scope.launch {
            if (withContext(Dispatchers.IO) { change() }) {
                revision++
                libraryRevision++
            }
        }
    }
    AppDialog(shown, { shown.targetState = false }, "game-art-dialog", maxWidth = 520.dp) {
        DialogTitleRow(target.name, { shown.targetState = false })
        val picking = slot
        // Without a slot being picked, the dialog lists the slots. With one, it shows that slot's
        // choices.
        if (picking == null) {
            AddedGameArt.Slot.entries.forEach { s ->
                val chosen = remember(revision) { target.chosenRef(context, s)?.takeIf { it.isNotEmpty() } }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(slotLabel(s), color = LocalPalette.current.onSurface, fontSize = 14.sp)
                        Text(
                            chosen ?: stringResource(R.string.logo_pos_default), color = LocalPalette.current.onSurfaceVariant,
                            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (chosen != null) {
                        // Reset appears only for a slot that has a choice. It always reports true,
                        // so the list refreshes.
                        SecondaryButton(stringResource(R.string.logo_pos_reset), compact = true) {
                            apply { target.reset(context, s); true }
                        }
                    }
                    SecondaryButton(stringResource(R.string.art_change), compact = true, modifier = Modifier.testTag("art-change-${s.key}")) { slot = s }
                }
            }
            SecondaryButton(stringResource(R.string.art_adjust_logo), modifier = Modifier.testTag("art-logo"), onClick = onLogo)
        } else {
            // The value stays null while the choices load on IO, and the load reruns when another
            // slot is picked.
            val choices by produceState<AddedGameArt.Choices?>(null, picking) {
                value = withContext(Dispatchers.IO) { target.choices(context, picking) }
            }
            BackLink(slotLabel(picking), compact = true) { slot = null }
            when (val c = choices) {
                null -> Note(stringResource(R.string.common_checking))
                else -> {
                    // With no options the note shows above an empty grid.
                    if (c.options.isEmpty()) Note(stringResource(R.string.art_none))
                    LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.heightIn(max = 360.dp)) {
                        items(c.options, key = { it.full }) { option ->
                            AsyncImage(
                                option.thumb, option.group,
                                Modifier.padding(4.dp).aspectRatio(if (picking == AddedGameArt.Slot.COVER) 2f / 3f else 16f / 9f)
                                    .focusGlide(shape12).clickable(role = Role.Button) {
                                        // The list comes back at once, and it refreshes only when
                                        // set reports true.
                                        slot = null
                                        apply { target.set(context, picking, option) }
                                    }.testTag("art-option-${option.group}"),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}
