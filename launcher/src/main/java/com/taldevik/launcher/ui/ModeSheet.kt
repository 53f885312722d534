/*
 * Builds the settings sheet of a launch mode and the front end's Setup section, and does the boot
 * movie import work behind them. The sheet host reads the integration state again on every
 * composition, shows the integration group and, for the "steam" mode only, the boot movie group.
 * SteamBootMovie keeps revision, importing and progress state; every action bumps revision, which
 * rebuilds the settings it passes to BootMovieGroup. Picked videos are copied to the cache and
 * imported on the IO dispatcher, and library movies may be cut by the transcoder first; each
 * outcome is reported by a toast. SetupSection picks its opening tab once from the SetupTabs flags
 * and clears them.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.ModeSheetConfigureFeature
import com.taldevik.launcher.ModeSheetOpenAppInfo
import com.taldevik.launcher.ModeSheetOpenWifi
import com.taldevik.launcher.OnCreateOpenAppInfo
import com.taldevik.launcher.OnCreateOpenIntegration
import com.taldevik.launcher.OnCreateOpenWifi
import com.taldevik.launcher.R
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.BootMovieTranscoder
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a mode sheet opens with beyond its mode and tab: the integration row to bring forward. */
class SheetExtras(val focus: SteamIntegration.Feature? = null)

/** An open mode sheet: the settings of launch [mode], on [tab]. */
class ModeSheet(val mode: String, val tab: String, val extras: SheetExtras)

/** The settings sheet of a launch mode; its integration tab sets up what Steam can use of the device. */
@Composable
fun ModeSheetHost(activity: FrontEndActivity, mode: String, tab: String, extras: SheetExtras, onClose: () -> Unit) {
    val context = LocalContext.current
    val host = rememberMenuHost()
    // Read on every composition: the system settings it reflects change while the user is away in them.
    activity.integrationChanged
    val state = SteamIntegration.read(context)
    SettingsPage(host, stringResource(R.string.integration_title), onBack = onClose, eyebrow = mode) {
        // The requested row is brought forward only when the sheet opened on the integration tab;
        // on any other tab the focus is null.
        SteamIntegrationGroup(
            state,
            focus = extras.focus.takeIf { tab == "integration" },
            onFeature = remember(activity) { ModeSheetConfigureFeature(activity) },
            onAppInfo = remember(activity) { ModeSheetOpenAppInfo(activity) },
            onLocation = remember(activity) { ModeSheetOpenWifi(activity) },
        )
        if (mode == "steam") SteamBootMovie(host)
    }
}

/** Steam's boot movie group, with its settings read from the session prefs and its actions doing the work. */
@Composable
private fun SteamBootMovie(host: MenuHost) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Bumped by every action, so the settings are read again.
    var revision by remember { mutableIntStateOf(0) }
    var importing by remember { mutableStateOf(false) }
    // -1 means no conversion is running; the import's onStart sets it to 0, and onProgress then
    // moves it.
    var progress by remember { mutableIntStateOf(-1) }
    // Keyed on all three values, so a bumped revision or any import change builds new settings
    // from BootMovie.choice and the sound preference.
    val settings = remember(revision, importing, progress) {
        ModeSettings(BootMovie.choice(context), SessionPrefs.bootMovieSound(context), importing, progress)
    }
    // A null uri means the picker was dismissed, and then no state changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the group shows the import at once, before any
        // copying begins.
        importing = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The start and progress callbacks write Compose state from the IO thread as the
                // import reports them.
                importPicked(context, uri, onStart = { progress = 0 }, onProgress = { progress = it })
            }
            // This runs after withContext returns, back on the scope's dispatcher, so the reset
            // state and the toast follow the finished import.
            importing = false
            progress = -1
            // The import may have changed the chosen movie, so the settings are read again.
            revision++
            tell(context, result)
        }
    }
    // Remembered with no keys, so the actions are built once; all but onInstallBootMovie bump
    // revision so the settings are read again.
    val actions = remember {
        ModeSettingsActions(
            onBootMovie = { id -> BootMovie.select(context, id); revision++ },
            onBootMovieChanged = { revision++ },
            onRefreshBootMovies = { revision++ },
            onImportBootMovie = { pick.launch("video/*") },
            onBootMovieSound = { on -> SessionPrefs.setBootMovieSound(context, on); revision++ },
            onInstallBootMovie = { ctx, entry, maxSeconds ->
                tell(ctx, withContext(Dispatchers.IO) { installLibraryMovie(ctx, entry, maxSeconds) })
            },
        )
    }
    BootMovieGroup(settings, actions, host)
}

/** Tells what went wrong with an import; a done one needs no word. */
private fun tell(context: Context, result: BootMovie.Import) {
    // The when yields a message or null, and only a message is shown; Done gives null, so a
    // successful import shows no toast.
    when (result) {
        is BootMovie.Import.Done -> null
        is BootMovie.Import.TooLong -> context.getString(R.string.boot_movie_too_long, BootMovie.MAX_CONVERT_SECONDS)
        is BootMovie.Import.Unsupported -> context.getString(R.string.boot_movie_unsupported)
        is BootMovie.Import.Failed -> context.getString(R.string.boot_movie_import_failed)
    }?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
}

/**
 * Installs library movie [entry] as an import: all of it with [maxSeconds] 0, else its first [maxSeconds] seconds,
 * cut by the transcoder first.
 */
private fun installLibraryMovie(context: Context, entry: BootMovieLibrary.Entry, maxSeconds: Int): BootMovie.Import {
    // An entry with no file fails straight away.
    val source = entry.file ?: return BootMovie.Import.Failed
    // A maxSeconds of 0 or less imports the whole file without cutting it.
    if (maxSeconds <= 0) return BootMovie.import(context, source, title = entry.title, use = false)
    // The cut goes into the same cache directory as picked imports, which is created first if it
    // is missing.
    val cut = File.createTempFile("movie-", ".webm", File(context.cacheDir, "boot-movie-import").apply { mkdirs() })
    return try {
        // The limit is in microseconds, computed as a Long: 30 seconds gives 30_000_000. A null
        // from the transcoder counts as a failure.
        if (BootMovieTranscoder.transcode(source, cut, limitUs = maxSeconds * 1_000_000L, onProgress = {}) == null) {
            BootMovie.Import.Failed
        } else BootMovie.import(context, cut, title = entry.title, use = false)
    } finally {
        // The cut is deleted on every path. With no catch here, an exception from the transcoder
        // or the import still reaches the caller after the delete.
        cut.delete()
    }
}

/** Copies the picked video into the cache under its own extension and imports it; the copy goes afterwards. */
private fun importPicked(context: Context, uri: Uri, onStart: () -> Unit, onProgress: (Int) -> Unit): BootMovie.Import {
    // The provider's display name is preferred. A failed query or an empty cursor falls back to
    // the uri's last path segment, or to an empty name.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    val dir = File(context.cacheDir, "boot-movie-import").apply { mkdirs() }
    // The extension comes from the name: "clip.mp4" gives ".mp4", and a name with no dot gives
    // ".webm".
    val copy = File.createTempFile("movie-", "." + name.substringAfterLast('.', "webm"), dir)
    return try {
        // A null input stream leaves copied null, which is reported as a failure.
        val copied = context.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        }
        if (copied == null) BootMovie.Import.Failed
        else BootMovie.import(context, copy, onStart, onProgress, title = name.substringBeforeLast('.'))
    } catch (e: Exception) {
        // Any exception from the query, the copy or the import is turned into Failed.
        BootMovie.Import.Failed
    } finally {
        copy.delete()
    }
}

/**
 * The front end's Setup section, in tabs: the overview (the integration suggestion while it is due, the
 * integration group and the row that opens the sheet with Steam's boot movie), the launcher's own settings and
 * the glasses. A tab asked for through [SetupTabs] opens once; otherwise Setup opens on the overview.
 */
@Composable
fun SetupSection(activity: FrontEndActivity, actions: FrontEndActions) {
    val context = LocalContext.current
    // Read again when the activity resumes: the system settings it reflects change while the user is away in them.
    activity.integrationChanged
    val state = SteamIntegration.read(context)
    val open = remember(activity) { OnCreateOpenIntegration(activity) }
    // Seeded from the state only once. Dismissing the suggestion sets it false here, so it hides
    // at once without waiting for the state to be read again.
    var suggested by remember { mutableStateOf(state.suggested) }
    // The initializer runs only on first composition; a restored tab skips it, so the flags are
    // read and cleared only once.
    var tab by rememberSaveable {
        // The launcher tab opens only when openLauncher is set and openOverview is not; every
        // other case opens the overview.
        val asked = if (SetupTabs.openLauncher && !SetupTabs.openOverview) SETUP_LAUNCHER else SETUP_OVERVIEW
        // Both flags are cleared, so a later visit to Setup opens on the overview unless a tab is
        // asked for again.
        SetupTabs.openLauncher = false
        SetupTabs.openOverview = false
        mutableStateOf(asked)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SegmentedTabs(
            listOf(
                SETUP_OVERVIEW to stringResource(R.string.setup_tab_overview),
                SETUP_LAUNCHER to stringResource(R.string.setup_tab_launcher),
                SETUP_GLASSES to stringResource(R.string.setup_tab_glasses),
            ),
            tab,
            tags = { Modifier.testTag("setup-tab-$it") },
        ) { tab = it }
        when (tab) {
            SETUP_LAUNCHER -> SetupLauncher(activity, actions)
            SETUP_GLASSES -> GlassesSetupPanel()
            else -> {
                // The suggestion shows only while it is still due and at least one feature is not
                // yet enabled.
                if (suggested && state.enabledCount() < SteamIntegration.Feature.entries.size) {
                    IntegrationSuggestion(
                        state,
                        onOpen = { open(null) },
                        onLater = {
                            SteamIntegration.dismissSuggestion(context)
                            suggested = false
                        },
                    )
                }
                SteamIntegrationGroup(
                    state,
                    onFeature = remember(activity) { { f: SteamIntegration.Feature -> activity.configureIntegration(f) } },
                    onAppInfo = remember(activity) { OnCreateOpenAppInfo(activity) },
                    onLocation = remember(activity) { OnCreateOpenWifi(activity) },
                )
                // Steam's boot movie is in the integration sheet: this row opens it, suggestion or not.
                SettingsGroup(stringResource(R.string.boot_movie)) {
                    SettingsRow(
                        stringResource(R.string.boot_movie_source_steam), stringResource(R.string.boot_movie_note),
                        onClick = { open(null) }, last = true,
                    )
                }
            }
        }
    }
}

/**
 * Tab keys, saved by rememberSaveable and used in the tabs' test tags.
 */
private const val SETUP_OVERVIEW = "overview"
private const val SETUP_LAUNCHER = "launcher"
private const val SETUP_GLASSES = "glasses"
