package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import kotlinx.coroutines.launch

@Composable
internal fun InstalledTab(actions: ModeSettingsActions) {
    var browsing by remember { mutableStateOf(false) }
    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    // Shows the working text until the snapshot loads, or when no entry's id matches the selected
    // one.
    val installedValue =
        snapshot?.entries?.firstOrNull { it.id == snapshot.selected }?.title
            ?: stringResource(R.string.common_working)
    SettingsRow(
        title = stringResource(R.string.boot_movie_installed),
        subtitle = installedValue,
    ) {
        SecondaryButton(stringResource(R.string.boot_movie_browse), onClick = {
            browsing = true
        })
    }
    Text(
        text = stringResource(R.string.boot_movie_note),
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Stays true from the tap until saveBootMovieReport clears it, so the button can't start a
    // second save meanwhile.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Evaluated once when the tab enters composition.
    val hasAgentCommands = remember { AgentAccess.commandsEnabled(context) }
    // Because the flag is remembered, enabling agent commands later won't show this row until the
    // tab is recomposed from scratch.
    if (hasAgentCommands) {
        SettingsRow(
            title = stringResource(R.string.boot_movie_report),
            subtitle = stringResource(R.string.boot_movie_report_hint),
        ) {
            SecondaryButton(
                stringResource(R.string.boot_movie_report_save),
                enabled = !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // saveBootMovieReport clears saving once the write is over. If the write
                        // throws, the button stays disabled until the tab leaves composition.
                        saveBootMovieReport(context, savingState)
                    }
                },
            )
        }
    }
    if (browsing) {
        InstalledMoviesDialog(actions = actions, onClose = { browsing = false })
    }
}
