package com.taldevik.launcher.stores.xbox

import androidx.compose.runtime.Composable

/**
 * The Xbox Cloud Gaming settings panel content: renders [XboxCloudSettingsPanel] (the web
 * player's page [section]) with the given state.
 */
class XboxCloudSettingsPanelContent(
    private val settings: XboxCloudSettings,
    private val regions: List<String>,
    private val live: Boolean,
    /** Which section opened the panel. */
    private val section: String,
    /** The saved values the section was opened with. */
    private val startedWith: XboxCloudSettings,
    private val onChange: (XboxCloudSettings) -> Unit,
) {
    /**
     * Each call forwards the constructor values unchanged, so new state means building a new
     * instance.
     */
    @Composable
    operator fun invoke() {
        // Section and startedWith pass straight through for XboxCloudSettingsPanel to use.
        XboxCloudSettingsPanel(
            settings, regions, isNative = false, page = section, lastRow = null,
            startedWith = startedWith, live = live, onChange = onChange,
        )
    }
}
