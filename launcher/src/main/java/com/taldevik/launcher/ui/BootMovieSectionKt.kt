/*
 * Downloads a repository post into a uniquely named cache file, imports it as a boot movie
 * carrying the post's title, id and optional thumbnail, and turns the outcome into null or a
 * localized error.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.SteamDeckRepo
import java.io.File

// Downloads a repository post and imports it as a boot movie.
// Returns null on success, otherwise a user-facing error message.
internal fun install(
    app: Context,
    post: SteamDeckRepo.Post,
    onProgress: (Int) -> Unit
): String? {
    val dir = File(app.cacheDir, "boot-movie-download")
    dir.mkdirs()
    // Remove leftover downloads older than an hour.
    dir.listFiles()?.forEach { f ->
        if (System.currentTimeMillis() - f.lastModified() > 3600000L) {
            f.delete()
        }
    }
    // The unique name keeps concurrent installs from sharing a file.
    val dest = File.createTempFile("movie-", ".webm", dir)
    try {
        if (!SteamDeckRepo.download(post, dest, onProgress)) {
            return app.getString(R.string.boot_movie_repo_download_failed)
        }
        // An empty thumbnail string skips the second fetch and passes no cover.
        val thumb = if (post.thumbnail.length > 0) SteamDeckRepo.bytes(post.thumbnail) else null
        // Only Done maps to null; TooLong's message gets the argument 60.
        return when (
            BootMovie.import(
                app,
                dest,
                onProgress = onProgress,
                title = post.title,
                source = "repo",
                repoId = post.id,
                cover = thumb,
                use = false
            )
        ) {
            is BootMovie.Import.Done -> null
            is BootMovie.Import.TooLong -> app.getString(R.string.boot_movie_too_long, 60)
            is BootMovie.Import.Unsupported -> app.getString(R.string.boot_movie_unsupported)
            is BootMovie.Import.Failed -> app.getString(R.string.boot_movie_import_failed)
        }
    } finally {
        // Also runs after the early download-failure return and when an exception escapes.
        dest.delete()
    }
}
