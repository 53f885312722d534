/*
 * Draws one settings page as a column of rows, each editing one field of an XboxCloudSettings by
 * passing a modified copy to onChange. The panel keeps no copy of its own, so the caller must feed
 * the new value back in as settings before the row shows it. A PanelFocus remembered per page
 * gives every focusable row an index in drawing order, so indices stay stable across
 * recompositions of the same page. Once a page is first shown, focus goes to the remembered row,
 * clamped into the rows actually drawn.
 */
package com.taldevik.launcher.stores.xbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.taldevik.launcher.ui.ChoiceRow
import com.taldevik.launcher.ui.SliderRow
import com.taldevik.launcher.ui.ToggleRow
import com.taldevik.launcher.ui.rememberMenuHost

/**
 * One page of the cloud stream settings in a player's menu: "stream" (engine, resolution, region,
 * codec, bitrate, language), "latency", "framerate", "overlay" or "overlay-native", and "picture".
 * Each change goes to [onChange]. While [live] (in a stream) a row that only takes effect on the
 * next stream says so when it differs from [startedWith]. Focus starts on row [lastRow], and
 * [onLastRow] hears of each row that gets focus. Rows only the native player uses show with [isNative].
 */
@Composable
internal fun XboxCloudSettingsPanel(
    settings: XboxCloudSettings,
    regionNames: List<String>,
    isNative: Boolean,
    page: String,
    lastRow: Int?,
    onLastRow: (Int) -> Unit = {},
    startedWith: XboxCloudSettings,
    live: Boolean = true,
    onChange: (XboxCloudSettings) -> Unit,
) {
    val host = rememberMenuHost()
    // Keyed on page, so switching pages starts with fresh requesters and a count of zero, while
    // the same page keeps its requesters across recompositions.
    val focus = remember(page) { PanelFocus() }
    // Reset on every composition so the rows get the same indices each time, starting at 0 in
    // drawing order. Without it the indices would keep climbing and no longer match the requesters
    // already attached.
    focus.next = 0
    // Refreshed on every composition, so focus listeners created earlier call the newest callback.
    focus.onFocused = onLastRow
    // Each call claims the next index, so call it exactly once per focusable row and in drawing
    // order. hasFocus means focus landing on anything inside the row also reports that row's
    // index.
    fun row(): Modifier {
        val i = focus.take()
        return Modifier.focusRequester(focus.requester(i)).onFocusChanged { if (it.hasFocus) focus.onFocused(i) }
    }
    // Gives a row its summary only while live and when the value differs from the one the stream
    // started with. For example, changing resolution from 720p to 1080p mid-stream shows the
    // notice, and changing it back to 720p removes it.
    fun next(changed: Boolean) = if (live && changed) "Changed: restart the stream to use it" else null
    val s = settings
    Column(Modifier.fillMaxWidth()) {
        when (page) {
            "stream" -> {
                ChoiceRow(host, "engine", "Player", next(s.playerEngine != startedWith.playerEngine),
                    listOf("web" to "Web player", "native" to "Native player"), s.playerEngine, modifier = row()) {
                    onChange(s.copy(playerEngine = it))
                }
                ChoiceRow(host, "resolution", "Resolution", next(s.resolution != startedWith.resolution),
                    listOf("720p" to "720p", "1080p" to "1080p", "1080p_hq" to "1080p (high quality)"), s.resolution, modifier = row()) {
                    onChange(s.copy(resolution = it))
                }
                ChoiceRow(host, "region", "Server region", next(s.region != startedWith.region),
                    listOf("" to "Automatic") + regionNames.map { it to it }, s.region, modifier = row()) {
                    onChange(s.copy(region = it))
                }
                ChoiceRow(host, "codec", "Video codec", next(s.codec != startedWith.codec),
                    listOf("default" to "Default", "high" to "High", "normal" to "Normal", "low" to "Low"), s.codec, modifier = row()) {
                    onChange(s.copy(codec = it))
                }
                // Moves in steps of 5 from 0 to 100; 0 shows as Automatic and 25 shows as "25
                // Mb/s".
                SliderRow("Bitrate limit", next(s.bitrateMbps != startedWith.bitrateMbps), s.bitrateMbps, 0..100, 5,
                    display = { if (it == 0) "Automatic" else "$it Mb/s" }, modifier = row()) {
                    onChange(s.copy(bitrateMbps = it))
                }
                ChoiceRow(host, "language", "Game language", next(s.language != startedWith.language),
                    XboxCloudSettings.LANGUAGES, s.language, modifier = row()) {
                    onChange(s.copy(language = it))
                }
                ToggleRow(host, "preventDrops", "Prevent frame drops", "Reorder late packets instead of dropping them",
                    s.preventDrops, modifier = row()) { onChange(s.copy(preventDrops = it)) }
            }
            "latency" -> if (isNative) {
                ToggleRow(host, "instantInput", "Instant input", "Send controller changes at once",
                    s.instantInput, modifier = row()) { onChange(s.copy(instantInput = it)) }
                ToggleRow(host, "smallBuffer", "Small buffer", "Trim the video buffer for less delay",
                    s.smallBuffer, modifier = row()) { onChange(s.copy(smallBuffer = it)) }
                ToggleRow(host, "fastDecoder", "Fast decoder", "Low-latency video decoding",
                    s.fastDecoder, modifier = row()) { onChange(s.copy(fastDecoder = it)) }
                ToggleRow(host, "zeroCopy", "Zero-copy", "Decode straight to the screen while frame generation is off",
                    s.zeroCopy, modifier = row()) { onChange(s.copy(zeroCopy = it)) }
            }
            "framerate" -> {
                // Disabled while the custom rate is on, because the slider below then sets the
                // rate. The value 0 shows as the screen's rate.
                ChoiceRow(host, "fpsLimit", "Frame rate target", null,
                    listOf(0, 30, 45, 60, 120, 144, 165).map { it to if (it == 0) "The screen's rate" else "$it fps" },
                    s.fpsLimit, enabled = !s.fpsCustomOn, modifier = row()) { onChange(s.copy(fpsLimit = it)) }
                ToggleRow(host, "fpsCustomOn", "Custom frame rate", "Use the rate below instead",
                    s.fpsCustomOn, modifier = row()) { onChange(s.copy(fpsCustomOn = it)) }
                // The slider exists only while custom is on, so toggling it changes the page's row
                // count from 2 to 3. A remembered index past the end is clamped by the focus
                // effect.
                if (s.fpsCustomOn) {
                    SliderRow("Custom rate", null, s.fpsCustom, 10..165, 1, display = { "$it fps" }, modifier = row()) {
                        onChange(s.copy(fpsCustom = it))
                    }
                }
            }
            "overlay", "overlay-native" -> {
                ChoiceRow(host, "statsLevel", "Performance overlay", null,
                    listOf(0 to "Off", 1 to "FPS only", 2 to "Basic", 3 to "Detailed", 4 to "Full"), s.statsLevel, modifier = row()) {
                    onChange(s.copy(statsLevel = it))
                }
                ChoiceRow(host, "statsLayout", "Overlay layout", null,
                    listOf("horizontal" to "One line", "vertical" to "One metric per line"), s.statsLayout, modifier = row()) {
                    onChange(s.copy(statsLayout = it))
                }
                ChoiceRow(host, "statsCorner", "Overlay corner", null,
                    listOf("right" to "Top right", "left" to "Top left"), s.statsCorner, modifier = row()) {
                    onChange(s.copy(statsCorner = it))
                }
                // Moves in steps of 10; 0 shows as Off and 70 as "70%".
                SliderRow("Rumble", null, s.rumble, 0..100, 10, display = { if (it == 0) "Off" else "$it%" }, modifier = row()) {
                    onChange(s.copy(rumble = it))
                }
                SliderRow("Volume", null, s.volume, 100..300, 10, display = { "$it%" }, modifier = row()) {
                    onChange(s.copy(volume = it))
                }
            }
            "picture" -> {
                // These picture sliders pass no display, so they show whatever SliderRow shows by
                // default.
                SliderRow("Brightness", null, s.brightness, -50..50, 5, modifier = row()) { onChange(s.copy(brightness = it)) }
                SliderRow("Contrast", null, s.contrast, -100..100, 5, modifier = row()) { onChange(s.copy(contrast = it)) }
                SliderRow("Saturation", null, s.saturation, 0..200, 10, display = { "$it%" }, modifier = row()) {
                    onChange(s.copy(saturation = it))
                }
                // The reset entry is not built with row(), so it claims its own index (3, after
                // the three sliders) and wires that index to XboxMenuEntry by hand, which takes
                // the requester and the focus callback as separate arguments.
                val reset = focus.take()
                XboxMenuEntry("Reset the picture", null, focus.requester(reset), { focus.onFocused(reset) }) {
                    onChange(s.withoutEffects())
                }
            }
        }
    }
    // Runs once per page, after the rows are composed, so count holds the number of focusable
    // rows. lastRow is clamped: 5 on a page of 4 rows focuses row 3. runCatching swallows a
    // requestFocus that fails, for example on a requester not attached to any row.
    LaunchedEffect(page) {
        if (lastRow != null && focus.count > 0) runCatching { focus.requester(lastRow.coerceIn(0, focus.count - 1)).requestFocus() }
    }
}


/**
 * Hands out a FocusRequester per index for the focusables of one panel and counts how many
 * indices were taken.
 */
private class PanelFocus {
    /**
     * Requesters are created lazily per index and live as long as this remembered PanelFocus.
     */
    private val requesters = LinkedHashMap<Int, FocusRequester>()
    var onFocused: (Int) -> Unit = {}
    /**
     * take() hands out 0, 1, 2 and so on; count ends as one above the highest index handed out.
     */
    var next = 0 // next index take() hands out
    /**
     * Only grows; because next restarts at 0 on every composition, it holds the largest row count
     * seen on this page.
     */
    var count = 0

    /**
     * getOrPut returns the same FocusRequester for an index every time, so the one attached to a
     * row is the one focused later.
     */
    fun requester(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }

    /**
     * After three takes, next is 3 and count is 3.
     */
    fun take(): Int { count = maxOf(count, next + 1); return next++ }
}
