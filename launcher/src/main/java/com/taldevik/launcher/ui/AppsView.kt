/*
 * Keeps the apps view's category filter and sort order in Compose snapshot state and saves them to
 * private SharedPreferences. `load` restores both once per process, and `setFilter` and `setSort`
 * change the state and save it. `keeps` and `comparator` read the current values each time they
 * are called, so a composable that uses them recomposes when either choice changes.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeHidden

/** The apps view — which installed apps it lists and in what order.
 *  Snapshot-backed, so it recomposes on change. */
object AppsView {
    /** Category filters. */
    const val ALL = "all"
    const val GAMES = "games"
    const val DOWNLOADED = "downloaded"
    const val SYSTEM = "system"
    const val HIDDEN = "hidden"
    val FILTERS = listOf(ALL, GAMES, DOWNLOADED, SYSTEM, HIDDEN)

    const val NAME_ASC = "nameAsc"
    const val NAME_DESC = "nameDesc"
    const val INSTALLED = "installed"
    const val UPDATED = "updated"
    val SORTS = listOf(NAME_ASC, NAME_DESC, INSTALLED, UPDATED)

    /**
     * Assigning `filter` or `sort` directly only changes the in-memory state. Only `setFilter` and
     * `setSort` also save the value.
     */
    private val filterState: MutableState<String> = mutableStateOf(ALL)
    private val sortState: MutableState<String> = mutableStateOf(NAME_ASC)
    var filter: String
        get() = filterState.value
        set(value) { filterState.value = value }
    var sort: String
        get() = sortState.value
        set(value) { sortState.value = value }
    /**
     * Because of this flag, later `load` calls return early. A value assigned directly before the
     * first `load` is replaced by the saved one.
     */
    private var loaded = false

    /** Runs once; restores the persisted filter and sort. An unknown stored
     *  value resets to the default. */
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val s = prefs(context)
        // A saved value outside the list, such as "recent", fails `takeIf` and falls back to ALL.
        // The same check applies to the sort below.
        filter = s.getString(PREF_FILTER, ALL)?.takeIf { it in FILTERS } ?: ALL
        sort = s.getString(PREF_SORT, NAME_ASC)?.takeIf { it in SORTS } ?: NAME_ASC
    }

    fun setFilter(context: Context, value: String) {
        filter = value
        // `apply()` writes in the background and does not check the value. An unknown value is
        // caught and reset only by the next `load`.
        prefs(context).edit().putString(PREF_FILTER, value).apply()
    }

    fun setSort(context: Context, value: String) {
        sort = value
        prefs(context).edit().putString(PREF_SORT, value).apply()
    }

    /** Whether the current filter keeps [app]. */
    fun keeps(app: HomeApp.LaunchableApp): Boolean {
        // Hidden apps show only under HIDDEN, and every other filter drops them. DOWNLOADED means
        // any visible non-system app.
        val hidden = app.key in HomeHidden.keys
        return when (filter) {
            HIDDEN -> hidden
            SYSTEM -> !hidden && app.system
            GAMES -> !hidden && app.game
            DOWNLOADED -> !hidden && !app.system
            else -> !hidden // ALL
        }
    }

    /** Comparator over any keyed entry; the date sorts break ties by name
     *  ascending. */
    fun comparator(): Comparator<AppEntryKey> = when (sort) {
        NAME_DESC -> compareBy<AppEntryKey, String>(String.CASE_INSENSITIVE_ORDER) { it.label }.reversed()
        // Newest comes first. Shortcut entries report 0, so they sort last. Equal times fall back
        // to name, so "beta" and "Alpha" give Alpha then beta.
        INSTALLED -> compareByDescending<AppEntryKey> { it.installedAt }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
        UPDATED -> compareByDescending<AppEntryKey> { it.updatedAt }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
        else -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.label }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("home_launcher", Context.MODE_PRIVATE)
    private const val PREF_FILTER = "filter"
    private const val PREF_SORT = "sort"
}
