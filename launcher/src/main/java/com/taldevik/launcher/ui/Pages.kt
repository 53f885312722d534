package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The performance settings: the in-game memory overlay, the game thread hints and the performance HUD. */
@Composable
fun PerformanceHost(onClose: () -> Unit) {
    val context = LocalContext.current
    val host = rememberMenuHost()
    var hud by remember { mutableStateOf(SessionPrefs.memoryHud(context)) }
    var hints by remember { mutableStateOf(SessionPrefs.gameThreadHints(context)) }
    var fusionHud by remember { mutableStateOf(SessionPrefs.hudEnabled(context)) }
    SettingsPage(host, stringResource(R.string.page_performance), onBack = onClose) {
        SettingsGroup(stringResource(R.string.page_performance)) {
            ChoiceRow(
                host, "memory-hud", stringResource(R.string.perf_memory_hud), stringResource(R.string.perf_memory_hud_hint),
                listOf(
                    "off" to stringResource(R.string.perf_memory_hud_off),
                    "simple" to stringResource(R.string.perf_memory_hud_simple),
                    "advanced" to stringResource(R.string.perf_memory_hud_advanced),
                ),
                hud,
            ) {
                hud = it
                SessionPrefs.setMemoryHud(context, it)
            }
            ToggleRow(host, "thread-hints", stringResource(R.string.perf_thread_hints), stringResource(R.string.perf_thread_hints_hint), hints) {
                hints = it
                SessionPrefs.setGameThreadHints(context, it)
            }
            ToggleRow(host, "fusion-hud", stringResource(R.string.perf_hud), stringResource(R.string.perf_hud_hint), fusionHud) {
                fusionHud = it
                SessionPrefs.setHudEnabled(context, it)
            }
        }
    }
}

/** The Linux components downloaded to the device, with their sizes. */
@Composable
fun ComponentsHost(onClose: () -> Unit) {
    val context = LocalContext.current
    val packages by produceState(emptyList<ComponentsManager.Package>()) {
        value = withContext(Dispatchers.IO) { runCatching { ComponentsManager.packages(context) }.getOrDefault(emptyList()) }
    }
    SettingsPage(rememberMenuHost(), stringResource(R.string.page_components), onBack = onClose) {
        if (packages.isEmpty()) Note(stringResource(R.string.components_none))
        else SettingsGroup(stringResource(R.string.page_components)) {
            packages.forEach { SettingsRow("${it.comp} ${it.version}", gb(it.size)) }
        }
    }
}

/** The controller settings, and putting them back to their defaults. */
@Composable
fun MappingHost(onClose: () -> Unit) {
    val context = LocalContext.current
    SettingsPage(rememberMenuHost(), stringResource(R.string.page_mapping), onBack = onClose) {
        SettingsGroup(stringResource(R.string.page_mapping)) {
            ActionRow(
                stringResource(R.string.mapping_reset), stringResource(R.string.mapping_reset_hint),
                stringResource(R.string.reset_settings_confirm), { ControllerPrefs.resetAll(context) },
            )
        }
    }
}
