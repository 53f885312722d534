package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringState(state: MutableState<String>): String = state.value

private fun readEntryState(state: MutableState<BootMovieLibrary.Entry?>): BootMovieLibrary.Entry? = state.value

private fun readOtherStringState(state: MutableState<String>): String = state.value

private fun onInstallMovieConfirmed(
    scope: CoroutineScope,
    pendingInstall: MutableState<BootMovieLibrary.Entry?>,
    actions: ModeSettingsActions,
    context: Context,
    entry: BootMovieLibrary.Entry,
    maxSeconds: MutableIntState,
) {
    // Clearing the pending entry before launching closes the confirm dialog at once, so a second
    // tap cannot start another install of the same entry.
    pendingInstall.value = null
    scope.launch {
        // The duration limit is read inside the coroutine, so it is the value when the job runs,
        // not when the dialog was confirmed.
        actions.onInstallBootMovie(context, entry, readIntState(maxSeconds))
        // The refresh starts only after the install call returns, so the list is reloaded after
        // the install call has run.
        actions.onRefreshBootMovies()
    }
}

@Composable
internal fun RemoveMovieDialog(
    entry: BootMovieLibrary.Entry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The title names the entry so the user sees which movie will be removed.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(R.string.boot_movie_remove_confirm, entry.title))
        },
        text = {
            Text(stringResource(R.string.boot_movie_remove_message))
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.boot_movie_remove))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

@Composable
internal fun ImportTab(settings: ModeSettings, actions: ModeSettingsActions) {
    SettingsRow(
        title = stringResource(R.string.boot_movie_custom),
        subtitle = stringResource(R.string.boot_movie_custom_hint, 50, 60),
        trailing = {
            val label = when {
                // Progress is checked before the importing flag, so a running conversion shows its
                // percentage rather than the generic working label.
                settings.bootMovieProgress >= 0 -> stringResource(
                    R.string.boot_movie_converting, settings.bootMovieProgress,
                )
                settings.bootMovieImporting -> stringResource(R.string.common_working)
                else -> stringResource(R.string.boot_movie_import)
            }
            SecondaryButton(
                text = label,
                enabled = !settings.bootMovieImporting,
                // Progress is a percentage; a negative value means no conversion is running.
                progress = settings.bootMovieProgress.takeIf { it >= 0 }?.div(100f),
                onClick = actions.onImportBootMovie,
            )
        },
    )
}
