package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.ModeSheetConfigureFeature
import com.taldevik.launcher.ModeSheetOpenAppInfo
import com.taldevik.launcher.ModeSheetOpenWifi
import com.taldevik.launcher.OnCreateOpenAppInfo
import com.taldevik.launcher.OnCreateOpenIntegration
import com.taldevik.launcher.OnCreateOpenWifi
import com.taldevik.launcher.R
import com.taldevik.launcher.core.SteamIntegration

/** What a mode sheet opens with beyond its mode and tab: the integration row to bring forward. */
class SheetExtras(val focus: SteamIntegration.Feature? = null)

/** An open mode sheet: the settings of launch [mode], on [tab]. */
class ModeSheet(val mode: String, val tab: String, val extras: SheetExtras)

/** The settings sheet of a launch mode; its integration tab sets up what Steam can use of the device. */
@Composable
fun ModeSheetHost(activity: FrontEndActivity, mode: String, tab: String, extras: SheetExtras, onClose: () -> Unit) {
    val context = LocalContext.current
    val host = rememberMenuHost()
    // Read on every composition: the system settings it reflects change while the user is away in them.
    val state = SteamIntegration.read(context)
    SettingsPage(host, stringResource(R.string.integration_title), onBack = onClose, eyebrow = mode) {
        SteamIntegrationGroup(
            state,
            focus = extras.focus.takeIf { tab == "integration" },
            onFeature = remember(activity) { ModeSheetConfigureFeature(activity) },
            onAppInfo = remember(activity) { ModeSheetOpenAppInfo(activity) },
            onLocation = remember(activity) { ModeSheetOpenWifi(activity) },
        )
    }
}

/** The front end's Setup section: the integration suggestion while it is due, and the integration group. */
@Composable
fun SetupSection(activity: FrontEndActivity) {
    val context = LocalContext.current
    val state = SteamIntegration.read(context)
    val open = remember(activity) { OnCreateOpenIntegration(activity) }
    var suggested by remember { mutableStateOf(state.suggested) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (suggested && state.enabledCount() < SteamIntegration.Feature.entries.size) {
            IntegrationSuggestion(
                state,
                onOpen = { open(null) },
                onLater = {
                    SteamIntegration.dismissSuggestion(context)
                    suggested = false
                },
            )
        }
        SteamIntegrationGroup(
            state,
            onFeature = remember(activity) { { f: SteamIntegration.Feature -> activity.configureIntegration(f) } },
            onAppInfo = remember(activity) { OnCreateOpenAppInfo(activity) },
            onLocation = remember(activity) { OnCreateOpenWifi(activity) },
        )
    }
}
