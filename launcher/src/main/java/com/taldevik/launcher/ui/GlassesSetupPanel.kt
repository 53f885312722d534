package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.GlassesMenuMirror

/**
 * Setup → Glasses panel: phone-side controls for the connected glasses, split into
 * tabs and built from [GlassesGroups], with [VrControllerGroups] on the controllers tab. Recentering goes
 * through [GlassesMenuMirror].
 * Shows a connect hint while no glasses are present, displayed or controllable.
 */
@Composable
fun GlassesSetupPanel() {
    val (state, settings) = rememberGlasses()
    val host = rememberMenuHost()
    val tabs = glassesTabs(state)
    var rawTab by rememberSaveable { mutableStateOf(GlassesTab.DISPLAY) }
    // The saved tab may not be among the current tabs once the glasses' state changes, so fall
    // back to DISPLAY; rawTab itself is kept, so the choice returns if its tab reappears.
    val activeTab = rawTab.takeIf { t -> tabs.any { it.first == t } } ?: GlassesTab.DISPLAY
    // Picking another tab or a change in the glasses' state folds any open adjuster.
    LaunchedEffect(activeTab, state.present, state.canControl, state.model) { host.setOpen(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Note(stringResource(R.string.setup_glasses_scope))
        // The hint shows only when all three are false; any one of present, display or control is
        // enough to show the tabs.
        if (!state.present && !state.hasDisplay && !state.canControl) {
            Note(stringResource(R.string.setup_glasses_connect))
        } else {
            SegmentedTabs(tabs, activeTab, Modifier.fillMaxWidth(), tags = { Modifier.testTag("setup-glasses-tab-$it") }) {
                // Stores the raw pick, which line 50 still checks against the tabs on the next
                // composition.
                rawTab = it
            }
            GlassesGroups(
                host, state, settings, onRecenter = GlassesMenuMirror::recenter, inSession = false,
                tab = activeTab,
            )
            if (activeTab == GlassesTab.CONTROLLERS) VrControllerGroups(host)
        }
    }
}
