/*
 * Asks the library for an entry's cover file, which may be null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

import java.io.File

internal suspend fun loadMovieCover(app: Context, entry: BootMovieLibrary.Entry): File? =
    BootMovieLibrary.cover(app, entry)
