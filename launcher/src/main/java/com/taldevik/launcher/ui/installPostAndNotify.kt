package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background work for installing a repo [post].
 *
 * The download runs on the IO dispatcher. Afterwards its entry in [progress] is always
 * removed (even if the download threw), the result is shown in a toast, and
 * [ModeSettingsActions.onBootMovieChanged] is called.
 */
internal suspend fun installPostAndNotify(
    app: Context, progress: SnapshotStateMap<String, Int>, post: SteamDeckRepo.Post, actions: ModeSettingsActions,
) {
    // Null on success; otherwise the failure to report.
    val failure: String? = try {
        withContext(Dispatchers.IO) { installPostOutcome(app, post, progress) }
    } catch (e: CancellationException) {
        // Rethrow cancellation so the coroutine still stops, instead of reporting it as a failed
        // download in a toast.
        throw e
    } catch (_: Exception) {
        // Any other error becomes the failure message; the post's title is only used in the
        // success text.
        app.getString(R.string.boot_movie_repo_download_failed)
    } finally {
        // Whatever happened, the download is over: stop the busy spinner on this post.
        progress.remove(post.id)
    }
    // Runs on the caller's dispatcher, not IO, because withContext has returned by now.
    Toast.makeText(
        app, failure ?: app.getString(R.string.boot_movie_repo_installed, post.title), Toast.LENGTH_LONG,
    ).show()
    // Report that the set of boot movies may have changed.
    actions.onBootMovieChanged()
}
