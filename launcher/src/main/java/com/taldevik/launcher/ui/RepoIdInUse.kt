/*
 * Maps a chosen boot movie key to its repo id. Null or unprefixed keys give null without a library
 * lookup.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

internal suspend fun repoIdInUse(chosen: String?, app: Context): String? {
    if (chosen == null || !chosen.startsWith(BootMovieLibrary.PREFIX)) return null
    return BootMovieLibrary.repoId(app, chosen.removePrefix(BootMovieLibrary.PREFIX))
}
