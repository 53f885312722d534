package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * This is step 2, placed on the left of at with a fixed 440dp width.
 */
fun storesSettingsStep(at: Rect, s: State<FrontEndState>, a: FrontEndActions,
                       accent: Color): StepAsk =
    StepAsk(
        at = at, side = StepSide.Left, accent = accent, step = 2, width = 440.dp,
        icon = { Icon(Icons.Filled.Settings, null, Modifier.size(20.dp), accent) },
    ) {
        StepTitle(stringResource(R.string.stores_settings_eyebrow))
        // Reading s.value here subscribes this content to the state, so the toggles recompose when
        // it changes. Every row reads the same snapshot st.
        val st = s.value
        // Capped to the space the step has left (never taller than 340dp, never shorter than 44dp)
        // and scrollable when the rows overflow.
        Column(stepItem(Modifier, 1).fillMaxWidth()
            .heightIn(max = minOf(340.dp, (maxHeight - 64.dp).coerceAtLeast(44.dp)))
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each toggle writes back through patchDraft with a copy that changes only its own
            // field, leaving the other draft settings as they are.
            SettingsRow(stringResource(R.string.setup_stores_open_on), null,
                help = true) { Toggle(st.storesOpenGamesTab) { a.patchDraft { c -> c.copy(storesOpenGamesTab = it) } } }
            SettingsRow(stringResource(R.string.stores_show_mature), null) {
                Toggle(st.storesShowMature) { a.patchDraft { c -> c.copy(storesShowMature = it) } }
            }
            // The download controls sit directly under the mature toggle.
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DownloadControls(st, a)
            }
            StoresEngineRow()
        }
    }
