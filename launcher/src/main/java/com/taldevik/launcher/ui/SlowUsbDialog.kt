/*
 * Shows a notice about a slow USB drive inside the shared AppDialog frame. The visibility state
 * from rememberShown is the one control path out: the title's close and the dismiss button both
 * set its target to false, and onDismiss is handed to rememberShown instead of being called here.
 * The "never" choice is not stored in this function; the caller owns it, gets each flip through
 * onNever, and passes the new value back in.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.UsbLink

/**
 * Notice for a USB drive running below full speed. Names the drive, its link generation and
 * measured throughput, and says whether the port or the cable is the limit.
 *
 * The toggle lets the user turn the notice off.
 */
@Composable
fun SlowUsbDialog(
    drive: UsbLink.SlowDrive,
    never: Boolean,
    onNever: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both close paths only change this state, so any exit handling stays with rememberShown and
    // the onDismiss it was given.
    val shown = rememberShown(onDismiss)
    // Keyed on shown, so the lambda is rebuilt if rememberShown ever returns a different state
    // object.
    val close = remember(shown) { { shown.targetState = false } }
    val dismiss = remember { FocusRequester() }
    // Start with focus on the dismiss button.
    LaunchedEffect(Unit) { runCatching { dismiss.requestFocus() } }

    // Whole speeds drop the decimal part. For example, 480.0 becomes "480", while 312.5 stays
    // "312.5".
    val speed = if (drive.mbps % 1.0 == 0.0) drive.mbps.toLong().toString() else drive.mbps.toString()
    // Both strings take the same format arguments; only the wording about port or cable changes.
    val cause = if (drive.portLimited) R.string.slow_usb_port else R.string.slow_usb_cable
    AppDialog(shown, close, "slowUsb", false, maxWidth = 520.dp) {
        DialogTitleRow(title = stringResource(R.string.slow_usb_title), onClose = close) {
            Icon(Icons.Rounded.Usb, contentDescription = null)
        }
        // The arguments go in this order for either string: drive name, the generation from
        // UsbLink.generation, the speed text built above, then the megabytes-per-second figure.
        Text(
            text = stringResource(
                cause, drive.name, UsbLink.generation(drive.mbps), speed,
                UsbLink.megabytesPerSecond(drive.mbps),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The whole row toggles, not the switch alone; the inner switch is unfocusable so the
        // action answers from one place only. Hover or focus highlights the row.
        val palette = LocalPalette.current
        // hoverable and clickable share this one source, so rememberHot reads the row's hover and
        // focus from a single place.
        val source = remember { MutableInteractionSource() }
        val hot = rememberHot(source)
        // Keyed on never, so a click always sends the opposite of the current value. With a stale
        // key it would keep sending the same value.
        val toggle = remember(onNever, never) { { onNever(!never) } }
        Row(
            modifier = Modifier.fillMaxWidth().clip(shape12)
                .background(if (hot) palette.signal.copy(alpha = 0.12f) else Color.Transparent)
                .border(
                    if (hot) 2.dp else 1.dp,
                    if (hot) palette.signal else palette.line,
                    shape12,
                )
                .hoverable(source)
                .clickable(source, indication = null, role = Role.Switch, onClick = toggle)
                .controllerConfirm(onClick = toggle)
                .padding(start = 14.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.slow_usb_never),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
            )
            // A tap on the switch itself goes straight to onNever with the switch's own new value.
            // A row click sends !never.
            ToggleSwitch(
                checked = never,
                label = stringResource(R.string.slow_usb_never),
                modifier = Modifier.focusProperties { canFocus = false },
                onCheckedChange = onNever,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // This is where the requester that the opening LaunchedEffect focuses is attached. The
            // button uses the same close as the title bar.
            PrimaryButton(
                text = stringResource(R.string.slow_usb_dismiss),
                onClick = close,
                modifier = Modifier.focusRequester(dismiss),
            )
        }
    }
}
