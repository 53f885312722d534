/*
 * Shows either the desktop section's one-row settings list or the full store page, chosen by a
 * saved store flag. The row's tap or a pending StoreState.openRequest sets the flag, and back or
 * leaving for another section from inside the store clears it.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.store.StoreState

/**
 * The desktop section: the Linux guest's desktop apps. Flathub's store, where they are found and installed, opens
 * from here (also when an app's page is asked for) and its back link leads here again.
 */
@Composable
fun DesktopSection(s: FrontEndState, a: FrontEndActions) {
    var store by rememberSaveable { mutableStateOf(false) }
    // Keyed on the request value, so it reruns whenever that changes; a non-null request opens the
    // store, and nothing here clears it.
    LaunchedEffect(StoreState.openRequest) { if (StoreState.openRequest != null) store = true }
    if (store) {
        BackHandler { store = false }
        // A section asked for from inside the store closes the store before the key is forwarded;
        // the return below keeps the list from also composing under the store.
        CompositionLocalProvider(LocalShowSection provides { key -> store = false; a.onTab(key) }) {
            StorePage(s, a, Modifier.fillMaxSize())
        }
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        SettingsGroup(stringResource(R.string.rail_desktop)) {
            SettingsRow(stringResource(R.string.flathub_name), null, onClick = { store = true }, last = true)
        }
    }
}
