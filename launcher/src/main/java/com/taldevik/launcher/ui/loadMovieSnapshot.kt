package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary

/**
 * Sync with Steam first, then read the local movies and the active choice, so that the
 * list and the selection describe the same state.
 */
internal fun loadMovieSnapshot(app: Context): MovieSnapshot {
    // Must come before the reads below; reading first could list movies that disagree with the
    // choice the sync just changed.
    BootMovie.syncFromSteam(app)
    return MovieSnapshot(BootMovieLibrary.list(app), BootMovie.choice(app))
}
