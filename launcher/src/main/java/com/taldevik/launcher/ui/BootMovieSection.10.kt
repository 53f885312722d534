package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo

/**
 * Empty parts are dropped so no stray separators appear. A post with 0 seconds gives "author · ♥ 3
 * · ⇩ 10".
 */
@Composable
internal fun repoInfo(post: SteamDeckRepo.Post): String =
    listOf(
        post.author,
        "♥ ${post.likes}",
        "⇩ ${post.downloads}",
        if (post.seconds > 0) stringResource(R.string.boot_movie_seconds, post.seconds) else "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
internal fun RepoAction(
    installed: Boolean,
    inUse: Boolean,
    converting: Int?,
    enabled: Boolean,
    modifier: Modifier,
    onInstall: () -> Unit,
    onUse: () -> Unit,
    preselected: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    // A plain array, not state, so focus changes never trigger recomposition. The effect reads it
    // after the focus wait.
    val focused = remember { booleanArrayOf(false) }
    // 0 none · 1 after install · 2 after Use · 3 preselected open
    var pending by remember { mutableIntStateOf(if (preselected) 3 else 0) }
    val inputModeManager = LocalInputModeManager.current
    // Keyed on whether converting is null, not its value, so progress updates don't restart the
    // focus loop. Pending is a key too, so clearing it ends the effect.
    LaunchedEffect(installed, inUse, enabled, converting != null, pending) {
        if (pending == 0) return@LaunchedEffect
        // Refocusing only matters for key navigation. In touch mode the request is dropped.
        if (inputModeManager.inputMode != InputMode.Keyboard) {
            pending = 0; return@LaunchedEffect
        }
        // Keep the button focused until the pending state has landed.
        focusWithinFrames({ focused[0] }) { focusRequester }
        when (pending) {
            // Pending is cleared only once the installed state has arrived and the button holds
            // focus. Otherwise it stays, and the next key change retries.
            1 -> if (installed && focused[0]) pending = 0
            2 -> if (inUse && focused[0]) pending = 0
            // Preselection needs just one focus attempt, whatever the state.
            3 -> pending = 0
        }
    }
    val mod = modifier
        .focusRequester(focusRequester)
        .onFocusChanged { focused[0] = it.hasFocus || it.isFocused }
    when {
        // Already in use, so clicking does nothing.
        inUse -> SecondaryButton(
            stringResource(R.string.boot_movie_in_use),
            isFocused = true,
            modifier = mod,
            onClick = {},
        )
        installed -> SecondaryButton(
            stringResource(R.string.boot_movie_repo_use),
            isFocused = true,
            modifier = mod,
            onClick = { pending = 2; onUse() },
        )
        else -> SecondaryButton(
            text = when {
                converting != null ->
                    stringResource(R.string.boot_movie_converting, converting)
                else -> stringResource(R.string.boot_movie_repo_install)
            },
            enabled = !enabled,
            isFocused = true,
            modifier = mod,
            onClick = { pending = 1; onInstall() },
        )
    }
}
