package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.taldevik.launcher.session.SteamDeckRepo

/** Installs one post, recording its progress under the post's id. */
internal suspend fun installPostOutcome(
    app: Context,
    post: SteamDeckRepo.Post,
    progress: SnapshotStateMap<String, Int>,
): String? = install(app, post) { percent -> progress[post.id] = percent }
