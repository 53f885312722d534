/*
 * Draws the native player's in-stream menu as a left-hand Compose panel that shows one page at a
 * time, chosen by the activity's menuPage string, where "" is the main page. Settings live in
 * local Compose state seeded from activity.settings. Sub-page edits update that state and pass the
 * previous and next values to applyLive. Frame generation picks set activity.frameGen instead.
 * Pages switch through setMenuPage. Each main entry stores its index in lastMainEntry, so
 * syncMenuFocus, relaunched on every page change, can give D-pad focus back to the entry used
 * last.
 */
package com.taldevik.launcher.stores.xbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * The in-stream menu shown over the native player. Setting changes apply live through
 * [XboxNativePlayerActivity.applyLive].
 */
internal class XboxNativePlayerMenuContent(
    private val activity: XboxNativePlayerActivity,
    private val lsfg: Boolean,
    private val regions: List<String>,
) {
    /**
     * Being an operator, an instance is called like a composable function, as menuContent(), and
     * all UI is built inside this call.
     */
    @Composable
    operator fun invoke() {
        // Seeded once from activity.settings because remember has no key. After that, this local
        // copy is what every page renders and edits, and changes made elsewhere to
        // activity.settings are not read back here.
        var settings by remember { mutableStateOf(activity.settings) }
        // One FocusRequester per main entry and per frame generation mode, so a D-pad can move focus.
        val mainRequesters = remember { List(7) { FocusRequester() } }
        // Indexed by a mode's position in the offered list, so the mode list must not be longer
        // than five or the framegen page fails on frameGenRequesters[i].
        val frameGenRequesters = remember { List(5) { FocusRequester() } }
        val page = activity.menuPage
        // Re-establish D-pad focus whenever the page changes.
        LaunchedEffect(page) { syncMenuFocus(activity, mainRequesters, frameGenRequesters, lsfg, settings) }

        // Short alias for the theme colours used throughout the panel.
        val c = MaterialTheme.colorScheme
        Box(Modifier.fillMaxSize()) {
            // A fixed 400dp column, nearly opaque, that scrolls vertically so long settings pages
            // stay reachable with the D-pad.
            Column(
                Modifier
                    .fillMaxHeight()
                    .width(400.dp)
                    .background(c.surface.copy(alpha = 0.95f))
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp)
            ) {
                // The title comes from the launching intent's "title" extra and falls back to an
                // empty string, giving " · native" when the extra is absent.
                Text(
                    text = "${activity.intent.getStringExtra("title") ?: ""} · native",
                    color = c.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // "" is the main page, and every other value is a sub-page that starts with a Back
                // entry.
                when (page) {
                    "" -> {
                        // Each main entry passes its own index in the fourth argument so that
                        // reopening the main page can restore focus to it.
                        XboxMenuEntry("Resume", "Back to the game", mainRequesters[0],
                            { activity.lastMainEntry = 0 }, { activity.closeMenu() })
                        // The menu is closed before pressNexus, so the game's own menu is not
                        // opened underneath this one.
                        XboxMenuEntry("Xbox menu", "The game's Xbox menu (also: Guide once)", mainRequesters[1],
                            { activity.lastMainEntry = 1 }) { activity.closeMenu(); activity.pressNexus() }
                        // The zero-copy suffix reads activity.zeroCopy, while the framegen page's
                        // note reads settings.zeroCopy.
                        XboxMenuEntry("Frame generation & low latency",
                            "Now: ${fgName(settings.frameGen)}" +
                                (if (activity.zeroCopy) " · zero-copy" else ""), mainRequesters[2],
                            { activity.lastMainEntry = 2 }) { activity.setMenuPage("framegen") }
                        XboxMenuEntry("Frame rate", "Target: ${fpsName(settings)}", mainRequesters[3],
                            { activity.lastMainEntry = 3 }) { activity.setMenuPage("framerate") }
                        XboxMenuEntry("Stream quality",
                            "Engine, resolution, region, codec, bitrate (next stream)", mainRequesters[4],
                            { activity.lastMainEntry = 4 }) { activity.setMenuPage("stream") }
                        // statsLevel indexes the label list, so only 1 to 4 produce a label. For
                        // example, level 2 with layout "compact" gives "Overlay: Basic, compact".
                        // The empty first label is never shown because 0 is handled above.
                        val ol = when {
                            settings.statsLevel == 0 -> "Overlay off"
                            else -> "Overlay: ${listOf("", "FPS only", "Basic", "Detailed", "Full")[settings.statsLevel]}, ${settings.statsLayout}"
                        }
                        XboxMenuEntry("Performance overlay and rumble", ol, mainRequesters[5],
                            { activity.lastMainEntry = 5 }) { activity.setMenuPage("overlay-native") }
                        // Finishing the activity ends the stream outright, with no confirmation
                        // step.
                        XboxMenuEntry("Leave", "End the stream", mainRequesters[6],
                            { activity.lastMainEntry = 6 }) { activity.finish() }
                        Text(
                            "Guide twice opens this menu; Back or Guide closes it.",
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                    else -> {
                        // Has no FocusRequester, so syncMenuFocus never targets it.
                        XboxMenuEntry("‹  Back", null, onPick = { activity.setMenuPage("") })
                        when (page) {
                            "framegen" -> {
                                // Without LSFG only the first two modes are offered.
                                val modes = if (lsfg) XboxNativePlayerActivity.FG_MODES
                                    else XboxNativePlayerActivity.FG_MODES.take(2)
                                // The tick marks the mode in settings. Picking a mode updates
                                // local state and activity.frameGen directly instead of going
                                // through applyLive.
                                modes.forEachIndexed { i, v ->
                                    XboxMenuEntry(
                                        ((if (settings.frameGen == v) "✓  " else "") + fgName(v)),
                                        when (v) {
                                            "ddfg" -> "TaldeVik's own frame generation (DDFG); doubles the shown frame rate"
                                            "lsfg", "lsfg3", "lsfg4" -> "Lossless Scaling frame generation (the Lossless.dll TaldeVik uses for games); the frame-rate target caps the output"
                                            else -> "Show the stream's own frames only"
                                        },
                                        frameGenRequesters[i],
                                        onPick = { settings = settings.copy(frameGen = v); activity.frameGen = v },
                                    )
                                }
                                // Explains why only the first two modes are listed when lsfg is
                                // false.
                                if (!lsfg) {
                                    Text(
                                        "LSFG appears here once TaldeVik has the Lossless.dll (frame generation settings).",
                                        color = c.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    )
                                }
                                // Shown only while zero-copy is on in the current settings.
                                if (settings.zeroCopy) {
                                    Text(
                                        "Zero-copy is used while frame generation is Off; picking a frame generation mode switches to the compositor live.",
                                        color = c.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    )
                                }
                                // The latency panel uses activity.regionNames rather than the
                                // regions passed in. It also passes lastRow = null, so no row
                                // position is remembered on this page.
                                XboxCloudSettingsPanel(
                                    settings = settings,
                                    regionNames = activity.regionNames,
                                    isNative = true,
                                    page = "latency",
                                    lastRow = null,
                                    startedWith = activity.startedWith,
                                    onChange = { next -> val prev = settings; settings = next; activity.applyLive(prev, next) },
                                )
                                // Here the restart entry comes after the settings it would apply,
                                // while on the stream page it comes first.
                                XboxMenuEntry(
                                    "Restart the stream with these settings",
                                    "Ends this cloud session and starts a new one; the game restarts, unsaved progress is lost.",
                                    onPick = { activity.restartStream() },
                                )
                            }
                            "stream" -> {
                                XboxMenuEntry(
                                    "Restart the stream with these settings",
                                    "Ends this cloud session and starts a new one; the game restarts, unsaved progress is lost.",
                                    onPick = { activity.restartStream() },
                                )
                                // The last focused row is kept per page name in activity.lastRow
                                // and starts at 0 the first time a page opens.
                                XboxCloudSettingsPanel(
                                    settings = settings,
                                    regionNames = regions,
                                    isNative = true,
                                    page = page,
                                    lastRow = activity.lastRow[page] ?: 0,
                                    onLastRow = { activity.lastRow[page] = it },
                                    startedWith = activity.startedWith,
                                    onChange = { next -> val prev = settings; settings = next; activity.applyLive(prev, next) },
                                )
                            }
                            else -> XboxCloudSettingsPanel(
                                settings = settings,
                                regionNames = regions,
                                isNative = true,
                                page = page,
                                lastRow = activity.lastRow[page] ?: 0,
                                onLastRow = { activity.lastRow[page] = it },
                                startedWith = activity.startedWith,
                                onChange = { next -> val prev = settings; settings = next; activity.applyLive(prev, next) },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Any value not listed, including an unknown mode string, is shown as "Off".
     */
    private fun fgName(v: String): String = when (v) {
        "ddfg" -> "DDFG 2×"
        "lsfg" -> "LSFG 2×"
        "lsfg3" -> "LSFG 3×"
        "lsfg4" -> "LSFG 4×"
        else -> "Off"
    }

    /**
     * 0 means follow the display, so fpsTarget 0 reads "the screen's rate" and 60 reads "60 fps".
     */
    private fun fpsName(s: XboxCloudSettings): String =
        if (s.fpsTarget == 0) "the screen's rate" else "${s.fpsTarget} fps"
}

/**
 * Gives D-pad focus back where it belongs when a menu page opens: the main entry used last, or on
 * the frame generation page the mode in use.
 */
private suspend fun syncMenuFocus(
    activity: XboxNativePlayerActivity,
    main: List<FocusRequester>,
    frameGen: List<FocusRequester>,
    lsfg: Boolean,
    settings: XboxCloudSettings,
) {
    // Any exception is discarded and focus stays where it was, for example when a requester's
    // entry is not composed yet.
    runCatching {
        // Reads activity.menuPage when the effect runs. Pages other than the main and framegen
        // pages get no focus request.
        when (activity.menuPage) {
            "" -> main[activity.lastMainEntry.coerceIn(0, main.lastIndex)].requestFocus()
            "framegen" -> {
                // Must build the same list as the framegen page in invoke so that indices match
                // the requesters attached there.
                val modes = if (lsfg) XboxNativePlayerActivity.FG_MODES else XboxNativePlayerActivity.FG_MODES.take(2)
                // indexOf returns -1 when the current mode is not offered, for example "lsfg3"
                // while lsfg is false. That is coerced to 0, which focuses the first mode.
                frameGen[modes.indexOf(settings.frameGen).coerceAtLeast(0)].requestFocus()
            }
        }
    }
}
