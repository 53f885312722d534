/*
 * Composes the launcher home page and its pieces: a grid that shows full-width placed widgets
 * first, then one sorted list mixing folders, loose apps and pinned shortcuts. Two shared states,
 * openFolder and renameOnOpen, hold folder ids; the page, folder tiles and the new-folder action
 * set them, and FolderDialog reads them to show the open folder and its rename field. Every tile
 * is built on Tile, which gives tap, controller confirm and long-press menu handling. Icons and
 * app shortcuts load on the IO dispatcher and show a placeholder until they arrive. Widgets can be
 * moved, resized by dragging, reconfigured and removed.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeFolders
import com.taldevik.launcher.HomeHidden
import com.taldevik.launcher.HomePins
import com.taldevik.launcher.HomeWidgets
import com.taldevik.launcher.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The launcher's home page: the home widgets on top, then the Android apps, the folders made of them and the
 * shortcuts pinned to the launcher, in the filter and order of [AppsView].
 */
@Composable
fun AndroidAppsPage(activity: FrontEndActivity) {
    val context = LocalContext.current
    // Keyed on Unit, so the stored view settings, folders, hidden set and pins load once when the
    // page first composes.
    LaunchedEffect(Unit) {
        AppsView.load(context)
        HomeFolders.load(context)
        HomeHidden.load(context)
        HomePins.refresh(context)
    }
    // Starts as an empty list and reloads on IO each time activity.appsChanged changes.
    val apps by produceState(emptyList<HomeApp.LaunchableApp>(), activity.appsChanged) {
        value = withContext(Dispatchers.IO) { HomeApp.apps(context) }
    }
    val openFolder = remember { mutableStateOf<String?>(null) }
    val renameOnOpen = remember { mutableStateOf<String?>(null) }
    var picker by remember { mutableStateOf(false) }
    // byKey turns folder member keys into apps, and inFolders keeps an app that sits in any folder
    // from also showing on its own.
    val byKey = apps.associateBy { it.key }
    val inFolders = HomeFolders.folders.flatMap { it.apps }.toSet()
    val entries: List<AppEntry> = buildList<AppEntry> {
        HomeFolders.folders.forEach { f ->
            val members = f.apps.mapNotNull(byKey::get).filter(AppsView::keeps)
            if (members.isNotEmpty()) add(AppEntry.Folder(f, members))
        }
        apps.filter { it.key !in inFolders && AppsView.keeps(it) }.forEach { add(AppEntry.App(it)) }
        // Pinned shortcuts appear only under the ALL filter; every other filter shows apps and
        // folders alone.
        if (AppsView.filter == AppsView.ALL) HomePins.pinned.forEach { add(AppEntry.Shortcut(it)) }
    }.sortedWith(AppsView.comparator())
    // The new folder starts with the tapped app and the default name, and it opens with its rename
    // field up.
    val newFolder: (AppEntry.App) -> Unit = { e ->
        val folder = HomeFolders.create(context, context.getString(R.string.apps_folder_name), e.app.key)
        renameOnOpen.value = folder.id
        openFolder.value = folder.id
    }
    val launch: (HomeApp.LaunchableApp) -> Unit = { HomeApp.launch(context, it) }
    val content = AppGridItemContent(entries, entries, launch, newFolder, renameOnOpen, openFolder)

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip(AppsView.filter, AppsView.FILTERS, { AppsFilterButtonLabel.invoke(it) }) { AppsView.setFilter(context, it) }
            ChoiceChip(AppsView.sort, AppsView.SORTS, { AppsSortButtonLabel.invoke(it) }) { AppsView.setSort(context, it) }
            ValueChip(stringResource(R.string.apps_add_widget), picker) { picker = true }
        }
        val widgets = HomeWidgets.widgets
        LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize().testTag("apps-grid")) {
            // Each widget spans a full grid line and is keyed by its widget id, so moving one
            // keeps its composed state.
            items(widgets.size, key = { "widget:${widgets[it].id}" }, span = { GridItemSpan(maxLineSpan) }) { i ->
                HomeWidget(activity, widgets[i], canMoveUp = i > 0, canMoveDown = i < widgets.lastIndex)
            }
            // The empty note covers only the filtered entries; widgets still show above it.
            if (entries.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { AndroidAppsPageEmptyNoteItem("", AppsView.filter) }
            }
            items(entries.size, key = { entries[it].key }) { content(this, it) }
        }
    }
    // The open folder is looked up by id on every composition, so if it is deleted while open its
    // dialog goes away.
    val folder = HomeFolders.folders.firstOrNull { it.id == openFolder.value }
    if (folder != null) {
        FolderDialog(folder, folder.apps.mapNotNull(byKey::get), renameOnOpen, launch) { openFolder.value = null }
    }
    // WidgetPicker clears picker through onClose when it closes.
    if (picker) WidgetPicker(activity) { picker = false }
}

/**
 * A placed widget at its saved size; one whose provider is gone shows nothing. A long press opens its menu: move,
 * resize (a handle on its corner, dragged no smaller than [HomeWidgets.minSize]), reconfigure and remove.
 */
@Composable
private fun HomeWidget(activity: FrontEndActivity, placed: HomeWidgets.Placed, canMoveUp: Boolean, canMoveDown: Boolean) {
    val context = LocalContext.current
    // The view is made once per widget id; when none can be made, the widget draws nothing.
    val view = remember(placed.id) { HomeWidgets.createView(context, placed.id) } ?: return
    var open by remember { mutableStateOf(false) }
    var resizing by remember { mutableStateOf(false) }
    // Width and height are keyed on placed, so a new Placed, as after a saved resize, resets the
    // drag state to its saved dp.
    var width by remember(placed) { mutableFloatStateOf(placed.widthDp.toFloat()) }
    var height by remember(placed) { mutableFloatStateOf(placed.heightDp.toFloat()) }
    val density = LocalDensity.current.density
    Box(Modifier.padding(4.dp).testTag("widget:${placed.id}")) {
        // Reapplies the saved size to the host view whenever placed changes.
        LaunchedEffect(placed) { HomeWidgets.applySize(view, placed.widthDp, placed.heightDp) }
        // The long-press hook is set on the Android view itself, and the view is drawn at the live
        // drag size, so it follows the handle during a resize.
        AndroidView({ view.apply { onLongPress = { open = true } } }, Modifier.size(width.dp, height.dp))
        if (resizing) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(28.dp).clip(CircleShape).background(LocalPalette.current.signal)
                    .testTag("widget-resize")
                    .pointerInput(placed) {
                        // The minimum size is read once each time the pointer handler starts for
                        // this placed widget.
                        val (minWidth, minHeight) = HomeWidgets.minSize(context, placed.id)
                        // Only the end of a drag saves; the size is rounded to whole dp, so 203.6
                        // is saved as 204.
                        detectDragGestures(onDragEnd = {
                            resizing = false
                            HomeWidgets.resize(context, placed.id, width.roundToInt(), height.roundToInt())
                        }) { change, drag ->
                            change.consume()
                            // The drag arrives in pixels and is divided by density: 60 px at
                            // density 3 adds 20 dp, and the result never goes below the minimum.
                            width = (width + drag.x / density).coerceAtLeast(minWidth.toFloat())
                            height = (height + drag.y / density).coerceAtLeast(minHeight.toFloat())
                        }
                    },
            )
        }
        AnchoredMenu(open, { open = false }) {
            // Moving up is offered only past the first widget and moving down only before the
            // last; the step is -1 or +1 in the widget order.
            if (canMoveUp) MenuItem(stringResource(R.string.apps_widget_move_up)) {
                open = false
                HomeWidgets.move(context, placed.id, -1)
            }
            if (canMoveDown) MenuItem(stringResource(R.string.apps_widget_move_down)) {
                open = false
                HomeWidgets.move(context, placed.id, 1)
            }
            MenuItem(stringResource(R.string.apps_widget_resize)) {
                open = false
                resizing = true
            }
            // Reconfigure is listed only when HomeWidgets.canReconfigure allows it for this
            // widget.
            if (HomeWidgets.canReconfigure(context, placed.id)) MenuItem(stringResource(R.string.apps_widget_reconfigure)) {
                open = false
                HomeWidgets.reconfigure(activity, placed.id)
            }
            MenuItem(stringResource(R.string.apps_widget_remove)) {
                open = false
                HomeWidgets.remove(context, placed.id)
            }
        }
    }
}

/** The installed widgets, loaded when the picker opens; a tap places one through [HomeWidgets.add]. */
@Composable
private fun WidgetPicker(activity: FrontEndActivity, onClose: () -> Unit) {
    val shown = rememberShown(onClose)
    // Providers load when the dialog first composes; until then providers is null and a loading
    // note shows, and an empty list shows the no-widgets note.
    LaunchedEffect(Unit) { HomeWidgets.loadProviders(activity) }
    AppDialog(shown, { shown.targetState = false }, "widget-picker") {
        DialogTitleRow(stringResource(R.string.apps_add_widget), { shown.targetState = false })
        val providers = HomeWidgets.providers
        when {
            providers == null -> Note(stringResource(R.string.apps_widgets_loading))
            providers.isEmpty() -> Note(stringResource(R.string.apps_widgets_none))
            else -> LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(providers.size) { i ->
                    val provider = providers[i]
                    // The dialog starts closing before HomeWidgets.add runs.
                    ListRow(onClick = {
                        shown.targetState = false
                        HomeWidgets.add(activity, provider)
                    }) {
                        BitmapIcon(provider.preview)
                        Column(Modifier.weight(1f)) {
                            val palette = LocalPalette.current
                            Text(provider.label, color = palette.onSurface, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(provider.appLabel, color = palette.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** A chip showing the current of [keys], with a menu to pick another. */
@Composable
private fun ChoiceChip(current: String, keys: List<String>, label: @Composable (String) -> String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        ValueChip(label(current), open) { open = true }
        // The menu's focus requester goes only to the first choice, and the current key is marked
        // as selected.
        AnchoredMenu(open, { open = false }) { first ->
            keys.forEachIndexed { i, key ->
                MenuItem(label(key), selected = key == current, focusRequester = first.takeIf { i == 0 }) {
                    open = false
                    onPick(key)
                }
            }
        }
    }
}

/** The caption of an apps filter. */
@Composable
fun appsFilterLabel(key: String): String = stringResource(
    when (key) {
        // Any other key, ALL included, gets the caption for all apps.
        AppsView.GAMES -> R.string.apps_filter_games
        AppsView.DOWNLOADED -> R.string.apps_filter_downloaded
        AppsView.SYSTEM -> R.string.apps_filter_system
        AppsView.HIDDEN -> R.string.apps_filter_hidden
        else -> R.string.apps_filter_all
    },
)

/** The caption of an apps order. */
@Composable
fun appsSortLabel(key: String): String = stringResource(
    when (key) {
        // Any other key gets the caption for name ascending.
        AppsView.NAME_DESC -> R.string.apps_sort_name_desc
        AppsView.INSTALLED -> R.string.apps_sort_installed
        AppsView.UPDATED -> R.string.apps_sort_updated
        else -> R.string.apps_sort_name_asc
    },
)

/** Opens the folder of [e]; the rename field comes up at once. */
class FolderRenameAction(
    private val e: AppEntry.Folder,
    private val renameOnOpen: MutableState<String?>,
    private val openFolder: MutableState<String?>,
) : () -> Unit {
    // Setting renameOnOpen to the same id as openFolder makes FolderDialog show its rename field.
    override fun invoke() {
        renameOnOpen.value = e.folder.id
        openFolder.value = e.folder.id
    }
}

/** Opens the folder of [e]. */
class FolderOpenAction(
    private val e: AppEntry.Folder,
    private val renameOnOpen: MutableState<String?>,
    private val openFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing renameOnOpen first keeps a rename left from an earlier open from coming back.
        renameOnOpen.value = null
        openFolder.value = e.folder.id
    }
}

/** A grid tile: [icon] over its [label]; a tap runs [onClick], a long press opens [menu]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Tile(
    label: String,
    tag: String,
    pinAsFocusable: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    menu: @Composable (close: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val focus = LocalFrontFocus.current
    val shape = RoundedCornerShape(14.dp)
    Box {
        // Modifier order counts: the 4 dp padding sits outside the clipped, clickable area, and
        // the 8 dp padding is inside it, so focus and press effects follow the rounded shape.
        Column(
            Modifier
                .padding(4.dp)
                .then(if (pinAsFocusable && focus != null) Modifier.focusRequester(focus.primary) else Modifier)
                .clip(shape)
                .focusGlide(shape)
                .combinedClickable(onLongClick = { open = true }, onClick = onClick)
                .controllerConfirm(onClick = onClick)
                .testTag(tag)
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) { icon() }
            Text(
                label, color = LocalPalette.current.onBackground, fontSize = 12.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            )
        }
        // The menu gets a close callback, so each item can shut the menu before running its
        // action.
        AnchoredMenu(open, { open = false }, ariaLabel = label) { menu { open = false } }
    }
}

/**
 * Draws the bitmap at size dp, or a rounded placeholder of the same size while it is null, so
 * tiles keep their layout as icons load.
 */
@Composable
private fun BitmapIcon(bitmap: Bitmap?, size: Int = 56) {
    if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.size(size.dp))
    else Box(Modifier.size(size.dp).clip(RoundedCornerShape(12.dp)).background(LocalPalette.current.surfaceVariant))
}

/**
 * Loads the app's activity icon on IO as a 96-pixel square, keyed by app key; it stays null until
 * loaded or if loading throws.
 */
@Composable
private fun rememberAppIcon(app: HomeApp.LaunchableApp): Bitmap? {
    val context = LocalContext.current
    val icon by produceState<Bitmap?>(null, app.key) {
        value = withContext(Dispatchers.IO) {
            runCatching { context.packageManager.getActivityIcon(app.component).toBitmap(96) }.getOrNull()
        }
    }
    return icon
}

/**
 * Draws the drawable into a new square ARGB bitmap of size pixels; the bounds are set to the whole
 * square, so a drawable that is not square is stretched to fit.
 */
private fun android.graphics.drawable.Drawable.toBitmap(size: Int): Bitmap =
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
        setBounds(0, 0, size, size)
        draw(Canvas(it))
    }

/** An app shortcut's icon in the app's menu. */
@Composable
fun MenuIcon(bitmap: Bitmap) {
    Image(bitmap.asImageBitmap(), null, Modifier.size(24.dp))
}

/**
 * An app: a tap launches it; its menu lists the app's own shortcuts, then makes a folder of it or adds it to one,
 * hides or shows it, and, in [inFolder], takes it out of that folder.
 */
@Composable
fun AppTile(
    app: HomeApp.LaunchableApp,
    inFolder: HomeFolders.Folder?,
    pinAsFocusable: Boolean,
    onLaunch: (HomeApp.LaunchableApp) -> Unit,
    newFolder: (AppEntry.App) -> Unit,
) {
    val context = LocalContext.current
    val icon = rememberAppIcon(app)
    Tile(app.label, "app:${app.key}", pinAsFocusable, { onLaunch(app) }, { BitmapIcon(icon) }) { close ->
        val shortcuts by produceState(emptyList<Pair<android.content.pm.ShortcutInfo, Bitmap>>(), app.key) {
            // Any failure while loading shortcuts yields an empty list, so the menu still shows
            // its folder and hide items.
            value = withContext(Dispatchers.IO) { runCatching { loadShortcutsWithIcons(context, app) }.getOrDefault(emptyList()) }
        }
        shortcuts.forEach { (info, bitmap) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppMenuIconContent(bitmap)()
                // A shortcut with no short label is listed with an empty label.
                MenuItem(info.shortLabel?.toString().orEmpty()) {
                    close()
                    startShortcut(context, info)
                }
            }
        }
        // Outside a folder, the menu offers a new folder and one add item for each folder; inside
        // a folder, it offers only removal.
        if (inFolder == null) {
            MenuItem(stringResource(R.string.apps_new_folder)) {
                close()
                newFolder(AppEntry.App(app))
            }
            HomeFolders.folders.forEach { f ->
                MenuItem(stringResource(R.string.apps_add_to_folder, f.name)) {
                    close()
                    HomeFolders.add(context, f.id, app.key)
                }
            }
        } else MenuItem(stringResource(R.string.apps_remove_from_folder)) {
            close()
            HomeFolders.remove(context, app.key)
        }
        // hidden is read as the menu composes, and the item sets the opposite state.
        val hidden = app.key in HomeHidden.keys
        MenuItem(stringResource(if (hidden) R.string.apps_unhide else R.string.apps_hide)) {
            close()
            HomeHidden.set(context, app.key, !hidden)
        }
    }
}

private fun startShortcut(context: Context, info: android.content.pm.ShortcutInfo) {
    // Any exception from starting the shortcut is dropped, so the tap just does nothing.
    runCatching {
        context.getSystemService(LauncherApps::class.java).startShortcut(info.`package`, info.id, null, null, info.userHandle)
    }
}

/** A shortcut pinned to the launcher: a tap opens it, its menu unpins it. */
@Composable
fun PinnedTile(shortcut: HomePins.Pinned, pinAsFocusable: Boolean) {
    val context = LocalContext.current
    Tile(shortcut.label, shortcut.key, pinAsFocusable, { startShortcut(context, shortcut.info) }, { BitmapIcon(shortcut.icon) }) { close ->
        MenuItem(stringResource(R.string.apps_unpin)) {
            close()
            HomePins.unpin(context, shortcut)
        }
    }
}

/** A folder: the icons of its first apps; a tap opens it, its menu renames or deletes it. */
@Composable
fun FolderTile(folder: AppEntry.Folder, pinAsFocusable: Boolean, onRenameAction: () -> Unit, onOpenAction: () -> Unit) {
    val context = LocalContext.current
    Tile(folder.label, folder.key, pinAsFocusable, onOpenAction, {
        Column(
            Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(LocalPalette.current.surfaceVariant).padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Up to four member icons are laid out two per row at 22 dp: three apps give rows [a,
            // b] and [c].
            folder.apps.take(4).chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) { row.forEach { BitmapIcon(rememberAppIcon(it), 22) } }
            }
        }
    }) { close ->
        MenuItem(stringResource(R.string.apps_rename_folder)) {
            close()
            onRenameAction()
        }
        MenuItem(stringResource(R.string.common_delete)) {
            close()
            HomeFolders.delete(context, folder.folder.id)
        }
    }
}

/** An open folder: its apps; the rename field first when [renameOnOpen] names it. */
@Composable
private fun FolderDialog(
    folder: HomeFolders.Folder,
    apps: List<HomeApp.LaunchableApp>,
    renameOnOpen: MutableState<String?>,
    onLaunch: (HomeApp.LaunchableApp) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val shown = rememberShown(onClose)
    // Closing sets shown.targetState to false instead of calling onClose directly; rememberShown
    // was given onClose.
    AppDialog(shown, { shown.targetState = false }, "folder", maxWidth = 520.dp) {
        DialogTitleRow(folder.name, { shown.targetState = false })
        LazyVerticalGrid(GridCells.Adaptive(104.dp)) {
            items(apps.size, key = { apps[it].key }) { i ->
                AppTile(apps[i], folder, false, { shown.targetState = false; onLaunch(it) }, {})
            }
        }
    }
    // The rename dialog draws over the folder while renameOnOpen names this folder; dismissing it
    // clears renameOnOpen, and an empty name is ignored, so the old name stays.
    if (renameOnOpen.value == folder.id) {
        TextEntryDialog(
            stringResource(R.string.apps_rename_folder), folder.name, number = false, confirm = stringResource(R.string.common_ok),
            onSubmit = { if (it.isNotEmpty()) HomeFolders.rename(context, folder.id, it) },
            onDismiss = { renameOnOpen.value = null }, tag = "folder-name",
        )
    }
}
