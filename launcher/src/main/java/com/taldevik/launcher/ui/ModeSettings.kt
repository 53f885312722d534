package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.BootMovieLibrary

/**
 * What a mode sheet's settings show: the chosen boot movie ([bootMovie], an id as BootMovie.choice gives
 * it), whether it plays with sound, and an import that runs ([bootMovieProgress] is its conversion percent,
 * -1 while none is converting).
 */
class ModeSettings(
    val bootMovie: String,
    val bootMovieSound: Boolean,
    val bootMovieImporting: Boolean,
    val bootMovieProgress: Int,
)

/**
 * What a mode sheet's settings do: pick the boot movie [onBootMovie] (by id), hear that the movies or the
 * choice changed, import a video, switch the movie's sound, and install a library movie cut to a length in
 * seconds ([onInstallBootMovie], 0 for all of it).
 */
class ModeSettingsActions(
    val onBootMovie: (String) -> Unit,
    val onBootMovieChanged: () -> Unit,
    val onRefreshBootMovies: () -> Unit,
    val onImportBootMovie: () -> Unit,
    val onBootMovieSound: (Boolean) -> Unit,
    val onInstallBootMovie: suspend (Context, BootMovieLibrary.Entry, Int) -> Unit = { _, _, _ -> },
)
