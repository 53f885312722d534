/*
 * Implements the step popover, a panel that opens beside an anchor rectangle over a dimmed screen.
 * Steps holds the single open StepAsk as snapshot state; StepOut, placed once over the window,
 * watches it, first folds any step still shown, then runs one Animatable clock in milliseconds up
 * to the new step's span. Everything that moves reads that one clock: panelShown drives the dim,
 * fade and scale over PANEL_MS, and stepItem starts each item's rise from PANEL_MS / 2 at
 * STAGGER_MS intervals. Folding runs the clock linearly back to zero, so the items leave in
 * reverse order and the panel closes last. StepChoice and AskChoice are the rows placed inside a
 * step; they react to hover, tap and the controller's confirm button.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** How long the panel takes to open, how long each item takes to rise, and how far apart items start (ms). */
private const val PANEL_MS = 180
private const val ITEM_MS = 220
private const val STAGGER_MS = 45

/** The open step popover: [ask] shows one, [fold] closes it. [StepOut] draws it. */
object Steps {
    /** The step that is open, or null. */
    var step by mutableStateOf<StepAsk?>(null)
        /**
         * Only ask and fold change the step; StepOut reacts to each new value by identity.
         */
        private set

    /** Opens [step] in place of any open one. */
    fun ask(step: StepAsk) {
        // Replacing one step with another makes StepOut fold the old one completely before it
        // opens this one.
        this.step = step
    }

    /** Closes the open step. */
    fun fold() {
        // After the fold, StepOut hands the focus back to the front end's last pane item.
        step = null
    }
}

/** Which side of its anchor a step opens on. */
enum class StepSide { Left, Right }

/**
 * A step popover to open: it steps out of the anchor [at] (root coordinates) on [side], [width] wide, with
 * corners of [radius], ringed in [accent]. [header] and [icon] head it; [content] fills it. [step] is the
 * number of staggered items ([StepOutScope.stepItem]) the content has, which times their rise and fold.
 */
class StepAsk(
    val at: Rect,
    val side: StepSide,
    val accent: Color,
    val step: Int,
    val width: Dp = 320.dp,
    val radius: Dp = 16.dp,
    val header: (@Composable () -> Unit)? = null,
    val icon: (@Composable RowScope.() -> Unit)? = null,
    val content: @Composable StepOutScope.() -> Unit = {},
)

/** The clock time (ms) the step's opening runs to: its last item has risen by then. */
private val StepAsk.span: Int get() = PANEL_MS / 2 + (step.coerceAtLeast(1) - 1) * STAGGER_MS + ITEM_MS

/** How far the panel is open at [clock], 0..1. */
private fun panelShown(clock: Float): Float = FastOutSlowInEasing.transform((clock / PANEL_MS).coerceIn(0f, 1f))

/**
 * What a step's content sees: whether the step is [open] (false while it folds), the requester [first] that
 * gets the focus when it opens, and the height [maxHeight] the panel may take.
 */
class StepOutScope internal constructor(
    internal val ask: StepAsk,
    val open: Boolean,
    val first: FocusRequester,
    val maxHeight: Dp,
    private val clock: () -> Float,
) {
    /** [modifier] as the [index]-th item of the step: it rises in after the ones before it and folds before them. */
    fun stepItem(modifier: Modifier, index: Int): Modifier = modifier.stepItem(index)

    /** This modifier as the [index]-th item of the step (see the other form). */
    @JvmName("stepItemOn")
    fun Modifier.stepItem(index: Int): Modifier = graphicsLayer {
        // The index is clamped to 0..step-1, so any extra items share the last item's timing. With
        // step 3, item 2 starts at 90 + 2 × 45 = 180 ms and finishes at 400 ms, which is exactly
        // the step's span.
        val start = PANEL_MS / 2 + index.coerceIn(0, (ask.step - 1).coerceAtLeast(0)) * STAGGER_MS
        // Progress runs 0..1 over ITEM_MS after the start. As the clock falls during a fold, items
        // with later starts reach 0 first, which is why they fold before the earlier ones.
        val p = FastOutSlowInEasing.transform(((clock() - start) / ITEM_MS).coerceIn(0f, 1f))
        // Only layer properties change, and clock() is read inside the layer block, so the
        // animation redraws the item without recomposing it.
        alpha = p
        // Items come out of the anchor's side.
        translationX = (1f - p) * 12.dp.toPx() * if (ask.side == StepSide.Left) 1f else -1f
    }
}

/** The step's title, its first item, in the step's accent. */
@Composable
fun StepOutScope.StepTitle(title: String) {
    // Using index 0 makes the title rise first and fold last, in the accent set on the step.
    Text(
        title,
        modifier = Modifier.stepItem(0).padding(start = 4.dp, top = 2.dp, bottom = 8.dp),
        color = ask.accent,
        fontFamily = DisplayFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        letterSpacing = 0.14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The step's choices, one under another; scrolls when they outgrow the panel. */
@Composable
fun StepList(content: @Composable ColumnScope.() -> Unit) {
    // The panel caps its height at the room left below it, so a long list scrolls inside the panel
    // rather than growing it.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/**
 * One choice of a step: [label] with an optional leading [icon] and trailing [value], a check when
 * [selected], red when [danger]. Picked by tap or the confirm button while [open].
 */
@Composable
fun StepChoice(
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    icon: ImageVector? = null,
    value: String? = null,
    selected: Boolean = false,
    open: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    // The highlight is shown only while the step is open, so a choice in a folding step never
    // lights up.
    val hot = rememberHot(source) && open
    // Danger wins over selected: a selected danger choice is still tinted red.
    val tint = when {
        danger -> palette.danger
        selected -> palette.signal
        else -> palette.onBackground
    }
    val mark = if (danger) palette.danger else palette.signal
    // Fill is strongest when hot (0.16), lighter for selected or danger choices (0.08), and
    // otherwise transparent; changes fade over 140 ms.
    val fill by animateColorAsState(
        when {
            hot -> mark.copy(alpha = 0.16f)
            selected || danger -> mark.copy(alpha = 0.08f)
            else -> Color.Transparent
        },
        Motion.tw(duration = 140),
        label = "stepChoice",
    )
    // Tap and confirm are both gated on open, and the row drops to 0.45 alpha when not open, so a
    // folding step cannot be picked from. Clip comes before background, so the fill follows
    // shape12.
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(shape12)
            .background(fill)
            .glideBorder(hot, shape12, mark)
            .hoverable(source)
            .clickable(
                interactionSource = source, indication = LocalIndication.current,
                enabled = open, role = Role.Button, onClick = onClick,
            )
            .controllerConfirm(open, onClick)
            .alpha(if (open) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        // With fill set to false, the label can shrink and end in an ellipsis, leaving room for
        // the value and the check mark.
        Text(
            label,
            modifier = Modifier.weight(1f, fill = false),
            color = tint,
            fontFamily = BodyFont,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (value != null) Text(value, color = palette.onSurfaceVariant, fontFamily = BodyFont, fontSize = 12.sp)
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.signal)
    }
}

/** A choice of a question step: [text] over the line [sub], marked in [accent]; [danger] sets the text in it too. */
@Composable
fun AskChoice(text: String, sub: String, accent: Color, danger: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    // Unlike StepChoice, this takes no open flag, so its highlight and click do not depend on the
    // step's state.
    val hot = rememberHot(source)
    // The accent tint rises from 0.06 to 0.18 alpha while the choice is hot.
    val fill by animateColorAsState(
        accent.copy(alpha = if (hot) 0.18f else 0.06f), Motion.tw(duration = 140), label = "askChoice",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape12)
            .background(fill)
            .glideBorder(hot, shape12, accent)
            .hoverable(source)
            .clickable(
                interactionSource = source, indication = LocalIndication.current,
                role = Role.Button, onClick = onClick,
            )
            .controllerConfirm(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A thin accent bar runs down the leading edge, at least 28 dp tall.
        Box(Modifier.width(3.dp).heightIn(min = 28.dp).clip(CircleShape).background(accent))
        Column {
            // Only danger choices set the main text in the accent; others use the normal text
            // colour.
            Text(
                text,
                color = if (danger) accent else palette.onBackground,
                fontFamily = DisplayFont,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Text(sub, color = palette.onSurfaceVariant, fontFamily = BodyFont, fontSize = 11.sp)
        }
    }
}

/**
 * Draws [step] (by default the open [Steps.step]) next to its anchor, over a dimmed screen, and animates it
 * in and out; a tap outside it, the back button or B runs [fold]. When it has folded, the focus goes back to
 * the front end's last pane item. Place it once, over the whole window, above the pages.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun StepOut(step: StepAsk? = Steps.step, fold: () -> Unit = Steps::fold) {
    // This is the step being drawn. It lags behind step while an old step folds, and is null once
    // nothing is shown.
    var shown by remember { mutableStateOf<StepAsk?>(null) }
    // The clock counts in milliseconds along the opening timeline, from 0 to the step's span.
    val clock = remember { Animatable(0f) }
    val front = LocalFrontFocus.current
    // A new step cancels any run still in progress, and the clock carries on from whatever value
    // it had reached.
    LaunchedEffect(step) {
        val old = shown
        if (old != null && old !== step) {
            // The open step folds back first, its items in reverse order.
            clock.animateTo(0f, Motion.tw(duration = clock.value.roundToInt(), easing = LinearEasing))
            shown = null
            // The focus is handed back only when nothing replaces the folded step; front.last
            // indexes front.items.
            if (step == null) front?.last?.let { front.items[it] }?.let { focusSoon { it } }
        }
        if (step != null) {
            shown = step
            // The duration is the time left to the span: with a span of 90 + 2 × 45 + 220 = 400
            // and the clock at 150, it takes 250 ms. The value is floored at 0 so the duration is
            // never negative.
            clock.animateTo(
                step.span.toFloat(),
                Motion.tw(duration = (step.span - clock.value).roundToInt().coerceAtLeast(0), easing = LinearEasing),
            )
        }
    }
    // With no step shown, nothing is drawn, including the dim.
    val ask = shown ?: return
    // This is false while the shown step folds, which disables the back handler, the tap outside,
    // controller back and the choices.
    val open = ask === step
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // Each new step gets its own requesters and holds flag.
    val first = remember(ask) { FocusRequester() }
    val items = remember(ask) { FocusRequester() }
    val panel = remember(ask) { FocusRequester() }
    var holds by remember(ask) { mutableStateOf(false) }
    // This is StepOut's own position in the root; subtracting it turns the anchor's root
    // coordinates into local ones.
    var origin by remember { mutableStateOf(Offset.Zero) }
    BackHandler(enabled = open, onBack = fold)
    LaunchedEffect(ask) {
        // Waiting a frame lets the content attach the requesters. requestFocus throws on one that
        // is not attached, hence the runCatching.
        withFrameNanos { }
        // The content's first item takes the focus; else its first focusable one; else the panel itself,
        // so that B and the back button still reach it.
        if (runCatching { first.requestFocus() }.isFailure) runCatching { items.requestFocus() }
        withFrameNanos { }
        // After one more frame, the panel takes the focus only if nothing inside it already has.
        if (!holds) runCatching { panel.requestFocus() }
    }
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInRoot() }) {
        val margin = 12.dp
        val anchor = ask.at.translate(-origin)
        // The width is capped to the screen less both margins: 320 dp on a 300 dp screen gives 276
        // dp.
        val width = ask.width.coerceAtMost(maxWidth - margin * 2)
        val (x, y) = with(density) {
            val marginPx = margin.toPx()
            val widthPx = width.toPx()
            val gapPx = 8.dp.toPx()
            // On the left side, the panel's right edge sits 8 dp short of the anchor; on the right
            // side, its left edge sits 8 dp past it.
            val left = if (ask.side == StepSide.Left) anchor.left - gapPx - widthPx else anchor.right + gapPx
            // Level with the anchor's top, but never lower than mid-screen, so the panel has room below.
            left.coerceIn(marginPx, (constraints.maxWidth - widthPx - marginPx).coerceAtLeast(marginPx)) to
                anchor.top.coerceIn(marginPx, (constraints.maxHeight / 2f).coerceAtLeast(marginPx))
        }
        // This is the height from the panel's top to the bottom margin. It caps the panel and is
        // passed to the content as maxHeight.
        val room = with(density) { (constraints.maxHeight - y).toDp() } - margin
        // The scope reads the clock through a lambda, so the item layers pick up each frame at
        // draw time.
        val scope = StepOutScope(ask, open, first, room) { clock.value }
        val shape = RoundedCornerShape(ask.radius)
        // The dim follows the panel's opening. The tap detector is keyed on open, so it restarts
        // with the current value, and a tap outside folds the step only while it is open.
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind { drawRect(Color.Black.copy(alpha = 0.3f * panelShown(clock.value))) }
                .pointerInput(open) { detectTapGestures { if (open) fold() } },
        )
        Box(
            Modifier
                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .width(width)
                .heightIn(max = room)
                .graphicsLayer {
                    // The panel opens over the first PANEL_MS of the clock; at 90 ms the eased
                    // value is past 0.5.
                    val p = panelShown(clock.value)
                    alpha = p
                    // The panel grows from 94% to full size as it opens.
                    scaleX = 0.94f + 0.06f * p
                    scaleY = scaleX
                    // Scaling pivots on the top corner that faces the anchor, so the panel grows
                    // out of it.
                    transformOrigin = TransformOrigin(if (ask.side == StepSide.Left) 1f else 0f, 0f)
                    shadowElevation = 12.dp.toPx() * p
                    this.shape = shape
                    clip = true
                }
                // Taps on the panel stay on it instead of folding it.
                .pointerInput(Unit) { detectTapGestures { } }
                .controllerBack { if (open) fold() }
                .onFocusChanged { holds = it.hasFocus }
                .focusRequester(panel)
                // Focus stays inside the panel while it is open.
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusTarget(),
        ) {
            // The items requester sits on a focus group, so requesting it moves the focus to the
            // first focusable item inside.
            Column(
                Modifier
                    .background(palette.elevated)
                    .border(1.5.dp, ask.accent.copy(alpha = 0.55f), shape)
                    .focusRequester(items)
                    .focusGroup()
                    .padding(12.dp),
            ) {
                CompositionLocalProvider(LocalContentColor provides palette.onBackground) {
                    // The header row is laid out only when there is a header or an icon, so a bare
                    // step has no empty gap at the top.
                    if (ask.header != null || ask.icon != null) {
                        Row(
                            Modifier.padding(start = 4.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            ask.header?.invoke()
                            ask.icon?.invoke(this)
                        }
                    }
                    // The content is drawn with a scope rebuilt on each layout, carrying the
                    // current open flag and the room available.
                    ask.content(scope)
                }
            }
        }
    }
}
