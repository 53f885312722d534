/*
 * Lays out the phone-side control panel shown while streaming to the glasses: a centered,
 * width-capped column with an icon, status text, a wrapping row of action buttons and an optional
 * brightness stepper. GlassesPhonePanel has no state of its own and takes every callback and value
 * from the GlassesPhoneActions argument. Every button goes through PanelButton, which adds a test
 * tag and passes the click to SecondaryButton. Each brightness step is computed from the
 * brightness the caller passed in, so the caller must pass the new value back for repeated taps to
 * keep stepping.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * The companion panel rendered on the phone while a game is streaming to
 * the glasses.
 *
 * Every optional action callback renders its button only when it is set;
 * the brightness row appears only when [GlassesPhoneActions.onBrightness]
 * is set and a positive maximum is known.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlassesPhonePanel(
    model: String,
    subtitle: String?,
    actions: GlassesPhoneActions,
) {
    // Padding for the display cutout comes first, so the 16dp margin is measured from the edge of
    // the notch and not from the screen edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.displayCutout)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 640dp cap keeps the column from stretching across wide or landscape screens, so the
        // FlowRow wraps within that width.
        Column(
            modifier = Modifier.widthIn(max = 640.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = GlassesIcon,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.White.copy(alpha = 0.35f),
            )
            Spacer(Modifier.height(6.dp))
            // The model string fills the placeholder in the glasses_playing resource.
            Text(
                text = stringResource(R.string.glasses_playing, model),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 15.sp,
            )
            // A null subtitle adds no Text at all, so no empty line is left between the heading
            // and the buttons.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            // FlowRow wraps the controls onto further lines when they
            // don't fit the phone's width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                actions.onRecenter?.let {
                    PanelButton(stringResource(R.string.glasses_phone_recenter), "phone-recenter", it)
                }
                actions.onRecenterJoyCons?.let {
                    PanelButton(stringResource(R.string.glasses_recenter_joycons_button), "phone-recenter-joycons", it)
                }
                actions.onSteamVrMenu?.let {
                    PanelButton(stringResource(R.string.glasses_phone_steamvr_menu), "phone-steamvr-menu", it)
                }
                // Shown only when both the cycle action and a label for the
                // current controller assignment are available.
                actions.onNextControllers?.let { onClick ->
                    actions.controllers?.let { label ->
                        PanelButton(
                            stringResource(R.string.glasses_phone_controllers, label),
                            "phone-controllers",
                            onClick,
                        )
                    }
                }
                actions.onSwitchSticks?.let {
                    PanelButton(stringResource(R.string.glasses_phone_switch_sticks), "phone-switch-sticks", it)
                }
                // Keyboard and session menu take non-null callbacks, so these two buttons are
                // always shown, in this position among the optional ones.
                PanelButton(stringResource(R.string.glasses_phone_keyboard), "phone-keyboard", actions.onKeyboard)
                PanelButton(stringResource(R.string.glasses_phone_session_menu), "phone-session-menu", actions.onSessionMenu)
                actions.onStopSteamVr?.let {
                    PanelButton(stringResource(R.string.glasses_phone_stop_steamvr), "phone-stop-steamvr", it)
                }
            }
            // A brightnessMax of zero or less hides the whole row even when a callback is set, so
            // the stepper never works against an empty range.
            actions.onBrightness?.takeIf { actions.brightnessMax > 0 }?.let { setBrightness ->
                Spacer(Modifier.height(14.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PanelButton("\u2212", "phone-brightness-down") {
                        // A value of 0 becomes -1 and is clamped back to 0, so tapping at the
                        // bottom sends 0 again rather than going negative.
                        setBrightness((actions.brightness - 1).coerceAtLeast(0))
                    }
                    // Only the lower bound is clamped here: a brightness of -2 with max 10 is
                    // shown as 0 and 10, but a value above the maximum is shown unchanged.
                    Text(
                        text = stringResource(
                            R.string.glasses_phone_brightness,
                            actions.brightness.coerceAtLeast(0),
                            actions.brightnessMax,
                        ),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                    )
                    PanelButton("+", "phone-brightness-up") {
                        // At brightness 10 with max 10, the step to 11 is clamped to 10. A stored
                        // value above the maximum, such as 12, jumps straight down to 10.
                        setBrightness((actions.brightness + 1).coerceAtMost(actions.brightnessMax))
                    }
                }
            }
        }
    }
}

/**
 * The tag lets UI tests find each button, and compact mode keeps the small style shared by every
 * button on the panel.
 */
@Composable
private fun PanelButton(
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    SecondaryButton(
        text = label,
        compact = true,
        modifier = Modifier.testTag(tag),
        onClick = onClick,
    )
}
