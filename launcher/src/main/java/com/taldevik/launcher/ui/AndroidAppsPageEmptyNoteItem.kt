/*
 * Chooses the note text for an empty apps grid cell from the search query and filter, then shows
 * it with Note.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
fun LazyGridItemScope.AndroidAppsPageEmptyNoteItem(q: String, filter: String) {
    // A non-empty query takes precedence over the filter, so q = "ma" with filter "hidden" still
    // gives apps_no_match with "ma" filled in.
    val string = if (q.length > 0) {
        stringResource(R.string.apps_no_match, q)
    } else if (filter == "hidden") {
        stringResource(R.string.apps_hidden_none)
    } else {
        stringResource(R.string.content_no_android_apps)
    }
    Note(string)
}
