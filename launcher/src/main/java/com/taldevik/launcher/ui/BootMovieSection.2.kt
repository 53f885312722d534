package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

@Composable
internal fun BootMovieGroup(
    settings: ModeSettings,
    actions: ModeSettingsActions,
    host: MenuHost,
) {
    // rememberSaveable keeps the selected tab across recomposition and configuration changes such
    // as rotation, so the user stays on the same tab; INSTALLED is the default on first show.
    var tab by rememberSaveable { mutableStateOf(MovieTab.INSTALLED) }
    SettingsGroup(stringResource(R.string.boot_movie)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weight gives each of the four chips a quarter of the row width, whatever the
            // label length.
            TabChip(stringResource(R.string.boot_movie_tab_installed), tab == MovieTab.INSTALLED, Modifier.weight(1f)) { tab = MovieTab.INSTALLED }
            TabChip(stringResource(R.string.boot_movie_tab_import), tab == MovieTab.IMPORT, Modifier.weight(1f)) { tab = MovieTab.IMPORT }
            TabChip(stringResource(R.string.boot_movie_tab_repo), tab == MovieTab.REPO, Modifier.weight(1f)) { tab = MovieTab.REPO }
            TabChip(stringResource(R.string.boot_movie_tab_sound), tab == MovieTab.SOUND, Modifier.weight(1f)) { tab = MovieTab.SOUND }
        }
        // Only the selected tab's content is composed; switching tabs discards the other tab's
        // composition state.
        when (tab) {
            MovieTab.INSTALLED -> InstalledTab(actions)
            MovieTab.IMPORT -> ImportTab(settings, actions)
            MovieTab.REPO -> RepoTab(actions)
            MovieTab.SOUND -> SoundTab(settings, actions, host)
        }
    }
}
