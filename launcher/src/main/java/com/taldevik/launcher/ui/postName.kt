package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.SteamDeckRepo

/**
 * The local name of the installed movie behind a SteamDeckRepos [post], or `null` if there
 * is none.
 */
internal fun postName(app: Context, post: SteamDeckRepo.Post): String? =
    BootMovieLibrary.nameForRepo(app, post.id)
