/*
 * Builds the launcher's small control kit on Compose: buttons, chips, switches, segmented tabs, a
 * back link, text helpers and a one-line text field. Most clickable controls follow one pattern. A
 * remembered MutableInteractionSource is shared by hoverable, clickable and rememberHot, and the
 * resulting hot flag lights glideBorder, while controllerConfirm gives the gamepad's confirm
 * button the same action a tap runs. The three rectangular buttons only pick sizes and palette
 * colours and hand everything else to ButtonBody, and the chips take their colours from
 * chipColors. Colours come from LocalPalette, except in Note and Headline, which read
 * MaterialTheme.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.stores.formatBytes

/**
 * The body every button of the kit shares: a rounded surface that dips when pressed, lights its glide border while
 * hot, runs [onClick] on a tap, Enter or the gamepad's confirm button, and fills from the start edge up to
 * [progress] (0..1) when one is given. With [keepFocus] a disabled button stays focusable; it only stops acting.
 */
@Composable
private fun ButtonBody(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    fill: Color,
    ink: Color,
    edge: Color,
    minHeight: Dp,
    padding: PaddingValues,
    fontSize: TextUnit,
    icon: ImageVector? = null,
    progress: Float? = null,
    keepFocus: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // One source feeds hoverable, clickable, rememberHot and the pressed state below, so the dip
    // and the lit border respond to the same events; remember keeps the same source across
    // recompositions.
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    val pressed by source.collectIsPressedAsState()
    // Shrinks to 96% while pressed, but only when enabled, so a disabled button kept focusable by
    // keepFocus does not dip; it springs back to 1 on release.
    val press by animateFloatAsState(if (pressed && enabled) 0.96f else 1f, Motion.sp(0.6f), label = "press")
    // A null progress animates as 0, and values are clamped before animating, so 1.4 fills the
    // whole width and -0.2 fills none; animating the drawn fraction lets the bar glide between
    // reported values instead of jumping.
    val shown by animateFloatAsState((progress ?: 0f).coerceIn(0f, 1f), Motion.tw(300), label = "progress")
    // Dims fill, text and icon to 45% while disabled; the fill's own alpha is multiplied in, so
    // SecondaryButton's half-transparent fill drops to 0.225. The edge colour is not dimmed.
    val alpha = if (enabled) 1f else 0.45f
    // The enabled check lives in the action itself because with keepFocus the clickable stays
    // enabled; without this guard a tap or confirm on a disabled but focusable button would run
    // onClick.
    val act = { if (enabled) onClick() }
    // Order matters: the scale layer wraps everything so the border dips with the body; clip
    // precedes background and drawBehind so fill and bar are rounded; drawBehind follows
    // background, so the bar paints over the fill, e.g. a 200 px wide button at shown 0.4 gets an
    // 80 px band; a disabled button stays focusable only with keepFocus and then shows no
    // indication, while semantics still reports it disabled; padding comes last so it sits inside
    // the border and touch area.
    Row(
        modifier
            .graphicsLayer { scaleX = press; scaleY = press }
            .heightIn(min = minHeight)
            .clip(shape12)
            .background(fill.copy(alpha = fill.alpha * alpha))
            .drawBehind { if (progress != null) drawRect(p.signal.copy(alpha = 0.28f), size = size.copy(width = size.width * shown)) }
            .border(1.dp, edge, shape12)
            .glideBorder(hot && (enabled || keepFocus), shape12, p.signal)
            .hoverable(source)
            .clickable(source, if (enabled) LocalIndication.current else null, enabled || keepFocus, role = Role.Button, onClick = act)
            .semantics { if (!enabled) disabled() }
            .controllerConfirm(enabled, act)
            .padding(padding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no spoken name, as the text beside it names the button; both take the same
        // dimming.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), ink.copy(alpha = alpha))
        // Kept to one ellipsized line, so a long label is cut off rather than wrapping onto more
        // lines.
        Text(
            text,
            color = ink.copy(alpha = alpha),
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The main action of a screen or dialog, filled in the signal colour. [compact] is the smaller size for dialogs and
 * rows; [displayMode] the large one for a page's call to action. [leadingIcon] sits before the text.
 */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    compact: Boolean = false,
    displayMode: Boolean = false,
    leadingIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // displayMode is checked before compact, so with both set the height is 56 dp and the font 16
    // sp, yet the horizontal padding follows compact alone and is 14 dp. A transparent edge keeps
    // the 1 dp border in the chain without showing it.
    ButtonBody(
        text, enabled, modifier,
        fill = p.signal, ink = p.onSignal, edge = Color.Transparent,
        minHeight = if (displayMode) 56.dp else if (compact) 36.dp else 44.dp,
        padding = PaddingValues(horizontal = if (compact) 14.dp else 20.dp, vertical = 8.dp),
        fontSize = if (displayMode) 16.sp else if (compact) 13.sp else 14.sp,
        icon = leadingIcon,
        onClick = onClick,
    )
}

/**
 * A lesser action: an outlined button. [compact] is the smaller size; [selected] draws the text and outline in the
 * signal colour; [isFocused] keeps the button focusable while disabled, so focus placed on it by code stays there;
 * [progress] (0..1) fills the button like a bar while a job runs.
 */
@Composable
fun SecondaryButton(
    text: String,
    enabled: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    isFocused: Boolean = false,
    progress: Float? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // isFocused is passed as keepFocus, so a disabled button that code has focused keeps focus and
    // its lit border but ignores taps. selected only recolours ink and edge; the fill stays
    // surfaceVariant at half alpha.
    ButtonBody(
        text, enabled, modifier,
        fill = p.surfaceVariant.copy(alpha = 0.5f),
        ink = if (selected) p.signal else p.onSurface,
        edge = if (selected) p.signal else p.line,
        minHeight = if (compact) 36.dp else 44.dp,
        padding = PaddingValues(horizontal = if (compact) 12.dp else 18.dp, vertical = 6.dp),
        fontSize = if (compact) 13.sp else 14.sp,
        progress = progress,
        keepFocus = isFocused,
        onClick = onClick,
    )
}

/** An action of a store page's button row, at least [minWidth] wide; [destructive] draws it in the danger colour. */
@Composable
fun SpaceButton(
    label: String,
    enabled: Boolean = true,
    minWidth: Dp = 0.dp,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // Callers cannot pass a modifier; the only one is the minimum width, so buttons of a row can
    // share a width. destructive switches all three colours to the danger colour, at 0.14 alpha
    // for the fill and 0.5 for the edge.
    ButtonBody(
        label, enabled, Modifier.widthIn(min = minWidth),
        fill = if (destructive) p.danger.copy(alpha = 0.14f) else p.surfaceVariant,
        ink = if (destructive) p.danger else p.onSurface,
        edge = if (destructive) p.danger.copy(alpha = 0.5f) else p.line2,
        minHeight = 44.dp,
        padding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        fontSize = 14.sp,
        onClick = onClick,
    )
}

/**
 * A round icon-only action; [label] is its spoken name, and [tag] its key among the front end's pane items (see
 * [paneItem]).
 */
@Composable
fun IconAction(
    icon: ImageVector,
    label: String,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    val alpha = if (enabled) 1f else 0.45f
    // Tints the circle in the signal colour while hot, but only when enabled; a disabled action
    // keeps the plain fill, and its icon is dimmed through alpha instead.
    val fill by animateColorAsState(if (hot && enabled) p.signal.copy(alpha = 0.18f) else p.surfaceVariant, Motion.tw(150), label = "iconAction")
    // paneItem(tag) comes first so the tag covers the whole circle. Unlike ButtonBody there is no
    // keepFocus, so disabling also takes the action out of focus; the spoken name is set in
    // semantics because the icon inside has none.
    Box(
        Modifier
            .paneItem(tag)
            .size(44.dp)
            .clip(CircleShape)
            .background(fill)
            .glideBorder(hot && enabled, CircleShape, p.signal)
            .hoverable(source)
            .clickable(source, LocalIndication.current, enabled, role = Role.Button, onClick = onClick)
            .controllerConfirm(enabled, onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(20.dp), p.onSurface.copy(alpha = alpha))
    }
}

/** A small icon button, for a title row or a toolbar, drawing [icon] in [tint]. */
@Composable
fun SmallIconButton(icon: ImageVector, contentDescription: String, tint: Color, onClick: () -> Unit) {
    // Sized at 36 dp with a circular focus glide; the gamepad's confirm runs the same onClick as a
    // tap, and the icon itself carries the spoken name.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp).focusGlide(CircleShape).controllerConfirm(onClick = onClick),
        colors = IconButtonDefaults.iconButtonColors(contentColor = tint),
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp))
    }
}

/** The fill, ink and edge colours every chip of the kit shares; [accent] draws it in the signal colour. */
@Composable
private fun chipColors(accent: Boolean): Triple<Color, Color, Color> {
    // Callers destructure the Triple in the order fill, ink, edge; the accent fill is the signal
    // colour at 14%, while ink and edge use it at full strength.
    val p = LocalPalette.current
    return if (accent) Triple(p.signal.copy(alpha = 0.14f), p.signal, p.signal)
    else Triple(p.surfaceVariant, p.onSurface, p.line2)
}

/**
 * Corners of 99 dp are more than half the height of these chips (36 dp minimum for the clickable
 * ones), so the ends come out as full semicircles.
 */
private val chipShape = RoundedCornerShape(99.dp)

/** A chip that shows the state of an action under way, such as a running download; [accent] highlights it. */
@Composable
fun ActionChip(label: String, accent: Boolean) {
    // Display only: no click, focus or hot state, just the shared chip colours around a one-line
    // label.
    val (fill, ink, edge) = chipColors(accent)
    Text(
        label,
        modifier = Modifier
            .clip(chipShape)
            .background(fill)
            .border(1.dp, edge, chipShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = ink,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A chip that shows a setting's value and opens its menu; the arrow turns up while [open]. */
@Composable
fun ValueChip(text: String, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    // The open flag doubles as the accent, so the chip turns to the signal colour while its menu
    // is open.
    val (fill, ink, edge) = chipColors(open)
    // The arrow turns 180 degrees while open and back to 0 when closed; rotating through
    // graphicsLayer changes only drawing, not layout.
    val turn by animateFloatAsState(if (open) 180f else 0f, Motion.tw(200), label = "valueChipArrow")
    // glideBorder follows the hot flag only, not open; Role.DropdownList tells accessibility
    // services that the chip opens a list.
    Row(
        modifier
            .heightIn(min = 36.dp)
            .clip(chipShape)
            .background(fill)
            .border(1.dp, edge, chipShape)
            .glideBorder(hot, chipShape, p.signal)
            .hoverable(source)
            .clickable(source, LocalIndication.current, role = Role.DropdownList, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .padding(start = 14.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.Filled.ExpandMore, null, Modifier.size(18.dp).graphicsLayer { rotationZ = turn }, ink)
    }
}

/** The least width of a [NavChip]. */
val LocalChipMinWidth = compositionLocalOf { 64.dp }

/**
 * A chip that names a filter and shows its [value], and opens a menu of choices. [focused] draws the glide border
 * as if it had focus; [selected] draws it in the signal colour.
 */
@Composable
fun NavChip(label: String, value: String, focused: Boolean, selected: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    // selected drives both the accent colours and, further down, the selected semantics flag.
    val (fill, ink, edge) = chipColors(selected)
    // widthIn reads LocalChipMinWidth, so a parent can give a row of chips one minimum width
    // without passing it to each. The border lights when the chip's own source is hot or when the
    // caller passes focused, so a caller can light it without real focus on the chip.
    Row(
        Modifier
            .widthIn(min = LocalChipMinWidth.current)
            .heightIn(min = 36.dp)
            .clip(chipShape)
            .background(fill)
            .border(1.dp, edge, chipShape)
            .glideBorder(hot || focused, chipShape, p.signal)
            .hoverable(source)
            .clickable(source, LocalIndication.current, role = Role.DropdownList, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .semantics { this.selected = selected }
            .padding(start = 14.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label stays muted in every state; only the value takes the accent ink and ellipsizes
        // when space runs short.
        Text(label, color = p.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        Text(value, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.Filled.ExpandMore, null, Modifier.size(18.dp), ink)
    }
}

/** A small tag of [text] in [color]. */
@Composable
fun Pill(text: String, color: Color) {
    // All three colours come from the one color: 14% alpha for the fill, 40% for the outline and
    // full strength for the text.
    Text(
        text,
        modifier = Modifier
            .clip(chipShape)
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.4f), chipShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** A switch in the theme's colours; [label] is its spoken name. The gamepad's confirm button flips it too. */
@Composable
fun ToggleSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    label: String? = null,
    modifier: Modifier = Modifier,
    onCheckedChange: (Boolean) -> Unit,
) {
    val p = LocalPalette.current
    // The switch's own onCheckedChange covers taps. The gamepad path sends !checked from the
    // current parameter, so it relies on the caller feeding the new value back; while checked
    // stays unchanged, every confirm reports the same value. The spoken name is set only when
    // label is non-null.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier
            .focusGlide(chipShape)
            .controllerConfirm(enabled) { onCheckedChange(!checked) }
            .semantics { if (label != null) contentDescription = label },
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = p.onSignal,
            checkedTrackColor = p.signal,
            uncheckedThumbColor = p.onSurfaceVariant,
            uncheckedTrackColor = p.surfaceVariant,
            uncheckedBorderColor = p.line,
        ),
    )
}

/** A plain on/off switch that reports its new state to [onChange]. */
@Composable
fun Toggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Enabled, unlabelled and with no extra modifier.
    ToggleSwitch(checked, onCheckedChange = onChange)
}

/** A row of tabs named by [items]; the one at [selected] is picked, and [onSelect] gets the index of a tab tapped. */
@Composable
fun TabStrip(items: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) =
    SegmentedTabs(items.withIndex().map { it.index to it.value }, selected, modifier, onSelect = onSelect)

/**
 * A row of segments, one for each of [options] (value to label), with [selected] lit; picking one calls [onSelect].
 * [tags] gives each segment's extra modifier, by value.
 */
@Composable
fun <T> SegmentedTabs(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    tags: (T) -> Modifier = { Modifier },
    onSelect: (T) -> Unit,
) {
    val p = LocalPalette.current
    Row(
        modifier
            .clip(shape12)
            .background(p.surfaceVariant)
            .border(1.dp, p.line2, shape12)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The remember calls inside the loop are tied to each segment's position, so interaction
        // state follows the slot if the list is reordered. Selection compares values with equals,
        // so two options with equal values are both lit and both pick that value.
        options.forEach { (value, label) ->
            val on = value == selected
            val source = remember { MutableInteractionSource() }
            val hot = rememberHot(source)
            // Fill and ink animate together, so the picked segment fades to the signal colour
            // while the previous one fades back.
            val fill by animateColorAsState(if (on) p.signal else Color.Transparent, Motion.tw(180), label = "segment")
            val ink by animateColorAsState(if (on) p.onSignal else p.onSurface, Motion.tw(180), label = "segmentInk")
            // One lambda serves the tap and the gamepad confirm, both picking this segment's
            // value.
            val pick = { onSelect(value) }
            // tags(value) starts the chain, so a caller's per-segment modifier sits outside the
            // clip, fill and border.
            Box(
                tags(value)
                    .heightIn(min = 36.dp)
                    .clip(shape12)
                    .background(fill)
                    .glideBorder(hot, shape12, p.signal)
                    .hoverable(source)
                    .clickable(source, LocalIndication.current, role = Role.Tab, onClick = pick)
                    .controllerConfirm(onClick = pick)
                    .semantics { this.selected = on }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A link back to the page [label] names, with a back arrow; [compact] is the smaller size for a top bar. */
@Composable
fun BackLink(label: String, compact: Boolean = false, onClick: () -> Unit) {
    val p = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    // The link has no fill; it shows hot state only by turning ink and arrow to the signal colour
    // and by the glide border.
    val ink by animateColorAsState(if (hot) p.signal else p.onSurfaceVariant, Motion.tw(150), label = "backLink")
    Row(
        Modifier
            .heightIn(min = if (compact) 36.dp else 44.dp)
            .clip(shape12)
            .glideBorder(hot, shape12, p.signal)
            .hoverable(source)
            .clickable(source, LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The auto-mirrored arrow points the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(if (compact) 18.dp else 20.dp), ink)
        Text(label, color = ink, fontSize = if (compact) 13.sp else 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A muted line of explanation. */
@Composable
fun Note(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
}

/** The heading of a page section. */
@Composable
fun Headline(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Text of a dialog, in [style]. */
@Composable
fun AdbText(text: String, style: TextStyle = LocalTextStyle.current) {
    // style defaults to LocalTextStyle.current, so inside a dialog's text slot the text takes that
    // slot's style.
    Text(text, style = style)
}

/**
 * A one-line text field of a dialog. [keyboardType] and [imeAction] set the keyboard; its action key runs
 * [onKeyboardAction]. An empty [label] shows none; [contentDescription] names the field for accessibility. With
 * [autoFocus] the field takes focus when it appears.
 */
@Composable
fun AdbTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    contentDescription: String? = null,
    onKeyboardAction: () -> Unit,
    autoFocus: Boolean,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so it fires once when the field first composes with autoFocus set; focusSoon
    // gets a lambda returning this field's requester.
    if (autoFocus) LaunchedEffect(Unit) { focusSoon { focus } }
    // An empty label removes the label slot rather than showing empty text. onAny sends every
    // keyboard action key, whatever imeAction was set, to onKeyboardAction; singleLine keeps Enter
    // from adding a line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        label = if (label.isEmpty()) null else ({ Text(label) }),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onKeyboardAction() }),
        shape = shape12,
    )
}

/** A storage size in bytes as text, such as "1.5 GB" or "512 MB". */
fun gb(bytes: Long): String = formatBytes(bytes)

/** Opens [url] in the browser. */
fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application
    // context. Uri.parse does not check the text, and if no app handles the view intent,
    // startActivity throws ActivityNotFoundException to the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
