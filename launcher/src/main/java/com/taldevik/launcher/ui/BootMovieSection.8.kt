package com.taldevik.launcher.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Installs outlive the composable that started them; progress is keyed by post id.
private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
/**
 * A state map, so every card and the preview recompose when progress for any post changes.
 */
private val installProgress = mutableStateMapOf<String, Int>()

@Composable
internal fun RepoTab(actions: ModeSettingsActions) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Filters and page survive configuration changes; the dialogs and preview below reset instead.
    var repoSort by rememberSaveable { mutableStateOf(SteamDeckRepo.Sort.TRENDING) }
    var repoSource by rememberSaveable { mutableStateOf<String?>(null) }
    var repoQuery by rememberSaveable { mutableStateOf("") }
    var repoPage by rememberSaveable { mutableIntStateOf(1) }
    // Bumped by retry to restart both loaders with unchanged filters.
    var retryNonce by remember { mutableIntStateOf(0) }
    var searchOpen by remember { mutableStateOf(false) }
    var goToOpen by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SteamDeckRepo.Post?>(null) }
    var installed by remember { mutableStateOf(setOf<String>()) }
    val movies = rememberMovies(0, actions.onBootMovieChanged)
    val selected = movies?.selected

    // Id of the repo post behind the currently selected boot movie, if any.
    val inUse by produceState<String?>(null, selected) {
        value = withContext(Dispatchers.IO) {
            selected?.let { repoIdInUse(it, context) }
        }
    }
    // Keyed on the map size, so the installed set is re-read each time an install starts or
    // finishes and its entry is added or removed.
    LaunchedEffect(installProgress.size) {
        val ids = withContext(Dispatchers.IO) { loadInstalledRepoIds(context) }
        installed = ids
    }
    val pageResult by produceState<SteamDeckRepo.Page?>(
        null,
        repoSort, repoSource, repoQuery, repoPage, retryNonce,
    ) {
        // Clearing first makes the list show the working text instead of the previous filters'
        // posts while the new page loads.
        value = null
        value = withContext(Dispatchers.IO) { fetchPage(repoSort, repoSource, repoQuery, repoPage) }
    }
    // Last page for the current filters; null while it is being counted.
    val lastPage by produceState<Int?>(
        null,
        repoSort, repoSource, repoQuery, retryNonce,
    ) {
        // Reset to null so the pager and the go-to clamp never act on a count from the previous
        // filters.
        value = null
        value = withContext(Dispatchers.IO) { lastPageNumber(repoSort, repoSource, repoQuery) }
    }
    // Narrowing can pull the count under the current page — clamp to the last one.
    LaunchedEffect(lastPage) {
        // Only lowers the page, never raises it; a null count (still loading) leaves the page
        // alone.
        lastPage?.let { cap -> if (repoPage > cap) repoPage = cap }
    }

    // Only one install runs at a time.
    val onInstall = remember(context, actions) {
        { post: SteamDeckRepo.Post ->
            if (installProgress.isEmpty()) {
                // The entry is added before the coroutine starts, so a second tap in the same
                // frame already sees a busy map and is ignored.
                installProgress[post.id] = 0
                // Runs in the file-level scope rather than the composition scope, so leaving this
                // tab does not cancel the download.
                installScope.launch { installPostAndNotify(context, installProgress, post, actions) }
            }
        }
    }
    val onPostAction = remember(scope, context, actions) {
        { post: SteamDeckRepo.Post ->
            scope.launch {
                // The file selection is written off the main thread, and the change callback only
                // fires after it has finished.
                withContext(Dispatchers.IO) { usePost(actions, context, post) }
                actions.onBootMovieChanged()
            }
            // Explicit Unit so the lambda returns Unit rather than the launched Job.
            Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ListRow(
                    enabled = true,
                    onClick = remember { { searchOpen = true } },
                ) { _ ->
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        repoQuery.ifEmpty { stringResource(R.string.boot_movie_repo_search) },
                        modifier = Modifier.weight(1f),
                        color = if (repoQuery.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (repoQuery.isNotEmpty()) {
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_clear),
                    enabled = true,
                    onClick = remember { { repoQuery = ""; repoPage = 1 } },
                )
            }
        }
        // Device filter and sort order each get their own scrolling row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TabChip(stringResource(R.string.boot_movie_repo_all), repoSource == null) {
                // Every filter change returns to page 1 so the new results start from their first
                // page.
                repoSource = null; repoPage = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_deck), repoSource == "steam_deck") {
                repoSource = "steam_deck"; repoPage = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_machine), repoSource == "steam_machine") {
                repoSource = "steam_machine"; repoPage = 1
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SteamDeckRepo.Sort.values().forEach { s ->
                TabChip(
                    stringResource(
                        when (s) {
                            SteamDeckRepo.Sort.TRENDING -> R.string.boot_movie_repo_trending
                            SteamDeckRepo.Sort.DOWNLOADS -> R.string.boot_movie_repo_downloads
                            SteamDeckRepo.Sort.LIKES -> R.string.boot_movie_repo_likes
                            SteamDeckRepo.Sort.NEWEST -> R.string.boot_movie_repo_newest
                        }
                    ),
                    repoSort == s,
                ) {
                    repoSort = s
                    repoPage = 1
                }
            }
        }
        when (val result = pageResult) {
            null -> Text(
                stringResource(R.string.common_working),
                modifier = Modifier.padding(vertical = 12.dp),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is SteamDeckRepo.Page.Failed -> Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.boot_movie_repo_failed), modifier = Modifier.weight(1f),
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                SecondaryButton(stringResource(R.string.boot_movie_repo_retry), enabled = true,
                    onClick = remember { { retryNonce++ } })
            }
            is SteamDeckRepo.Page.Ok -> {
                if (result.posts.isEmpty()) {
                    Text(
                        stringResource(R.string.boot_movie_repo_empty),
                        modifier = Modifier.padding(vertical = 12.dp),
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Two cards per row; a lone last card gets a spacer so it keeps half the width.
                result.posts.chunked(2).forEach { rowPosts ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowPosts.forEach { post ->
                            val isInstalled = post.id in installed
                            val isInUse = post.id == inUse
                            val progress = installProgress[post.id]
                            // Any install in progress disables installing on every card, matching
                            // the one-at-a-time rule in onInstall.
                            val installBusy = installProgress.isNotEmpty()
                            RepoCard(
                                post, isInstalled, isInUse,
                                progress, installBusy,
                                Modifier.weight(1f),
                                remember(post) { { preview = post } },
                                remember(onInstall, post) { { onInstall(post) } },
                                remember(onPostAction, post) { { onPostAction(post) } },
                            )
                        }
                        // Takes the empty second half of the row, keeping a lone card the same
                        // width as the others.
                        if (rowPosts.size == 1) Box(Modifier.weight(1f))
                    }
                }
                val pagerPage = repoPage
                val pagerLast = lastPage
                // A full page is taken to be 12 posts; fewer means this is the end, e.g. 7 posts
                // hide the next-page control.
                val pagerHasMore = result.posts.size >= 12
                val setPage = remember { { p: Int -> repoPage = p } }
                val openGoTo = remember { { goToOpen = true } }
                RepoPager(pagerPage, pagerLast, pagerHasMore, setPage, openGoTo)
            }
        }
    }
    if (searchOpen) {
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_search),
            repoQuery,
            false,
            stringResource(R.string.stores_search_open),
            remember {
                { v: String -> if (v != repoQuery) { repoQuery = v; repoPage = 1 } }
            },
            remember { { searchOpen = false } },
        )
    }
    if (goToOpen) {
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_go_to_page),
            repoPage.toString(),
            true,
            stringResource(R.string.common_ok),
            remember {
                { v: String ->
                    v.toIntOrNull()?.let { p ->
                        repoPage = p.coerceIn(1, maxOf(1, lastPage ?: p))
                    }
                    Unit
                }
            },
            remember { { goToOpen = false } },
        )
    }
    preview?.let { post ->
        PreviewDialog(
            post,
            post.id in installed,
            post.id == inUse,
            installProgress[post.id],
            installProgress.isNotEmpty(),
            remember(onInstall, post) { { onInstall(post) } },
            remember(onPostAction, post) { { onPostAction(post) } },
            remember { { preview = null } },
        )
    }
}
