/*
 * Renders the integration settings group, with one row per feature showing a badge, a status line
 * and a switch, plus a compact pill that links to those settings. The `enabled` extension decides
 * whether a feature is fully in effect. Its count feeds both the group description and the pill's
 * count text. `SteamIntegrationGroup` hands each `Feature` entry to `IntegrationRow`. The row
 * works out any blocking condition from the `State`, picks one status string and at most one
 * secondary action, and passes taps to the caller's callbacks. The only local state is a per-row
 * flash flag and the interaction sources of the pill's two targets.
 */
package com.taldevik.launcher.ui

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardCommandKey
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.SteamIntegration
import kotlinx.coroutines.delay

/**
 * Shared by every `FeatureBadge` so that its clip, background and border all use the same corners.
 */
private val BadgeShape = RoundedCornerShape(10.dp)

// Whether a feature is fully in effect for the given state.
fun SteamIntegration.State.enabled(feature: SteamIntegration.Feature): Boolean = when (feature) {
    // Wi-Fi needs the switch, the grant and the location service.
    SteamIntegration.Feature.WIFI -> wifi && locationPermission && locationOn
    // Brightness and home depend only on their own switch.
    SteamIntegration.Feature.BRIGHTNESS -> brightness
    SteamIntegration.Feature.HOME -> home
    // Shortcuts ride on the home role.
    SteamIntegration.Feature.SHORTCUTS -> home && shortcuts
}

/**
 * Counts the features for which `enabled()` is true. For example, with the Wi-Fi switch on and
 * permission granted but location off, brightness on, home off and shortcuts on, only brightness
 * counts, giving 1.
 */
fun SteamIntegration.State.enabledCount(): Int =
    SteamIntegration.Feature.entries.count { enabled(it) }

@Composable
fun SteamIntegrationGroup(
    state: SteamIntegration.State,
    /**
     * The row to scroll into view and flash briefly, if any.
     */
    focus: SteamIntegration.Feature? = null,
    onFeature: (SteamIntegration.Feature) -> Unit,
    onAppInfo: () -> Unit,
    onLocation: () -> Unit = {},
) {
    // The description formats `integration_count` with the enabled count and the total entry
    // count. The pill's count text uses the same two arguments.
    SettingsGroup(stringResource(R.string.integration_title), desc = stringResource(R.string.integration_count, state.enabledCount(), SteamIntegration.Feature.entries.size)) {
        // Rows follow enum declaration order. The exhaustive `when` in `enabled` shows there are
        // four entries, so indices 0 to 2 get a divider and the last row does not.
        SteamIntegration.Feature.entries.forEachIndexed { i, f ->
            IntegrationRow(
                state = state,
                f = f,
                focused = focus == f,
                showDivider = i < SteamIntegration.Feature.entries.size - 1,
                onFeature = onFeature,
                onAppInfo = onAppInfo,
                onLocation = onLocation,
            )
        }
    }
}

/**
 * Works out the row's state in a fixed order: first the full-effect flag, then five blocking
 * conditions, then the status string, then the trailing button and switch. The five conditions are
 * mutually exclusive: the two Wi-Fi ones differ on `locationPermission`, and each shortcut one
 * excludes the ones before it. So at most one is true, and their order in the `when` blocks below
 * does not change the result.
 */
@Composable
private fun IntegrationRow(
    state: SteamIntegration.State,
    f: SteamIntegration.Feature,
    focused: Boolean,
    showDivider: Boolean,
    onFeature: (SteamIntegration.Feature) -> Unit,
    onAppInfo: () -> Unit,
    onLocation: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Drives the badge colour, the Wi-Fi status text and the checked state for every feature
    // except Wi-Fi.
    val on = state.enabled(f)
    // One-shot highlight: scroll the focused row into view and flash it briefly.
    var flash by remember { mutableStateOf(false) }
    // Remembered so that the instance attached to the row modifier is the same one the effect
    // later asks to scroll.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on `focused`, so the effect restarts whenever that flag changes. A change cancels the
    // run in progress, and the `finally` block then clears the flash even when the delay was cut
    // short.
    LaunchedEffect(focused) {
        // Unfocused rows do nothing, so a row only flashes when it gains focus.
        if (!focused) return@LaunchedEffect
        try {
            flash = true
            // Suspends until the row has been scrolled into view. The flash is already on at that
            // point, so it stays visible throughout the scroll and for 1600 ms after it.
            requester.bringIntoView()
            delay(1600)
        } finally {
            flash = false
        }
    }
    // Fades between a 12% tint of `palette.signal` and transparent, using `Motion.tw(400)`.
    val flashTint by animateColorAsState(
        if (flash) palette.signal.copy(alpha = 0.12f) else Color.Transparent,
        animationSpec = Motion.tw(400), label = "integrationFlash",
    )
    // When the missing piece is the location service rather than the switch,
    // the status line names it and the trailing action opens the location toggle.
    val wifiLocationOff = f == SteamIntegration.Feature.WIFI &&
        state.wifi && state.locationPermission && !state.locationOn
    // Denied and blocked from asking again: only Settings can fix it.
    val wifiDenied = f == SteamIntegration.Feature.WIFI &&
        !state.locationPermission && state.locationBlocked
    // Needs the home role first.
    val shortcutsNeedHome = f == SteamIntegration.Feature.SHORTCUTS && !state.home
    // The role is held but shortcuts are restricted: name it and offer app info.
    val shortcutsBlockedUser = f == SteamIntegration.Feature.SHORTCUTS &&
        !shortcutsNeedHome && !state.shortcuts && state.shortcutsRestricted
    // Tried but not confirmed on Android 13+: shown as possibly restricted.
    val shortcutsMayBeBlocked = f == SteamIntegration.Feature.SHORTCUTS &&
        !shortcutsNeedHome && !state.shortcuts && !shortcutsBlockedUser &&
        state.shortcutsTried && Build.VERSION.SDK_INT >= 33
    // The five blocking cases take priority. Otherwise each feature shows a fixed hint, and only
    // Wi-Fi swaps in its "on" text when fully in effect. For example, a Wi-Fi switch that is on
    // with permission granted but location off selects `integration_wifi_location_off`.
    val status = stringResource(
        when {
            wifiLocationOff -> R.string.integration_wifi_location_off
            wifiDenied -> R.string.integration_wifi_denied
            shortcutsNeedHome -> R.string.integration_shortcuts_needs_home
            shortcutsBlockedUser -> R.string.integration_shortcuts_restricted
            shortcutsMayBeBlocked -> R.string.integration_shortcuts_maybe_restricted
            else -> when (f) {
                SteamIntegration.Feature.WIFI -> if (on) R.string.integration_wifi_on else R.string.integration_wifi_hint
                SteamIntegration.Feature.BRIGHTNESS -> R.string.integration_brightness_hint
                SteamIntegration.Feature.HOME -> R.string.integration_home_hint
                SteamIntegration.Feature.SHORTCUTS -> R.string.integration_shortcuts_hint
            }
        }
    )
    // `background` comes before `padding`, so the flash tint fills the whole row including its
    // padding. The test tag is built from the enum name, giving for example "integration-wifi".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .background(flashTint)
            .heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("integration-${f.name.lowercase()}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Uses full effect, not the switch. A Wi-Fi badge therefore stays neutral while the
        // location service is off, even though its switch shows as checked.
        FeatureBadge(icon = featureIcon(f), good = on)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = stringResource(featureTitle(f)),
                color = colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Amber marks only the three cases the user must resolve outside this switch. Missing
            // home and possible restriction keep the muted colour.
            Text(
                text = status,
                color = if (wifiLocationOff || wifiDenied || shortcutsBlockedUser) attentionAmber else colors.onSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows at most one secondary button. Location-off calls `onLocation`, and every other
            // case calls `onAppInfo`. `shortcutsNeedHome` gets no button, because turning on home
            // fixes it from this same list.
            when {
                wifiLocationOff -> SecondaryButton(stringResource(R.string.integration_location), compact = true, onClick = onLocation)
                wifiDenied -> SecondaryButton(stringResource(R.string.integration_app_info), compact = true, onClick = onAppInfo)
                // There's no in-app grant for this; app info is the way.
                shortcutsBlockedUser || shortcutsMayBeBlocked ->
                    SecondaryButton(stringResource(R.string.integration_app_info), compact = true, onClick = onAppInfo)
            }
            // The Wi-Fi switch reflects the switch and the grant but not the location service, so
            // it reads as on while the status line explains the gap. The new checked value is
            // ignored: each change calls `onFeature(f)`, and the caller decides what happens. The
            // switch is disabled while the home role is missing or shortcuts are restricted.
            ToggleSwitch(
                checked = if (f == SteamIntegration.Feature.WIFI) state.wifi && state.locationPermission else on,
                enabled = !shortcutsNeedHome && !shortcutsBlockedUser,
                label = stringResource(featureTitle(f)),
                modifier = Modifier.testTag("integration-action-${f.name.lowercase()}"),
                onCheckedChange = { onFeature(f) },
            )
        }
    }
    // Drawn outside the `Row` as a full-width 1dp line, so it spans the padding.
    if (showDivider) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
    }
}

/**
 * The tint animates over `Motion.tw(250)`. The background and border swap instantly between good
 * and neutral colours. The icon has a null description; the row's title text names the feature.
 */
@Composable
private fun FeatureBadge(icon: ImageVector, good: Boolean) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val shape = BadgeShape
    val tint by animateColorAsState(
        if (good) palette.good else colors.onSurfaceVariant,
        animationSpec = Motion.tw(250), label = "badgeTint",
    )
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(shape)
            .background(if (good) palette.good.copy(alpha = 0.14f) else colors.surfaceVariant)
            .border(1.dp, if (good) palette.good.copy(alpha = 0.3f) else palette.line2, shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(19.dp), tint)
    }
}

/**
 * Exhaustive `when` with no `else`, so a new `Feature` fails to compile until it is mapped here,
 * in `featureTitle`, `enabled` and the status selection.
 */
private fun featureIcon(f: SteamIntegration.Feature): ImageVector = when (f) {
    SteamIntegration.Feature.WIFI -> Icons.Outlined.Wifi
    SteamIntegration.Feature.BRIGHTNESS -> Icons.Outlined.LightMode
    SteamIntegration.Feature.HOME -> Icons.Outlined.Home
    SteamIntegration.Feature.SHORTCUTS -> Icons.Outlined.KeyboardCommandKey
}

/**
 * Returns a string resource id. It serves as both the row title and the switch's accessibility
 * label.
 */
private fun featureTitle(f: SteamIntegration.Feature): Int = when (f) {
    SteamIntegration.Feature.WIFI -> R.string.integration_wifi
    SteamIntegration.Feature.BRIGHTNESS -> R.string.integration_brightness
    SteamIntegration.Feature.HOME -> R.string.integration_home
    SteamIntegration.Feature.SHORTCUTS -> R.string.integration_shortcuts
}

/**
 * A compact nudge toward the integration settings, with a button to dismiss it.
 */
@Composable
fun IntegrationSuggestion(
    state: SteamIntegration.State,
    onOpen: () -> Unit,
    onLater: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The 99dp corners are far larger than half the 40dp minimum height, giving fully rounded
    // ends.
    val shape = RoundedCornerShape(99.dp)
    val openSource = remember { MutableInteractionSource() }
    // One source feeds `hoverable`, `clickable` and this hot flag, so hover and press on the open
    // target both drive its `glideBorder`.
    val openHot = rememberHot(openSource)
    // One focusable target that opens. The dismissal button is a separate
    // target beside it, since a focus target cannot contain another.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(colors.surfaceVariant.copy(alpha = 0.85f))
            .border(1.dp, palette.signal.copy(alpha = 0.3f), shape)
            .testTag("integration-suggestion"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `clip` comes before `glideBorder` and `clickable`, so the border and indication stay
        // inside the pill. `onOpen` is wired to both `clickable` and `controllerConfirm`.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(shape)
                .glideBorder(openHot, shape, palette.signal, Color.Transparent)
                .hoverable(openSource)
                .clickable(
                    interactionSource = openSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onOpen,
                )
                .controllerConfirm(onClick = onOpen)
                .padding(start = 12.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = palette.signal)
            Text(
                text = stringResource(R.string.integration_title),
                color = colors.onBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Same count text as the settings group's description, so both stay in step with
            // `enabledCount`.
            Text(
                text = stringResource(R.string.integration_count, state.enabledCount(), SteamIntegration.Feature.entries.size),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // A 32dp circular dismiss button.
        val laterSource = remember { MutableInteractionSource() }
        // Unlike the open target, this hot flag drives both a tinted fill and the border.
        val laterHot = rememberHot(laterSource)
        // Read here because `stringResource` is composable and the `semantics` block is not.
        val closeLabel = stringResource(R.string.common_close)
        Box(
            modifier = Modifier
                .padding(end = 4.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(if (laterHot) palette.signal.copy(alpha = 0.16f) else Color.Transparent)
                .glideBorder(laterHot, CircleShape, palette.signal, Color.Transparent)
                .hoverable(laterSource)
                .clickable(
                    interactionSource = laterSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onLater,
                )
                .controllerConfirm(onClick = onLater)
                .semantics { contentDescription = closeLabel },
            contentAlignment = Alignment.Center,
        ) {
            // Null description, since the enclosing `Box` already exposes `closeLabel` through its
            // semantics.
            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
        }
    }
}
