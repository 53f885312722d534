package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState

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

    // Results stay visible while a new search runs; the loading view shows only when there are no
    // results yet.
    val results = StoreState.searchResults
    // A search term or a category overrides the shelves, and the return skips them.
    if (query.isNotBlank() || category != null) {
        // Typing a term, or browsing a category.
        if (StoreState.searching && results == null) Rise(2) { StoreLoading() }
        else if (results.isNullOrEmpty()) Rise(2) { StoreEmpty(StoreState.searchError) }
        else Rise(2) {
            CardGrid(results.map { CardApp(it.id, it.name, it.icon, it.summary, verified = it.verified) }, cards = cards, onOpen = onOpen)
        }
        return
    }

    // Offline only when loading failed and every section is empty; if any section has data, the
    // shelves still show. An empty sections map also counts as all empty.
    if (StoreState.sectionsFailed && StoreState.sections.values.all { it.isEmpty() }) {
        Rise(2) { StoreEmpty(offline = true) }
        Actions { NavButton(stringResource(R.string.store_retry)) { StoreState.reload() } }
        return
    }

    StoreState.SECTIONS.forEachIndexed { i, (key, title) ->
        val data = StoreState.sections[key]
        // Shelves rise after the header (1), one step apart.
        Rise(2 + i) {
            Shelf(
                stringResource(title),
                // null while the section has not been loaded.
                apps = data?.map { CardApp(it.id, it.name, it.icon, it.summary, verified = it.verified) },
                first = i == 0,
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
        // Installed mode has no search, so the query is empty and edits are ignored.
        ModeHeader(title = stringResource(R.string.store_tab_count, stringResource(R.string.store_tab_installed), apps.size), query = "", onQuery = {}, placeholder = "") {
                InstalledModeActions(ctx)
        }
    }

    if (apps.isEmpty()) {
        Rise(2) { StoreEmpty(offline = false) }
    } else {
        Rise(2) {
            // The icon comes from the app itself, then from cached details, then from a URL built
            // from the id.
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
    // Thresholds are checked widest first, so 600.dp gives 148.dp and 480.dp gives 148.dp.
    width >= 700.dp -> 164.dp
    width >= 480.dp -> 148.dp
    else -> 132.dp
}
