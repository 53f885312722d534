/*
 * Emits one step choice per sort key in SessionPrefs.STORES_SORTS. Known keys get their own label
 * string, and any other key falls back to the release-date label. The row for the current sort
 * also takes the scope's first focus requester. Clicking a row reports the key through
 * actions.onStoresSort and then calls Steps.fold().
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

internal class SortChoices(val state: FrontEndState, val scope: StepOutScope, val actions: FrontEndActions) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(c: ColumnScope) {
        // The index i gives each row its position in stepItem.
        SessionPrefs.STORES_SORTS.forEachIndexed { i, s ->
            val label = when (s) {
                "recentlyInstalled" -> stringResource(R.string.stores_sort_recently_installed)
                "titleAsc" -> stringResource(R.string.stores_sort_title_asc)
                "titleDesc" -> stringResource(R.string.stores_sort_title_desc)
                "sizeAsc" -> stringResource(R.string.stores_sort_size_asc)
                "sizeDesc" -> stringResource(R.string.stores_sort_size_desc)
                "lastPlayed" -> stringResource(R.string.stores_sort_last_played)
                else -> stringResource(R.string.stores_sort_release_date)
            }
            // A plain string comparison; if storesSort matches no key, no row is selected and none
            // receives the focus requester.
            val selected = s == state.storesSort
            val rowMod = scope.stepItem(Modifier.fillMaxWidth(), i).let { if (s == state.storesSort) it.focusRequester(scope.first) else it }
            // Keyed on actions and the key, so the click lambda stays the same instance across
            // recompositions.
            StepChoice(label, onClick = remember(actions, s) { { actions.onStoresSort(s); Steps.fold() } }, selected = selected, open = scope.open, modifier = rowMod)
        }
    }
}
