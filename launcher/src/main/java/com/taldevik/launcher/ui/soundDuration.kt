package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary

/** Length of the current boot movie file in whole seconds. */
internal fun soundDuration(app: Context): Int =
    BootMovieLibrary.durationSeconds(BootMovie.currentFile(app))
