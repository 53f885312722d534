/*
 * Provides the app's dialogs and menus, drawn in LocalPalette colours and closable with the
 * gamepad's B through controllerBack. AppDialog is driven by a MutableTransitionState from
 * rememberShown: the caller sets targetState to false to animate the card out, and rememberShown's
 * effect calls onHidden once that exit is idle, when the caller can remove the dialog. GlideDialog
 * and GlideAlertDialog instead play a one-shot riseIn entrance. ConfirmDialog and AnchoredMenu
 * both move the first focus through focusSoon, to Cancel and to whichever item carries the menu's
 * first requester.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.taldevik.launcher.R
import kotlinx.coroutines.flow.first

/**
 * The shown state of an [AppDialog]: it starts hidden and animates in at once. Setting `targetState = false`
 * animates the dialog out, and [onHidden] runs once that exit has finished.
 */
@Composable
fun rememberShown(onHidden: () -> Unit): MutableTransitionState<Boolean> {
    // Starting at false with target true makes AnimatedVisibility play the enter animation from
    // the first frame; remember without keys keeps one state per call site.
    val shown = remember { MutableTransitionState(false).apply { targetState = true } }
    // The effect below starts only once, so it reads onHidden through this updated state and
    // always calls the latest lambda.
    val hidden by rememberUpdatedState(onHidden)
    LaunchedEffect(shown) {
        // Suspends until the transition rests with target false, that is, until the exit has
        // finished; first completes at that moment, so hidden runs at most once. At the start the
        // state is moving toward true, so the condition is false and nothing fires.
        snapshotFlow { shown.isIdle && !shown.targetState }.first { it }
        hidden()
    }
    return shown
}

/**
 * The app's modal card: it scales and fades in and out with [shown] (see [rememberShown]), at most [maxWidth]
 * wide, tagged [testTag]. Back, the gamepad's B and, where [dismissOnOutside], a tap beside the card run
 * [onDismiss].
 */
@Composable
fun AppDialog(
    shown: MutableTransitionState<Boolean>,
    onDismiss: () -> Unit,
    testTag: String,
    dismissOnOutside: Boolean = true,
    maxWidth: Dp = 560.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth is off, so the card's own width limit decides its width instead of
    // the platform's dialog width. Back and outside taps go straight to onDismiss; the exit
    // animation plays only when the caller sets targetState to false.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = dismissOnOutside),
    ) {
        val palette = LocalPalette.current
        // Only the content animates; the Dialog window itself stays as long as AppDialog is
        // composed.
        AnimatedVisibility(
            visibleState = shown,
            enter = fadeIn(Motion.tw(180)) + scaleIn(Motion.tw(220), initialScale = 0.92f),
            exit = fadeOut(Motion.tw(140)) + scaleOut(Motion.tw(140), targetScale = 0.96f),
        ) {
            // padding comes before widthIn, so the 24 dp margin lies outside the width cap: in a
            // 400 dp window the card is 352 dp wide, and in a 1000 dp window it stops at 560 dp.
            // controllerBack and the test tag sit on the card itself.
            Surface(
                modifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .controllerBack(onDismiss)
                    .testTag(testTag),
                shape = shape16,
                color = palette.surface,
                contentColor = palette.onSurface,
                border = BorderStroke(1.dp, palette.line),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
            }
        }
    }
}

/** The heading of an [AppDialog]: [leading] (an icon or a back button), the [title], and a close button. */
@Composable
fun DialogTitleRow(title: String, onClose: () -> Unit, leading: @Composable () -> Unit = {}) {
    val palette = LocalPalette.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // weight(1f) gives the title the space left after leading and the close button, keeping
        // the button at the end; long titles wrap to two lines, then ellipsize.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = palette.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onClose, modifier = Modifier.focusGlide(CircleShape)) {
            Icon(Icons.Filled.Close, stringResource(R.string.common_close), tint = palette.onSurfaceVariant)
        }
    }
}

/** Content that scales and fades in through [Motion] when it first shows. */
private fun Modifier.riseIn(): Modifier = composed {
    // composed gives each element its own Animatable, which starts at 0 and is animated to 1 once,
    // when the element first composes.
    val rise = remember { Animatable(0f) }
    LaunchedEffect(Unit) { rise.animateTo(1f, Motion.tw(220)) }
    graphicsLayer {
        alpha = rise.value
        // Scale runs from 0.94 to 1 while alpha runs from 0 to 1; halfway, at 0.5, the content is
        // at 97% size and half opaque.
        scaleX = 0.94f + 0.06f * rise.value
        // Reads the scaleX just set in this layer scope, so both axes stay equal.
        scaleY = scaleX
    }
}

/**
 * A dialog window for content of its own: it rises in through [Motion], and the gamepad's B runs
 * [onDismissRequest] like back does.
 */
@Composable
fun GlideDialog(onDismissRequest: () -> Unit, properties: DialogProperties, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        // riseIn and controllerBack wrap the whole FocusGlideHost, so the entrance and the B key
        // cover all of the content.
        FocusGlideHost(Modifier.riseIn().controllerBack(onDismissRequest)) { content() }
    }
}

/** A Material alert dialog in the app's palette that rises in through [Motion] and closes on the gamepad's B. */
@Composable
fun GlideAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    properties: DialogProperties = DialogProperties(),
) {
    val palette = LocalPalette.current
    // The caller's modifier comes first, with riseIn and controllerBack after it; the title takes
    // onSurface and the body text the muted onSurfaceVariant.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.riseIn().controllerBack(onDismissRequest),
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = shape16,
        containerColor = palette.surface,
        titleContentColor = palette.onSurface,
        textContentColor = palette.onSurfaceVariant,
        properties = properties,
    )
}

/**
 * Asks to confirm: [title], [message], Cancel and [confirmLabel]. Focus starts on Cancel, so a stray press does
 * not confirm.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val cancel = remember { FocusRequester() }
    // The focus request lives in the dismissButton slot, next to the Cancel button that carries
    // the requester, and fires once when that slot first composes.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) { Text(confirmLabel) }
        },
        dismissButton = {
            LaunchedEffect(Unit) { focusSoon { cancel } }
            TextButton(onClick = onDismiss, modifier = Modifier.focusRequester(cancel).focusGlide(CircleShape)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/**
 * A drop-down menu anchored to the box it sits in, beside the element that opens it. [ariaLabel] names it for
 * accessibility, [note] is shown above the items, and [minWidth] keeps it at least 200 dp wide. The content gets
 * the requester of the item that takes focus when the menu opens.
 */
@Composable
fun AnchoredMenu(
    open: Boolean,
    onClose: () -> Unit,
    ariaLabel: String? = null,
    note: String? = null,
    minWidth: Boolean = false,
    content: @Composable ColumnScope.(firstItemFocus: FocusRequester) -> Unit,
) {
    val palette = LocalPalette.current
    // One requester per menu; content receives it and attaches it to the item that should take
    // focus, for example through MenuItem's focusRequester.
    val first = remember { FocusRequester() }
    // minWidth is a flag rather than a size: true means at least 200 dp. ariaLabel becomes the
    // pane title for accessibility, and controllerBack closes the menu as onDismissRequest does.
    DropdownMenu(
        expanded = open,
        onDismissRequest = onClose,
        modifier = Modifier
            .then(if (minWidth) Modifier.widthIn(min = 200.dp) else Modifier)
            .semantics { if (ariaLabel != null) paneTitle = ariaLabel }
            .controllerBack(onClose),
        shape = shape12,
        containerColor = palette.elevated,
        border = BorderStroke(1.dp, palette.line),
    ) {
        // Sits inside the menu content, which composes when the menu opens, so focus moves to the
        // first item on opening.
        LaunchedEffect(Unit) { focusSoon { first } }
        if (note != null) {
            // Capped at 280 dp so a long note wraps instead of widening the menu.
            Text(
                note,
                modifier = Modifier.widthIn(max = 280.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                color = palette.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        content(first)
    }
}

/** An item of an [AnchoredMenu]: [label], a [detail] line under it, and a check while [selected]. */
@Composable
fun MenuItem(
    label: String,
    selected: Boolean = false,
    detail: String? = null,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // A selected item shows three cues at once: signal-coloured text, semibold weight and a
    // trailing check; the requester is attached only when one is passed.
    DropdownMenuItem(
        text = {
            Column {
                Text(
                    label,
                    color = if (selected) palette.signal else palette.onSurface,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (detail != null) Text(detail, color = palette.onSurfaceVariant, fontSize = 12.sp)
            }
        },
        onClick = onClick,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusGlide(shape12)
            .controllerConfirm(onClick = onClick),
        trailingIcon = if (selected) {
            { Icon(Icons.Filled.Check, contentDescription = null, tint = palette.signal) }
        } else null,
    )
}

/** A menu item in the palette's look: a tint and ring while hovered, focused, pressed or [focused]. */
@Composable
fun StyledMenuItem(label: String, focused: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    // The item counts as hot when the caller marks it focused or its own source reports hot, and
    // that one flag drives the tint, the text colour and the border together.
    val hot = focused || rememberHot(source)
    val tint by animateColorAsState(
        if (hot) palette.signal.copy(alpha = 0.14f) else Color.Transparent, Motion.tw(120), label = "menuItem",
    )
    // The source is handed to DropdownMenuItem so its own hover, press and focus events reach
    // rememberHot. Padding precedes clip and background, so the tint is inset 6 dp from the menu's
    // sides.
    DropdownMenuItem(
        text = { Text(label, color = if (hot) palette.onSurface else palette.onSurfaceVariant, fontSize = 14.sp) },
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .clip(shape12)
            .background(tint)
            .glideBorder(hot, shape12, palette.signal)
            .controllerConfirm(onClick = onClick),
        interactionSource = source,
    )
}
