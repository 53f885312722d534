/*
 * Builds the Compose settings screens and on-screen buttons for connected glasses. GlassesGroups
 * takes the state and settings that rememberGlasses collects from the Glasses flows and derives
 * from them which picture mode is active and which groups and rows to show. Each row writes
 * changes back through a Glasses setter, and the new values return through those flows to
 * recompose the screen. glassesTabs builds the tab list from the same state. GlassesCornerButton
 * and GlassesRecenterButton draw overlay buttons whose colours padButtonColors derives from a tint
 * and an opacity.
 */
package com.taldevik.launcher.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesDisplayModes
import com.taldevik.launcher.glasses.GlassesDisplayProfile
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.glasses.SpatialMeasurements
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.input.VrControllers

/**
 * Collects the current glasses state and settings.
 */
@Composable
fun rememberGlasses(): Pair<GlassesState, GlassesSettings> {
    // collectAsState subscribes to each flow, so a change to either one recomposes the caller; the
    // returned pair holds the values for the current composition only.
    val state by Glasses.state.collectAsState()
    val settings by Glasses.settings.collectAsState()
    return state to settings
}

/** Settings group for emulating VR controllers. */
@Composable
fun VrControllerGroups(host: MenuHost, track: (String) -> Modifier = { Modifier }) {
    val ctx = LocalContext.current
    // LaunchedEffect keyed on Unit runs the load once each time this group enters composition;
    // until it finishes, the row shows whatever value the settings flow already holds.
    LaunchedEffect(Unit) { VrControllers.load(ctx) }
    val emulation by VrControllers.settings.collectAsState()
    // Choices appear in the enum's declaration order.
    val emulations = VrControllers.Emulate.entries
    SettingsGroup(stringResource(R.string.vr_controllers_group)) {
        ChoiceRow(host, "vr-emulate",
            stringResource(R.string.vr_controllers_emulate),
            stringResource(R.string.vr_controllers_emulate_hint),
            emulations.map { em ->
                em to stringResource(when (em) {
                    // This when is an expression with no else branch, so a new Emulate entry will
                    // not compile until it gets a label here.
                    VrControllers.Emulate.OFF -> R.string.vr_controllers_off
                    VrControllers.Emulate.INDEX -> R.string.vr_controllers_index
                    VrControllers.Emulate.TOUCH -> R.string.vr_controllers_touch
                    VrControllers.Emulate.VIVE -> R.string.vr_controllers_vive
                })
            }, emulation.emulate, modifier = track("vr-emulate")
        ) { VrControllers.setEmulate(ctx, it) }
        // Stick mapping only matters while some controller is emulated, so the row is hidden when
        // emulation is OFF.
        if (emulation.emulate != VrControllers.Emulate.OFF) {
            ChoiceRow(host, "vr-sticks",
                stringResource(R.string.vr_controllers_sticks),
                stringResource(R.string.vr_controllers_sticks_hint),
                listOf(false to stringResource(R.string.vr_controllers_sticks_game),
                    true to stringResource(R.string.vr_controllers_sticks_hands)),
                emulation.sticksMoveHands, modifier = track("vr-sticks")
            ) { VrControllers.setSticksMoveHands(ctx, it) }
        }
        // Read-only row with an empty click handler. VIVE gets its own text, while INDEX and TOUCH
        // share the stick text. maxLines is raised to 6 so the longer explanation is not cut off.
        SettingsRow(stringResource(R.string.vr_controllers_buttons),
            stringResource(when (emulation.emulate) {
                VrControllers.Emulate.OFF -> R.string.vr_controllers_buttons_off
                VrControllers.Emulate.VIVE -> R.string.vr_controllers_buttons_vive
                else -> R.string.vr_controllers_buttons_stick
            }), maxLines = 6) {}
    }
}

/**
 * Returns key and label pairs. "display" is always present. "vr" and the controllers tab need
 * canControl or hasDisplay, and "tracking" needs canControl; "hardware" also needs
 * hardwareControls. For example, hasDisplay true with canControl false gives display, vr and
 * controllers.
 */
@Composable
fun glassesTabs(g: GlassesState): List<Pair<String, String>> = buildList {
    add("display" to stringResource(R.string.glasses_display))
    if (g.canControl || g.hasDisplay) {
        add("vr" to stringResource(R.string.glasses_vr))
        add(GlassesTab.CONTROLLERS to stringResource(R.string.vr_controllers_group))
    }
    if (g.canControl) {
        add("tracking" to stringResource(R.string.glasses_tracking))
        if (g.hardwareControls) {
            add("hardware" to stringResource(R.string.glasses_hardware))
        }
    }
}

/**
 * The glasses settings groups. [tab] limits them to one tab ("display", "vr",
 * "tracking" or "hardware"); null shows all of them.
 */
@Composable
fun GlassesGroups(
    host: MenuHost,
    g: GlassesState,
    s: GlassesSettings,
    track: (String) -> Modifier = { Modifier },
    onRecenter: (() -> Unit)? = null,
    inSession: Boolean = true,
    controlled: Boolean = inSession,
    steamVrRunning: Boolean = false,
    tab: String? = null,
    // Rows the caller adds at the top of the SteamVR group.
    steamVr: @Composable () -> Unit = {}
) {
    // A null tab turns on every tab-filtered group at once.
    val showDisplay = tab == null || tab == "display"
    val showVr = tab == null || tab == "vr"
    // The picture mode depends on the settings, the current SBS state and whether SteamVR runs;
    // the plane flags below are all derived from it.
    val monitor = GlassesRendering.picture(s, g.sbs, steamVrRunning)
    val usesPicture = GlassesRendering.usesGlasses(g, controlled, steamVrRunning)
    // Spatial tracking counts only when the glasses are connected and the user has turned
    // positional tracking on.
    val spatial = g.spatialConnected && s.positionalTracking
    val spatialVr = spatial && usesPicture && steamVrRunning
    // Unlike the wiggle and stereo flags, winePlane does not also require usesPicture.
    val winePlane = monitor == GlassesRendering.Picture.FLAT ||
        monitor == GlassesRendering.Picture.DUPLICATED
    val wigglePlane = usesPicture && monitor == GlassesRendering.Picture.VIRTUAL_SCREEN
    val stereoPlane = usesPicture && monitor == GlassesRendering.Picture.STEREO
    // Outside a session the menu screen on the glasses can follow the head too.
    val padScreen = !inSession && g.usable && s.gameOnGlasses && s.screen3dof
    // This quick-actions group is not filtered by tab. It appears whenever a recenter callback
    // exists, head tracking is on and the picture follows the head. The stereo case counts only
    // while SteamVR runs.
    if (g.canControl && onRecenter != null && s.headTracking &&
        (wigglePlane || padScreen || (stereoPlane && steamVrRunning))
    ) {
        // The screen hint is shown only for the wiggle plane or the menu screen; the stereo
        // SteamVR case passes a null hint.
        SettingsGroup(stringResource(R.string.glasses_quick_actions), true) {
            ActionRow(
                stringResource(R.string.glasses_recenter),
                if (wigglePlane || padScreen) {
                    stringResource(R.string.glasses_recenter_screen_hint)
                } else {
                    null
                },
                stringResource(R.string.cardboard_recenter_button),
                onRecenter
            )
        }
    }
    if (showDisplay) {
        // The group is titled with the reported model name rather than a string resource.
        SettingsGroup(title = g.model) {
            if (g.experimental) {
                SettingsRow(
                    stringResource(R.string.glasses_control),
                    stringResource(
                        if (g.supportsDisplayModeControl) {
                            R.string.glasses_xreal_experimental
                        } else {
                            R.string.glasses_pro2_experimental
                        }
                    )
                ) {}
            }
            // The refresh rate is rounded for display, so 59.94 Hz reads as 60. The line exists
            // only when the glasses report a display; otherwise out is null and the output row is
            // skipped below.
            val out = if (g.hasDisplay) {
                stringResource(
                    R.string.glasses_status, g.width, g.height,
                    kotlin.math.round(g.hz).toInt(),
                    stringResource(if (g.sbs) R.string.glasses_mode_3d else R.string.glasses_mode_2d)
                )
            } else null
            // The branches are checked in order and only the first match shows. With no signal, a
            // control error is not shown at all. A stored controlError takes precedence over the
            // generic texts.
            if (g.noSignal) {
                SettingsRow(
                    stringResource(R.string.glasses_output),
                    stringResource(R.string.glasses_no_signal)
                ) {}
            } else if (!g.controllable) {
                // Not controllable: show the reported error when there is one.
                out?.let { SettingsRow(stringResource(R.string.glasses_output), it) {} }
                SettingsRow(
                    stringResource(R.string.glasses_control),
                    g.controlError ?: stringResource(R.string.glasses_no_control)
                ) {}
            } else if (g.permission == Glasses.Permission.ASKING) {
                SettingsRow(
                    stringResource(R.string.glasses_control),
                    stringResource(R.string.glasses_asking)
                ) {}
            } else if (!g.connected) {
                // When connected is false but the glasses are controllable and not asking, the
                // user is offered requestControl. The hint switches to the denied text after a
                // refusal.
                ActionRow(
                    stringResource(R.string.glasses_control),
                    g.controlError ?: stringResource(
                        if (g.permission == Glasses.Permission.DENIED) {
                            R.string.glasses_denied
                        } else {
                            R.string.glasses_allow_hint
                        }
                    ),
                    stringResource(R.string.glasses_allow), Glasses::requestControl
                )
            } else {
                out?.let { SettingsRow(stringResource(R.string.glasses_output), it) {} }
            }
            // The game-on-glasses toggle shows in every display state, including no signal.
            ToggleRow(host, "glasses-game",
                stringResource(R.string.glasses_game_on),
                stringResource(R.string.glasses_game_on_hint),
                s.gameOnGlasses, modifier = track("glasses-game")
            ) { Glasses.setGameOnGlasses(it) }
        }
    }
    // The display-mode group shows in a session, while in 3D, or after a failed 3D switch. Outside
    // a session in 2D with no failure, it is hidden.
    if (showDisplay && g.canControl &&
        g.supportsDisplayModeControl && (inSession || g.sbs || g.sbsSupport == -1)
    ) SettingsGroup(title = stringResource(R.string.glasses_display_mode)) {
        // An sbsSupport of -1 while still in 2D marks a failed switch, so the toggle is replaced
        // by a retry that asks for 3D again.
        if (g.sbsSupport == -1 && !g.sbs) {
            // Switching to 3D failed; offer a retry.
            ActionRow(
                stringResource(R.string.glasses_3d),
                stringResource(R.string.glasses_3d_failed),
                stringResource(R.string.stores_dl_retry),
            { Glasses.set3d(true) })
        } else {
            ToggleRow(host, "glasses-3d", stringResource(R.string.glasses_3d),
                stringResource(R.string.glasses_3d_hint),
                g.sbs, modifier = track("glasses-3d")
            ) { Glasses.set3d(it) }
        }
    }
    // In a session, only the profile of the current mode is shown.
    if (showDisplay && g.canControl && g.supportsDisplayModeControl) {
        // In a session only the profile that GlassesDisplayModes picks for the current SBS state
        // is listed. Outside one, both 2D and 3D are listed so either can be set ahead of time.
        val modes = if (inSession) {
            listOf(GlassesDisplayModes.profile(g.sbs, false))
        } else {
            listOf(GlassesDisplayProfile.TWO_D, GlassesDisplayProfile.THREE_D)
        }
        modes.forEach { profile ->
            SettingsGroup(
                stringResource(
                    if (profile == GlassesDisplayProfile.TWO_D) {
                        R.string.glasses_output_2d
                    } else {
                        R.string.glasses_output_3d
                    }
                )
            ) {
                GlassesResolutionRow(host, g, s, profile, track)
                // The refresh row goes only into the group for the current mode. With sbs false,
                // the TWO_D group gets it and the THREE_D group does not.
                if ((profile == GlassesDisplayProfile.THREE_D) == g.sbs) {
                    GlassesRefreshRow(host, g, s, track)
                }
            }
        }
    }
    if (showDisplay && (g.canControl || g.hasDisplay)) {
        SettingsGroup(title = stringResource(R.string.glasses_picture_group)) {
            // Render is called with the GlassesPictureGroup instance as receiver, which gets all
            // the flags computed above.
            with(GlassesPictureGroup(
                host, s, track, g, inSession, usesPicture,
                winePlane, stereoPlane, steamVrRunning, wigglePlane
            )) { Render() }
        }
    }
    if (showVr && (g.canControl || g.hasDisplay)) {
        SettingsGroup(title = stringResource(R.string.cardboard_steamvr)) {
            // Rows supplied by the caller come first in this group.
            steamVr()
            // Automatic 3D is offered only when the glasses accept display-mode commands.
            if (g.supportsDisplayModeControl) {
                ToggleRow(host, "glasses-auto3d",
                    stringResource(R.string.glasses_auto3d),
                    stringResource(R.string.glasses_auto3d_hint),
                    s.auto3d, modifier = track("glasses-auto3d")
                ) { Glasses.setAuto3d(it) }
            }
            if (g.canControl && g.supportsDisplayModeControl) {
                GlassesResolutionRow(
                    host, g, s, GlassesDisplayProfile.VR, track
                )
                // With tab null, the display-mode groups already carry the refresh row for the
                // current mode, so here it is added only on a single tab while SteamVR runs.
                if (steamVrRunning && tab != null) {
                    GlassesRefreshRow(host, g, s, track)
                }
            }
            // Field of view in whole degrees between the GlassesSettings bounds, labelled with a
            // degree sign.
            SliderRow(stringResource(R.string.glasses_vr_fov),
                stringResource(R.string.glasses_vr_fov_hint),
                s.vrFovDeg, GlassesSettings.VR_FOV_MIN..GlassesSettings.VR_FOV_MAX, 1,
                display = { "$it°" },
                modifier = track("glasses-vr-fov")
            ) { Glasses.setVrFovDeg(it) }
        }
    }
    if ((tab == null || tab == "tracking") && g.canControl) {
        SettingsGroup(title = stringResource(R.string.glasses_head_tracking)) {
            // Outside a session the mapping always counts as present; in a session it needs the
            // picture to be on the glasses.
            val mapped = !inSession || usesPicture
            // The first matching case wins. For example, in a session with no picture on the
            // glasses, the no-output text shows even when spatial tracking is active.
            val descRes = when {
                inSession && !mapped -> R.string.glasses_screen_no_output
                spatialVr -> R.string.glasses_head_tracking_spatial_vr_hint
                spatial -> R.string.glasses_head_tracking_spatial_hint
                inSession && winePlane -> R.string.glasses_tracking_flat_hint
                inSession && stereoPlane && !steamVrRunning ->
                    R.string.glasses_tracking_sbs_hint
                else -> R.string.glasses_head_tracking_hint
            }
            // During spatial VR the toggle is forced on and disabled for display only; the stored
            // headTracking value is left unchanged.
            ToggleRow(host, "glasses-tracking",
                stringResource(R.string.glasses_head_tracking),
                stringResource(descRes),
                s.headTracking || spatialVr,
                enabled = !spatialVr,
                modifier = track("glasses-tracking")
            ) { Glasses.setHeadTracking(it) }
        }
        // The calibration flow is collected only while this tracking branch is in composition.
        val calibration by Glasses.calibration.collectAsState()
        if (calibration.supported) {
            SettingsGroup(title = stringResource(R.string.glasses_calibration)) {
                // The last callback recenters through onRecenter when one was passed and does
                // nothing otherwise.
                GlassesCalibrationControls(
                    calibration,
                    Glasses::startCalibration,
                    Glasses::cancelCalibration,
                    Glasses::resetCalibration,
                    { onRecenter?.invoke() }
                )
            }
        }
    }
    if ((tab == null || tab == "hardware") && g.canControl && g.hardwareControls) {
        SettingsGroup(title = stringResource(R.string.glasses_hardware)) {
            with(GlassesGroupsSliders(g, track, host)) { Render() }
        }
    }
    // Hand-tracking settings are collected and loaded on every tab, even when the camera group
    // below is not shown.
    val ctx = LocalContext.current
    val result by HandTracking.settings.collectAsState()
    LaunchedEffect(Unit) { HandTracking.load(ctx) }
    if ((tab == null || tab == "tracking") && g.canControl) {
        if (g.spatialConnected) {
            SettingsGroup(title = stringResource(R.string.glasses_experimental)) {
                val tracking by SpatialTracking.status.collectAsState()
                // Positional tracking gates everything in the block below. It also enables the
                // Joy-Con toggle, whose hint switches to the requirement text while it is off.
                ToggleRow(host, "glasses-position",
                    stringResource(R.string.glasses_position),
                    stringResource(R.string.glasses_position_hint),
                    s.positionalTracking, modifier = track("glasses-position")
                ) { Glasses.setPositionalTracking(it) }
                if (s.positionalTracking) {
                    SettingsRow(
                        stringResource(R.string.glasses_tracking_status),
                        tracking.message
                    ) {}
                    // Eye height in whole centimetres from 50 to 250, formatted by
                    // SpatialMeasurements.height.
                    SliderRow(
                        stringResource(R.string.glasses_eye_height), null,
                        s.eyeHeightCm, 50..250, 1,
                        modifier = track("glasses-eye-height"),
                        display = SpatialMeasurements::height
                    ) { Glasses.setEyeHeight(it) }
                    ActionRow(
                        stringResource(R.string.glasses_floor), null,
                        stringResource(R.string.glasses_floor_set), Glasses::setSpatialFloor
                    )
                    HandCalibrationStatus(tracking)
                    ActionRow(
                        stringResource(R.string.glasses_spatial_setup),
                        stringResource(R.string.glasses_spatial_setup_hint),
                        stringResource(R.string.glasses_spatial_open),
                    {
                        // Opens the spatial setup activity with an explicit intent built from the
                        // composition's context.
                        ctx.startActivity(
                            Intent(ctx, SpatialTrackingActivity::class.java)
                        )
                    })
                    ToggleRow(
                        host, "glasses-hands",
                        stringResource(R.string.glasses_hands),
                        stringResource(R.string.glasses_hands_hint),
                        s.handControllers,
                        modifier = track("glasses-hands")
                    ) { Glasses.setHandControllers(it) }
                    // Steady aim applies to hand controllers, so it shows only while they are on.
                    if (s.handControllers) {
                        ToggleRow(host, "glasses-steady-hand-aim",
                            stringResource(R.string.glasses_steady_hand_aim),
                            stringResource(R.string.glasses_steady_hand_aim_hint),
                            s.steadyHandAim, modifier = track("glasses-steady-hand-aim")
                        ) { Glasses.setSteadyHandAim(it) }
                    }
                }
                // Joy-Con tracking needs positional tracking.
                ToggleRow(host, "glasses-joycons", stringResource(R.string.glasses_joycons),
                    stringResource(
                        if (s.positionalTracking) R.string.glasses_joycons_hint
                        else R.string.glasses_joycons_requires_position
                    ),
                    s.joyConTracking, enabled = s.positionalTracking,
                    modifier = track("glasses-joycons")
                ) { Glasses.setJoyConTracking(it) }
            }
        }
        // The phone-camera group shows only when the loaded hand-tracking settings report usable.
        if (result.usable) {
            SettingsGroup(title = stringResource(R.string.phone_camera_tracking_group)) {
                with(GlassesHandCameraGroup(host, track, inSession)) { Render() }
            }
        }
    }
}

/**
 * Resolution choice for one display profile. An empty key stands for the automatic option, or for
 * inheriting in the VR profile. Each reported resolution becomes a key with a "width × height"
 * label, and the pick goes to Glasses.setResolution for that profile. The row is disabled during a
 * 3D switch.
 */
@Composable
private fun GlassesResolutionRow(
    host: MenuHost,
    git: GlassesState,
    gs: GlassesSettings,
    profile: GlassesDisplayProfile,
    track: (String) -> Modifier
) {
    val title = stringResource(when (profile) {
        GlassesDisplayProfile.TWO_D -> R.string.glasses_resolution_2d
        GlassesDisplayProfile.THREE_D -> R.string.glasses_resolution_3d
        GlassesDisplayProfile.VR -> R.string.glasses_resolution_vr
    })
    val automatic = stringResource(
        if (profile == GlassesDisplayProfile.VR) {
            R.string.glasses_resolution_inherit
        } else {
            R.string.glasses_resolution_auto
        }
    )
    // The empty-key option always comes first, ahead of the resolutions the glasses report.
    val options = listOf("" to automatic) +
        git.resolutions.map { it.key to "${it.width} × ${it.height}" }
    // A stored choice that the current glasses do not list, such as one saved for another model,
    // falls back to the empty key, so the row shows automatic instead of no selection.
    val selected = GlassesDisplayModes.choice(gs, profile)
        .takeIf { it in options.map(Pair<String, String>::first) }.orEmpty()
    // The key comes from the profile name, so VR gives "glasses-resolution-vr"; it serves both as
    // the row id and as the tracking tag.
    val key = "glasses-resolution-${profile.name.lowercase()}"
    ChoiceRow(
        host, key, title,
        stringResource(R.string.glasses_resolution_hint),
        options, selected, enabled = !git.switching3d, modifier = track(key)
    ) { Glasses.setResolution(profile, it) }
}

/**
 * Refresh-rate row for the current mode. The choices and current value come from GlassesRendering.
 * The pick goes to the SBS rate while in 3D and to the normal rate otherwise.
 */
@Composable
private fun GlassesRefreshRow(
    host: MenuHost,
    git: GlassesState,
    gs: GlassesSettings,
    track: (String) -> Modifier
) {
    val hertz = GlassesRendering.refreshRates(gs, git).map { it to "$it Hz" }
    // The 30 Hz hint appears only when the glasses support 30 Hz and the game is not shown on
    // them.
    val hint = if (git.supports30Hz && !gs.gameOnGlasses) {
        stringResource(R.string.glasses_refresh_30_hint)
    } else {
        null
    }
    val title = stringResource(
        if (git.sbs) R.string.glasses_3d_refresh else R.string.glasses_refresh
    )
    // With a single rate there is nothing to choose, so a plain row shows the hint if there is
    // one, otherwise that rate, such as "60 Hz".
    if (hertz.size > 1) {
        // Separate keys keep the 3D and 2D rows distinct for focus and tracking.
        val key = if (git.sbs) "glasses-3d-hz" else "glasses-hz"
        ChoiceRow(
            host, key, title, hint, hertz,
            GlassesRendering.outputHz(gs, git),
            enabled = !git.switching3d, modifier = track(key)
        ) { if (git.sbs) Glasses.setSbsHz(it) else Glasses.setRefreshHz(it) }
    } else {
        SettingsRow(
            title,
            hint ?: "${hertz.single().first} Hz"
        ) {}
    }
}

/** Dark fill and a lightened outline derived from [tint]; [opacity] scales the
 * outline's alpha, which is brighter while [pressed]. */
private fun padButtonColors(tint: Int, opacity: Int, pressed: Boolean): Pair<Color, Color> {
    // fill is the opacity clamped to 0..100 as a fraction, so 150 gives 1.0 and 40 gives 0.4.
    val color = Color(tint)
    val fill = opacity.coerceIn(0, 100) / 100f
    // The fill is the tint scaled to 12 percent brightness at a fixed alpha of 190/255, so opacity
    // does not affect it.
    val background = Color(color.red * 0.12f, color.green * 0.12f, color.blue * 0.12f,
        190 / 255f)
    // Pressed blends the outline 70 percent toward white at alpha 230, and idle blends 25 percent
    // at alpha 150, both scaled by fill. For a channel of 0.4 idle at opacity 40: 0.4 + 0.6 × 0.25
    // = 0.55, with alpha 150 × 0.4 / 255 ≈ 0.24.
    val light = if (pressed) padButtonLight(color, fill, 230, 0.7f)
                else padButtonLight(color, fill, 150, 0.25f)
    return background to light
}

/**
 * Linear blend of each channel toward white by blend, where 0 keeps the colour and 1 gives white,
 * with alpha as alpha × fill out of 255.
 */
private fun padButtonLight(color: Color, fill: Float, alpha: Int, blend: Float): Color =
    Color(
        color.red + (1f - color.red) * blend,
        color.green + (1f - color.green) * blend,
        color.blue + (1f - color.blue) * blend,
        alpha * fill / 255f
    )

/** Round glasses button near the bottom edge; a negative [slot] places it
 * beside the centre. */
@Composable
fun GlassesCornerButton(slot: Int, tint: Int, opacity: Int, onClick: () -> Unit) {
    val density = LocalDensity.current
    // maxWidth and maxHeight are measured after the cutout padding, so the button positions keep
    // clear of the notch.
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.displayCutout)
    ) {
        // centerX is the distance from the left edge to the button centre, since
        // the offset below subtracts half the size from it; slots step 56 dp apart from 34 dp,
        // e.g. slot 2 puts the centre at 146 dp.
        val centerX = if (slot < 0) maxWidth / 2 + 56.dp else 34.dp + 56.dp * slot
        // centerFromBottom is measured from the bottom edge to the centre; a negative slot sits
        // higher, at 44 dp instead of 34 dp.
        val centerFromBottom = if (slot < 0) 44.dp else 34.dp
        // The remembered interaction source is shared with clickable, so pressed follows real
        // touches and persists across recompositions.
        val interactions = remember { MutableInteractionSource() }
        val pressed by interactions.collectIsPressedAsState()
        // The colours are recomputed on each press change, which brightens the outline and the
        // icon together.
        val (background, outline) = padButtonColors(tint, opacity, pressed)
        val size = 36.dp
        // The offset is computed in pixels at layout time, centring the 36 dp circle on the point
        // from centerX and centerFromBottom within the cutout-safe area.
        Box(Modifier.offset {
                // roundToPx runs inside the offset lambda's density scope. For a 400 dp high area
                // and slot 0, the offset is x = 34 − 18 = 16 dp and y = 400 − 34 − 18 = 348 dp.
                IntOffset((centerX - size / 2).roundToPx(),
                    (maxHeight - centerFromBottom - size / 2).roundToPx())
            }
            .size(size).clip(CircleShape)
            .background(background)
            .border(1.5.dp, outline, CircleShape)
            .focusGlide(CircleShape)
            .clickable(interactions, null, role = Role.Button, onClick = onClick)
            .testTag("glasses-button"),
            contentAlignment = Alignment.Center) {
            // The icon is tinted with the outline colour, so it brightens with the border when
            // pressed.
            Icon(GlassesIcon, stringResource(R.string.glasses_open),
                Modifier.size(22.dp), outline)
        }
    }
}

/** Recenter chips at the top of the screen; the Joy-Con one is shown only when
 * [joyCons] is set. */
@Composable
fun GlassesRecenterButton(
    tint: Int,
    opacity: Int,
    joyCons: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // The full-screen box only positions the row at the top centre, 12 dp below the cutout-safe
    // edge.
    Box(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.displayCutout)
            .padding(top = 12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            GlassesRecenterAction(
                stringResource(R.string.glasses_recenter_button),
                "glasses-recenter", tint, opacity, onClick
            )
            // The Joy-Con chip exists only when a callback is given, and it sits 8 dp to the right
            // of the main chip.
            if (joyCons != null) {
                GlassesRecenterAction(
                    stringResource(R.string.glasses_recenter_joycons_button),
                    "glasses-recenter-joycons", tint, opacity, joyCons
                )
            }
        }
    }
}

@Composable
private fun GlassesRecenterAction(
    label: String,
    tag: String,
    tint: Int,
    opacity: Int,
    onClick: () -> Unit
) {
    // Each chip has its own interaction source, so pressing one does not highlight the other.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    val (background, outline) = padButtonColors(tint, opacity, pressed)
    // A 50 percent corner radius on a 36 dp high box gives a pill, with rounded ends of 18 dp
    // radius.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier.height(36.dp)
            .clip(shape)
            .background(background)
            .border(1.5.dp, outline, shape)
            .focusGlide(shape)
            .clickable(interactions, null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        // The label uses the outline colour, so it brightens with the border on press.
        Text(label, color = outline, fontSize = 14.sp)
    }
}

/** Outline of a pair of glasses: brow bar, two lenses and temple stubs. */
val GlassesIcon: ImageVector by lazy {
    // lazy builds the vector once on first use; coordinates are in a 24 by 24 viewport that
    // matches the 24 dp size.
    ImageVector.Builder(
        "Glasses", 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f
    ).apply {
        // The path is stroke only, with no fill. The black stroke is replaced by the tint that
        // Icon applies.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ) {
            // The brow bar runs across at y = 10. The next subpath drops from it to form the left
            // lens.
            moveTo(2.5f, 10f); lineTo(21.5f, 10f)
            moveTo(3.2f, 10f); lineTo(3.8f, 15.2f)
            quadTo(4f, 17f, 6f, 17f); lineTo(8.6f, 17f)
            // The lens edges meet a bridge curving up to y = 11.6 at the centre x = 12 before the
            // right lens mirrors the left.
            quadTo(10.2f, 17f, 10.6f, 15.4f); lineTo(11.2f, 12.6f)
            quadTo(12f, 11.6f, 12.8f, 12.6f); lineTo(13.4f, 15.4f)
            quadTo(13.8f, 17f, 15.4f, 17f); lineTo(18f, 17f)
            quadTo(20f, 17f, 20.2f, 15.2f); lineTo(20.8f, 10f)
            // The two temple stubs rise from the bar's ends to y = 7.6.
            moveTo(2.5f, 10f); lineTo(1.8f, 7.6f)
            moveTo(21.5f, 10f); lineTo(22.2f, 7.6f)
        }
    }.build()
}
