package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.SteamDeckRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Switches the boot movie to the installed movie behind a SteamDeckRepos [post]. */
internal suspend fun usePost(actions: ModeSettingsActions, app: Context, post: SteamDeckRepo.Post) {
    // Look the name up off the main thread, even though this runs from a click.
    withContext(Dispatchers.IO) { postName(app, post) }?.let { name ->
        actions.onBootMovie(BootMovieLibrary.idOf(name))
    }
}
