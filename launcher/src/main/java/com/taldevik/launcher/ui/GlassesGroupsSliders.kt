/*
 * Renders the device-level glasses controls into a column, and each control is gated by a
 * capability field of GlassesState. Brightness and volume sliders appear only when their reported
 * maximum is above zero, and the sunblock toggle only when hasSunblock is set. The state is only
 * read here; every user change goes straight to a Glasses setter. The track function supplies each
 * row's modifier from the same key string the row uses.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesState

/**
 * Brightness / volume / sunblock — device-level controls, shown only when the
 * connected glasses actually report them (hardware-gated via the GlassesState
 * caps, not hardcoded).
 */
class GlassesGroupsSliders(
    private val state: GlassesState,
    private val track: (String) -> Modifier,
    private val host: MenuHost,
) {

    @Composable
    fun ColumnScope.Render() {
        // A maximum of zero or less hides the slider. The current value is only clamped from
        // below, so a reading of -1 shows as 0 inside 0..brightnessMax.
        if (state.brightnessMax > 0) {
            SliderRow(
                stringResource(R.string.glasses_brightness), null,
                state.brightness.coerceAtLeast(0), 0..state.brightnessMax, 1, false, null,
                track("glasses-brightness"),
            ) {
                Glasses.setBrightness(it)
            }
        }

        // Same gating and low-side clamp as brightness, applied to volume and its own maximum.
        if (state.volumeMax > 0) {
            SliderRow(
                stringResource(R.string.glasses_volume), null,
                state.volume.coerceAtLeast(0), 0..state.volumeMax, 1, false, null,
                track("glasses-volume"),
            ) {
                Glasses.setVolume(it)
            }
        }

        // The key passed to ToggleRow and to track is the same string, "glasses-sunblock".
        if (state.hasSunblock) {
            ToggleRow(
                host,
                key = "glasses-sunblock",
                title = stringResource(R.string.glasses_sunblock),
                subtitle = stringResource(R.string.glasses_sunblock_hint),
                checked = state.sunblock,
                modifier = track("glasses-sunblock"),
            ) { Glasses.setSunblock(it) }
        }
    }
}
