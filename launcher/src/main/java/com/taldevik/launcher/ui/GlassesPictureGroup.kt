/*
 * Renders the picture section of the glasses panel into a column. All flags and settings arrive
 * through the constructor and are only read, and every user change goes through a Glasses setter.
 * The rows come in a fixed order: the format choice, an optional head-tracked screen toggle, at
 * most one screen status row, and optional size and distance sliders. The picture3d code chosen in
 * the first row also controls whether the sliders show outside a session.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.glasses.SpatialMeasurements

/**
 * Picture format, head-tracked screen toggle, the screen status row and the
 * screen size / distance sliders of the glasses panel. Reads
 * GlassesSettings/GlassesState, writes through Glasses.
 */
internal class GlassesPictureGroup(
    private val host: MenuHost,
    private val settings: GlassesSettings,
    private val track: (String) -> Modifier,
    private val state: GlassesState,
    private val inSession: Boolean,
    private val usesGlasses: Boolean,
    private val flatPicture: Boolean,
    private val directView: Boolean,
    private val steamVrRunning: Boolean,
    private val virtualScreen: Boolean,
) {

    @Composable
    fun ColumnScope.Render() {
        // Option keys are the picture3d codes: 0 auto, 1 screen, 2 side-by-side. The selected code
        // goes unchanged to setPicture3d.
        ChoiceRow(
            host,
            key = "glasses-picture",
            title = stringResource(R.string.glasses_picture),
            subtitle = stringResource(R.string.glasses_picture_hint),
            options = listOf(
                0 to stringResource(R.string.glasses_picture_auto),
                1 to stringResource(R.string.glasses_picture_screen),
                2 to stringResource(R.string.glasses_picture_sbs),
            ),
            selected = settings.picture3d,
            modifier = track("glasses-picture"),
        ) {
            Glasses.setPicture3d(it)
        }

        // Head-tracked screen, only when the glasses can be controlled and support it.
        if (state.canControl && state.supportsScreen3dof) {
            // The label reads 6DoF while spatial tracking is connected and
            // positional tracking is on, 3DoF otherwise.
            ToggleRow(
                host,
                key = "glasses-3dof",
                title = stringResource(
                    if (state.spatialConnected && settings.positionalTracking) {
                        R.string.glasses_6dof
                    } else {
                        R.string.glasses_3dof
                    },
                ),
                subtitle = stringResource(R.string.glasses_3dof_hint),
                checked = settings.screen3dof,
                modifier = track("glasses-3dof"),
            ) { Glasses.set3dof(it) }
        }

        // Screen status row: depends on the session, the glasses output and the picture mode.
        when {
            // The cases are checked in order and the first match wins. Outside a session, the
            // app-wide hint shows even if flatPicture is set. In a session with glasses output
            // where the picture is neither flat nor direct view, no status row is drawn at all.
            !inSession -> SettingsRow(
                title = stringResource(R.string.glasses_picture_screen),
                subtitle = stringResource(R.string.glasses_screen_app_wide),
                loading = false,
                onClick = null,
                locked = false,
            ) {
            }
            !usesGlasses -> SettingsRow(
                title = stringResource(R.string.glasses_picture_screen),
                subtitle = stringResource(R.string.glasses_screen_no_output),
                loading = false,
                onClick = null,
                locked = false,
            ) {
            }
            // This is the only actionable case. Its button sets picture3d to 1, the same code as
            // the screen option in the choice row.
            flatPicture -> ActionRow(
                stringResource(R.string.glasses_picture_screen),
                stringResource(R.string.glasses_screen_flat_hint),
                stringResource(R.string.glasses_screen_use),
                { Glasses.setPicture3d(1) },
            )
            // The subtitle depends on steamVrRunning: the direct hint when it is true, the
            // side-by-side hint otherwise. The row is not clickable either way.
            directView -> SettingsRow(
                title = stringResource(R.string.glasses_picture_screen),
                subtitle = stringResource(
                    if (steamVrRunning) {
                        R.string.glasses_screen_direct_hint
                    } else {
                        R.string.glasses_screen_sbs_hint
                    },
                ),
                loading = false,
                onClick = null,
                locked = false,
            ) {
            }
        }

        // Screen geometry: shown with a virtual screen, or outside a session
        // unless the picture is side-by-side. Values are in decimetres.
        if (virtualScreen || (!inSession && settings.picture3d != 2)) {
            // The width range 5..60 covers 0.5 to 6 metres. The label divides by 10f before
            // calling SpatialMeasurements.distance, so 25 becomes 2.5f. In a session without a
            // virtual screen, both sliders are hidden, whatever picture3d is.
            SliderRow(
                stringResource(R.string.glasses_screen_size), null,
                settings.screenWidthDm, 5..60, 1,
                false, { SpatialMeasurements.distance(it / 10f) },
                track("glasses-width"),
            ) { Glasses.setScreenWidthDm(it) }

            // The distance range 5..100 covers 0.5 to 10 metres, with the same decimetre-to-metre
            // label conversion as the size slider.
            SliderRow(
                stringResource(R.string.glasses_screen_distance), null,
                settings.screenDistanceDm, 5..100, 1,
                false, { SpatialMeasurements.distance(it / 10f) },
                track("glasses-distance"),
            ) { Glasses.setScreenDistanceDm(it) }
        }
    }
}
