/*
 * Builds the dialog that sets where the dashboard logo sits on the hero banner and how wide it is,
 * with a live preview, save and reset. One mutable LogoPosition.Value, seeded from current or
 * LogoPosition.DEFAULT, drives everything: the pin chips replace its pin, the slider rebuilds it
 * through LogoPosition.sized, and LogoPreview redraws from it on each change. Save passes the
 * value, and reset passes null, to target.setPosition on the IO dispatcher. A true result calls
 * onChanged and then hides the dialog, while false or a thrown exception shows an error line and
 * keeps the dialog open.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.LogoPosition

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The when has no else branch, so it must cover every Pin entry; adding a pin needs a string here
 * and a case in alignment() before the file compiles.
 */
@Composable
private fun label(pin: LogoPosition.Pin): String = stringResource(
    when (pin) {
        LogoPosition.Pin.UPPER_LEFT -> R.string.logo_pos_upper_left
        LogoPosition.Pin.UPPER_CENTER -> R.string.logo_pos_upper_center
        LogoPosition.Pin.CENTER -> R.string.logo_pos_center
        LogoPosition.Pin.BOTTOM_LEFT -> R.string.logo_pos_bottom_left
        LogoPosition.Pin.BOTTOM_CENTER -> R.string.logo_pos_bottom_center
    }
)

/** Alignment inside the hero for a pin. */
private fun LogoPosition.Pin.alignment(): Alignment = when (this) {
    // The LEFT pins map to Start alignments, so in a right-to-left layout they land on the right
    // edge.
    LogoPosition.Pin.UPPER_LEFT -> Alignment.TopStart
    LogoPosition.Pin.UPPER_CENTER -> Alignment.TopCenter
    LogoPosition.Pin.CENTER -> Alignment.Center
    LogoPosition.Pin.BOTTOM_LEFT -> Alignment.BottomStart
    LogoPosition.Pin.BOTTOM_CENTER -> Alignment.BottomCenter
}

/** Inset from the hero edge (fraction of its width). */
private const val EDGE = 0.03f

/** Hero aspect ratio of the preview banner. */
private const val HERO_RATIO = 3.096774f

/** Summary line for a logo position; null ⇒ no override. */
@Composable
fun logoPositionSummary(value: LogoPosition.Value?): String =
    if (value == null) stringResource(R.string.logo_pos_default)
    else "${label(value.pin)} · ${value.widthPct}%"

/**
 * Live approximation of how the logo lands on the hero.
 */
@Composable
private fun LogoPreview(hero: File?, logo: File?, value: LogoPosition.Value) {
    // One shape is used by clip and border so the image corners and the outline match.
    val shape = RoundedCornerShape(10.dp)
    // aspectRatio fixes the banner height from its width, and BoxWithConstraints exposes both as
    // maxWidth and maxHeight for sizing the logo box.
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(HERO_RATIO).clip(shape).background(Color(0xFF0E1218))
            .border(1.dp, LocalPalette.current.line, shape),
    ) {
        // Without a hero only the dark background shows; with one, Crop fills the whole banner and
        // cuts off whatever overflows the 3.1:1 frame.
        if (hero != null) {
            AsyncImage(
                model = hero, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
        if (logo != null) {
            // The inset comes from the width and is applied on every side.
            val inset = maxWidth * EDGE
            // Padding comes before size, so the box is the sized area plus the inset on each side.
            // Example: a 300dp banner gives a 9dp inset, and widthPct 40 gives (300 − 18) × 0.4 =
            // 112.8dp of logo width; at 100% the box is 282 + 18 = 300dp and fits exactly.
            Box(
                modifier = Modifier
                    .align(value.pin.alignment())
                    .padding(inset)
                    .size(
                        width = (maxWidth - inset * 2) * (value.widthPct / 100f),
                        height = (maxHeight - inset * 2) * (value.heightPct / 100f),
                    ),
            ) {
                // Fit keeps the logo's own proportions inside the box, and reusing the pin
                // alignment pushes any leftover space away from the pinned edge.
                AsyncImage(
                    model = logo, contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit, alignment = value.pin.alignment(),
                )
            }
        }
    }
}

/** One of the five pin chips in the selector row. */
@Composable
private fun PinChip(text: String, selected: Boolean, requester: FocusRequester?, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    // The same interaction source feeds hoverable and clickable, so rememberHot reads hover and
    // press from one place.
    val src = remember { MutableInteractionSource() }
    val hot = src.rememberHot()
    val shape = RoundedCornerShape(8.dp)
    // Only the chip that receives a requester can be focused from code; the dialog gives it to the
    // chip of the starting pin.
    Box(
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .clip(shape)
            .background(if (selected) palette.signal.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) palette.signal else palette.line,
                shape,
            )
            .glideBorder(hot, shape, palette.signal)
            .hoverable(interactionSource = src)
            .clickable(interactionSource = src, indication = LocalIndication.current,
                role = Role.RadioButton, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = text; this.selected = selected }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps each chip one line high so the FlowRow wraps whole chips instead of
        // their text.
        Text(text, color = scheme.onBackground, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1)
    }
}

/**
 * Position + size for the dashboard logo, starting from the defaults. Null [current] ⇒ no override yet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LogoPositionDialog(
    target: ArtTarget,
    hero: File?,
    logo: File?,
    current: LogoPosition.Value?,
    onBack: () -> Unit,
    onCloseAll: () -> Unit,
    /** A save or reset succeeded. */
    onChanged: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Closing always goes through this shown state instead of calling onBack directly.
    val shown = rememberShown(onBack)
    fun dismissUi() { shown.targetState = false }

    // remember has no key, so the value is seeded once, and later changes to current do not
    // overwrite edits in progress.
    val value = remember { mutableStateOf(current ?: LogoPosition.DEFAULT) }
    // Captured at first composition, so initial focus stays on the originally selected chip even
    // after the user picks another.
    val startPin = remember { value.value.pin }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusSoon { focus } }
    val failed = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }

    // The saving flag drops repeat taps while a write is in flight; a null argument clears the
    // override.
    fun save(v: LogoPosition.Value?) {
        if (saving.value) return
        saving.value = true
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A thrown exception counts the same as a false result.
                runCatching { target.setPosition(context, v) }.getOrDefault(false)
            }
            // saving is cleared before the result is checked, so after a failure both buttons are
            // enabled again for a retry.
            saving.value = false
            failed.value = !ok
            // onChanged runs before the dialog starts hiding; the coroutine belongs to
            // rememberCoroutineScope and is cancelled if the dialog leaves composition first.
            if (ok) { onChanged(); dismissUi() }
        }
    }

    AppDialog(shown, ::dismissUi, "logoPosition", false, maxWidth = 460.dp) {
        // Caps the scrolling body at 72% of the screen height, for example 576dp on an 800dp
        // screen, so the buttons can be scrolled to on short screens.
        val maxDialogHeight = (LocalConfiguration.current.screenHeightDp * 0.72f).dp
        DialogTitleRow(stringResource(R.string.art_adjust_logo), onCloseAll) {
            SmallIconButton(Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.common_back), scheme.onBackground, ::dismissUi)
        }
        Column(
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = maxDialogHeight)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading value.value here makes the preview recompose on every chip or slider change.
            LogoPreview(hero, logo, value.value)
            Text(
                stringResource(if (logo == null) R.string.logo_pos_no_logo else R.string.logo_pos_hint),
                color = scheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 2.dp),
                fontSize = 12.sp,
            )

            Text(stringResource(R.string.logo_pos_position), color = scheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 2.dp, top = 2.dp),
                fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips appear in the declaration order of Pin.entries.
                LogoPosition.Pin.entries.forEach { pin ->
                    PinChip(text = label(pin), selected = value.value.pin == pin,
                        requester = if (pin == startPin) focus else null) {
                        // copy changes only the pin and keeps the current size fields.
                        value.value = value.value.copy(pin = pin)
                    }
                }
            }

            // The slider runs from 10 to 100 in steps of 1. Each change rebuilds the whole value
            // through LogoPosition.sized from the current pin and the new width, so the other
            // fields are whatever sized returns.
            ValueSlider(
                value = value.value.widthPct, range = 10..100, step = 1,
                showAccurateControls = true, label = stringResource(R.string.logo_pos_size),
                readout = { "$it%" }, onChange = { value.value = LogoPosition.sized(value.value.pin, it) },
            )

            // failed is set from every save result, so the message disappears on the next
            // successful attempt.
            if (failed.value) {
                Text(stringResource(R.string.logo_pos_failed), color = scheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 2.dp))
            }

            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top) {
                // Both buttons are disabled while saving; Reset sends null and Save sends the
                // edited value through the same save path.
                SecondaryButton(stringResource(R.string.logo_pos_reset), !saving.value, true,
                    onClick = { save(null) })
                PrimaryButton(stringResource(R.string.logo_pos_save), enabled = !saving.value,
                    compact = true, onClick = { save(value.value) })
            }
        }
    }
}
