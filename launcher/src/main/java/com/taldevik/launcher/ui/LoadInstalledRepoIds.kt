/*
 * Returns the repo ids of the boot movies the library reports as installed.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

internal suspend fun loadInstalledRepoIds(app: Context): Set<String> =
    BootMovieLibrary.installedRepoIds(app)
