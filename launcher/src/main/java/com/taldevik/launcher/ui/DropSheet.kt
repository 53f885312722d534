/*
 * Draws a panel that drops from the top edge out of a trigger pill, driving it from the
 * animatables and flags held in a DropSheetState. A LaunchedEffect keyed on state.open plays the
 * open, close or reset animations, unless a drag has already settled them. Row scrolling is routed
 * through a nested-scroll connection into beginDrag, follow and settle on the state. The scrim,
 * back, the close button, DPAD up on the chips and focus walking out to the trigger each call one
 * local close(). The trigger writes its measured bounds into pillBounds, and the next composition
 * derives the panel height, ride distance, chip placement and pull-handle position from them.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private const val DROP_PIECES = 12

/** Remembers a [DropSheetState] bound to this composition's coroutine scope. */
@Composable
fun rememberDropSheetState(): DropSheetState {
    // rememberCoroutineScope already returns the same scope across recompositions, so the state
    // built from it once stays bound to that scope for the composition's life.
    val scope = rememberCoroutineScope()
    // Plain remember, not a saveable one, so the state lives only as long as this composition
    // does.
    return remember { DropSheetState(scope) }
}

/**
 * A tabbed sheet that drops down from the top edge, joined to the trigger button it opens from.
 *
 * The sheet can be dragged closed through nested scrolling of its rows, flung closed, closed by
 * back, by tapping the scrim, or with the close button. Bumpers switch tabs, and moving focus left
 * out of the sheet back onto the trigger closes it.
 *
 * @param state the sheet's state -- see [rememberDropSheetState].
 * @param tabs `(title, chip label)` per tab.
 * @param sheetProgress progress of a competing sheet; the trigger fades out as it rises and is only
 * interactive below 0.5.
 * @param button the trigger content, told whether it is currently interactive.
 * @param rows content for a tab, given the tab's title.
 */
@Composable
fun BoxWithConstraintsScope.DropSheet(
    state: DropSheetState,
    tabs: List<Pair<String, String>>,
    sheetProgress: () -> Float = { 0f },
    button: @Composable (interactive: Boolean) -> Unit,
    rows: @Composable (title: String) -> Unit,
) {
    val density = LocalDensity.current
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val inputModeManager = LocalInputModeManager.current
    val narrowPane = LocalNarrowPane.current
    // Keyed on the tab count so a changed count gets a fresh list of the same length, because
    // state.tab indexes into it directly for every focus request below.
    val chipRequesters = remember(tabs.size) { List(tabs.size) { FocusRequester() } }
    // Attached to the trigger box, so the sheet can hand focus back there on close or on a left
    // exit.
    val buttonRequester = remember { FocusRequester() }
    // set when focus leaves the sheet leftwards onto the trigger; the trigger then closes the sheet
    val buttonLostFocus = remember { BooleanArray(1) }
    // the trigger's bounds in the parent, once measured
    val pillBounds = remember { mutableStateOf<Rect?>(null) }
    // The nested-scroll connection, the focus exit lambda and the trigger's focus callback are
    // created once and outlive recompositions; reading open through this holder gives them the
    // current value instead of the one captured when they were built.
    val openState = rememberUpdatedState(state.open)
    // Runs during composition so a shrunk tab list never leaves an index past the end; it falls
    // back to the first tab, e.g. tab 4 with three tabs becomes 0, not 2.
    if (state.tab > tabs.lastIndex) state.tab = 0

    // hands focus back to the trigger, for keyboard/controller navigation only
    fun focusButton() {
        // requestFocus throws when the requester has no attached focus target, which can happen
        // while the trigger is not composed or not focusable, so failures are swallowed.
        if (inputModeManager.inputMode == InputMode.Keyboard) runCatching { buttonRequester.requestFocus() }
    }

    // Returning early when already closed lets every close path call this freely without
    // re-requesting focus or re-writing state.
    fun close() {
        if (!state.open) return
        state.open = false
        focusButton()
    }

    // leaving the app with the sheet up resets it
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner swaps the observer; onDispose removes it, so no stale
    // observer keeps calling reset on this state.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && (state.open || state.shown || state.engaged)) state.reset()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Each change of open cancels the previous run, so closing halfway through the open animation
    // starts the close branch from wherever the animatables currently are.
    LaunchedEffect(state.open) {
        // The flag is cleared here so the next change of open, from a tap or key, takes the
        // animated path again.
        if (state.settledByDrag) {
            // a drag already drove the sheet to its end state; only focus is left to do
            state.settledByDrag = false
            if (state.open) {
                if (inputModeManager.inputMode == InputMode.Keyboard) {
                    // Waits one frame so the chips composed by the settled drag are attached
                    // before focus is requested.
                    withFrameNanos { }
                    runCatching { chipRequesters[state.tab].requestFocus() }
                }
            } else focusButton()
            return@LaunchedEffect
        }
        // a live drag owns the animations until it settles
        if (state.engaged) return@LaunchedEffect
        state.cancelDrag()
        // shown is set before any animation starts so the panel and scrim enter composition at
        // value 0 and animate in visibly.
        if (state.open) {
            state.lipBack = false
            state.shown = true
            coroutineScope {
                // sink drives the scrim alpha and lift drives how far the panel has dropped; the
                // two run together under one coroutineScope.
                launch { state.sink.animateTo(1f, Motion.tw(220)) }
                launch { state.lift.animateTo(1f, Motion.tw(240)) }
                // Each piece starts Motion.ms(40 * index) later than the first, e.g.
                // Motion.ms(200) for index 5, giving a staggered reveal; pieces[0] also fades in
                // the chip row.
                state.pieces.forEachIndexed { index, piece ->
                    launch {
                        delay(Motion.ms(40 * index))
                        piece.animateTo(1f, Motion.tw(220))
                    }
                }
                // This runs alongside the launched animations: it waits one frame so the chips
                // exist, then focuses the current one while the panel is still dropping.
                if (inputModeManager.inputMode == InputMode.Keyboard) {
                    withFrameNanos { }
                    runCatching { chipRequesters[state.tab].requestFocus() }
                }
            }
        } else if (state.shown) {
            coroutineScope {
                state.pieces.forEach { piece -> launch { piece.animateTo(0f, Motion.tw(140)) } }
                launch { state.lift.animateTo(0f, Motion.tw(220)) }
                launch { state.sink.animateTo(0f, Motion.tw(220)) }
            }
            state.shown = false
            state.lipBack = false
            // lipGone and hot return to their rest values here so the next open starts from the
            // same look.
            state.lipGone.snapTo(0f)
            state.hot.snapTo(1f)
        } else {
            // Reached when neither open nor shown, e.g. the first composition or after a reset:
            // every animatable snaps to rest without animating, and hot goes to 1 like the close
            // branch.
            listOf(state.pull, state.sink, state.lift, state.ride, state.lipGone).forEach { it.snapTo(0f) }
            state.pieces.forEach { it.snapTo(0f) }
            state.hot.snapTo(1f)
        }
    }

    // Enabled only while open, so back falls through to other handlers while the sheet is closed
    // or closing.
    BackHandler(state.open) { close() }

    // Composed while the trigger is still riding or while the panel is animating closed, i.e.
    // shown but no longer open.
    if (state.ride.isRunning || state.shown && !state.open) VeilRing()

    // the pull handle shows while the sheet is away and the competing sheet is down
    val pillWanted = (!state.open && (!state.shown || state.lipBack)) && sheetProgress() < 0.5f
    // Re-keyed on every flip, so a pending delay is cancelled if the wish reverses before the fade
    // begins.
    LaunchedEffect(pillWanted) {
        if (!pillWanted) {
            delay(Motion.ms(140))
            state.lipShow.animateTo(0f, Motion.tw(220))
        } else {
            // Without lipBack the handle waits a beat before fading in; with it, the fade starts
            // at once.
            if (!state.lipBack) delay(Motion.ms(160))
            state.lipShow.animateTo(1f, Motion.tw(220))
        }
    }

    // Passed to settle as the velocity threshold used to decide where a fling lands.
    val flingDownPx = with(density) { 600.dp.toPx() }
    // dragging the rows drags the sheet: upward scroll left over at the top edge starts closing it,
    // downward scroll during a drag pulls it back open before the rows get it
    val nestedScroll = remember(state) {
        object : NestedScrollConnection {
            /**
             * Only a live drag with downward scroll is taken before the rows see it, so rows
             * scroll normally whenever no sheet drag is in progress.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!state.engaged || available.y <= 0f) return Offset.Zero
                val before = state.progress
                // Pixels become progress over travelPx and the target is capped at fully open,
                // e.g. travelPx 800, progress 0.5 and 100 px down ask follow for 0.625.
                state.follow((available.y / state.travelPx + before).coerceAtMost(1f))
                // Reports only the distance progress actually moved, so near the cap the rest
                // reaches the rows; if follow lands on 1 from 0.95 with travelPx 800, 40 px are
                // consumed and 60 px go on.
                return Offset(0f, (state.progress - before) * state.travelPx)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Acts only on upward scroll the rows could not use, from a finger drag rather
                // than a fling, while the sheet is open.
                if (available.y >= 0f || source != NestedScrollSource.Drag || !openState.value) return Offset.Zero
                if (!state.engaged) state.beginDrag()
                // The leftover is consumed in full, e.g. progress 1, travelPx 800 and 80 px left
                // over ask follow for 0.9, held within 0 to 1.
                state.follow((state.progress + available.y / state.travelPx).coerceIn(0f, 1f))
                return available
            }

            /**
             * Once the sheet owns a drag, the whole fling velocity is taken and handed to settle,
             * so the rows never fling at the same time.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!state.engaged) return Velocity.Zero
                state.settle(available.y, flingDownPx)
                return available
            }
        }
    }

    // The constraints of the enclosing BoxWithConstraints give the space, in pixels, that the
    // sheet lays itself out in.
    val pxW = constraints.maxWidth.toFloat()
    val pxH = constraints.maxHeight.toFloat()
    val insetPx = with(density) { 12.dp.toPx() }
    val recessPx = with(density) { 3.dp.toPx() }
    // Until the trigger has been measured, a 56dp height stands in for its real one.
    val pillH = pillBounds.value?.height ?: with(density) { 56.dp.toPx() }
    // height of the open panel
    val panelH = pxH - sheetTop(pxH, pillH, with(density) { 16.dp.toPx() }, recessPx)
    // how far the trigger travels to sit in the open panel's recess
    val ridePx = pillBounds.value?.let { panelH - recessPx - pillH / 2f - it.top } ?: 0f
    // Kept at least 1 because the nested-scroll math divides pixel deltas by it.
    state.travelPx = panelH.coerceAtLeast(1f)

    // --- the scrim ---------------------------------------------------------------------------
    if (state.shown || state.open) {
        // Remembered so the clickable keeps one interaction source across recompositions.
        val scrimSource = remember { MutableInteractionSource() }
        // Alpha follows sink, and clicks are enabled only while open, so tapping during the
        // closing fade does not call close again.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = state.sink.value }
                .background(Color.Black.copy(alpha = 0.42f))
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    enabled = state.open,
                    onClick = { close() },
                ),
        )
    }

    // --- the panel ---------------------------------------------------------------------------
    if (state.shown) {
        // y of the panel's bottom edge: 0 when lift is 0, panelH when lift is 1.
        val drop = lerp(0f, panelH, state.lift.value)
        val right = pxW - insetPx
        val radius = with(density) { 18.dp.toPx() }
        val inkWeight = with(density) { 1.4.dp.toPx() }
        // Both paths are remembered and reset on each draw instead of being allocated per frame.
        val strokePath = remember { Path() }
        val fillPath = remember { Path() }
        // Starts above the canvas on the left, runs down to the bottom-left arc (180° sweeping
        // -90° ends at the oval's bottom), along the bottom, up the bottom-right arc (90° sweeping
        // -90° ends at its right) and up the right side.
        Canvas(Modifier.fillMaxSize()) {
            // open at the top: the sides start above the canvas, only the bottom corners are rounded
            val top = -radius
            strokePath.reset()
            strokePath.moveTo(insetPx, top)
            strokePath.lineTo(insetPx, drop - radius)
            strokePath.arcTo(
                Rect(insetPx, drop - 2 * radius, insetPx + 2 * radius, drop),
                180f, -90f, false,
            )
            strokePath.lineTo(right - radius, drop)
            strokePath.arcTo(
                Rect(right - 2 * radius, drop - 2 * radius, right, drop),
                90f, -90f, false,
            )
            strokePath.lineTo(right, top)
            // The fill copies the outline and closes it across the top, above the canvas, while
            // the stroke stays open, so no top edge is ever drawn.
            fillPath.reset()
            fillPath.addPath(strokePath)
            fillPath.close()
            // At hot 1 the surface is tinted 22% toward the signal colour; at hot 0 it is plain
            // surface.
            drawPath(
                fillPath,
                lerp(scheme.surface, palette.signal, state.hot.value * 0.22f),
            )
            // The outline alpha moves from 0.55 at hot 0 to 0.9 at hot 1.
            drawPath(
                strokePath,
                palette.signal.copy(
                    alpha = lerp(0.55f, 0.9f, state.hot.value),
                ),
                style = Stroke(inkWeight),
            )
        }
        // the trigger's bounds once seated in the open panel
        val seatRect = pillBounds.value?.translate(0f, ridePx)
        val panelW = right - insetPx
        val chipH = with(density) { 44.dp.toPx() }
        val closeReservePx = with(density) { 64.dp.toPx() }
        // On a narrow pane the chips sit 10dp above the seated trigger's top; otherwise they sit
        // 14dp above the panel's bottom. Either way chipH is then subtracted to get their top.
        val chipsTopPx = (if (narrowPane && seatRect != null) {
            seatRect.top - with(density) { 10.dp.toPx() }
        } else {
            panelH - with(density) { 14.dp.toPx() }
        }) - chipH
        // on wide panes the chips start beside the seated trigger
        val chipsStartPx = if (!narrowPane && seatRect != null) {
            seatRect.right - insetPx + with(density) { 20.dp.toPx() }
        } else {
            with(density) { 16.dp.toPx() }
        }
        // The last 64dp are kept free for the close button placed at the same height.
        val chipsEndPx = panelW - closeReservePx
        // The rows area ends 8dp above the chip row.
        val bodyH = chipsTopPx - with(density) { 8.dp.toPx() }
        // Its y offset is drop - panelH, so the panel sits fully above the screen at lift 0 and
        // slides down as a whole, while the Canvas draws its outline.
        Box(
            Modifier
                .offset { IntOffset(insetPx.roundToInt(), (drop - panelH).roundToInt()) }
                .size(
                    width = with(density) { panelW.toDp() },
                    height = with(density) { panelH.toDp() },
                )
                // taps inside the panel don't fall through to the scrim
                .pointerInput(Unit) { detectTapGestures { } }
                .controllerBack { close() }
                .bumpers(
                    {
                        // Bumpers step one tab at a time without wrapping; travel is set before
                        // tab changes so the transition sees the new direction.
                        if (state.tab > 0) {
                            state.travel = -1
                            state.tab--
                            runCatching { chipRequesters[state.tab].requestFocus() }
                        }
                    },
                    {
                        if (state.tab < tabs.lastIndex) {
                            state.travel = 1
                            state.tab++
                            runCatching { chipRequesters[state.tab].requestFocus() }
                        }
                    },
                )
                .focusProperties {
                    // while open, focus may only leave leftwards, onto the trigger
                    exit = { direction ->
                        if (!openState.value) {
                            FocusRequester.Default
                        } else if (direction == FocusDirection.Left) {
                            buttonLostFocus[0] = true
                            buttonRequester
                        } else {
                            FocusRequester.Cancel
                        }
                    }
                }
                .focusGroup(),
        ) {
            Box(
                Modifier
                    .nestedScroll(nestedScroll)
                    .fillMaxWidth()
                    .height(with(density) { bodyH.coerceAtLeast(0f).toDp() }),
            ) {
                // coerceAtLeast keeps the range valid when lastIndex is -1, because coerceIn
                // throws when its minimum exceeds its maximum.
                val tabIdx = state.tab.coerceIn(0, tabs.lastIndex.coerceAtLeast(0))
                // travel is read when the transition starts: with 1 the new page slides in from
                // 24dp to the right and the old slides out to the left; with -1 it mirrors.
                AnimatedContent(
                    targetState = tabIdx,
                    transitionSpec = {
                        val travel = state.travel
                        val travelPx = with(density) { 24.dp.roundToPx() }
                        (slideInHorizontally(Motion.tw(240)) { travelPx * travel } +
                            fadeIn(Motion.tw(240))) togetherWith
                            (slideOutHorizontally(Motion.tw(240)) { -travelPx * travel } +
                                fadeOut(Motion.tw(240)))
                    },
                    label = "dropTab",
                ) { page ->
                    val leaving = rememberUpdatedState(transition.targetState == EnterExitState.PostExit)
                    // A SheetBeat over the state's pieces is made once per page and provided to
                    // that page's rows through LocalSheetBeat.
                    val beat = remember { SheetBeat(state.pieces) }
                    CompositionLocalProvider(LocalSheetBeat provides beat) {
                        rows(tabs[page].first)
                    }
                }
            }
            // --- the chip row ----------------------------------------------------------------
            Box(
                Modifier
                    .offset { IntOffset(chipsStartPx.roundToInt(), chipsTopPx.roundToInt()) }
                    .zIndex(1f)
                    .width(with(density) { (chipsEndPx - chipsStartPx).coerceAtLeast(0f).toDp() })
                    .graphicsLayer {
                        // Follows the first piece: the row fades in from 6dp above its resting
                        // place.
                        val shown = state.pieces[0].value
                        alpha = shown
                        translationY = (1f - shown) * -6.dp.toPx()
                    }
                    .onPreviewKeyEvent { ev ->
                        val e = ev.nativeKeyEvent
                        // DPAD up in the chip row is consumed on both down and up, so it never
                        // moves focus inside the sheet; only the down press closes.
                        if (e.keyCode != KeyEvent.KEYCODE_DPAD_UP) return@onPreviewKeyEvent false
                        if (e.action == KeyEvent.ACTION_DOWN) close()
                        true
                    },
            ) {
                SheetChips(
                    tabs.map { it.second },
                    state.tab,
                    chipRequesters,
                    LocalSheetChipWidth.current,
                ) {
                    // Picking the tab already selected yields travel -1, but tab keeps its value,
                    // so no transition runs.
                    state.travel = if (it > state.tab) 1 else -1
                    state.tab = it
                }
            }
            // --- the close button ------------------------------------------------------------
            val closeSrc = remember { MutableInteractionSource() }
            // rememberHot reads closeSrc, which hoverable and clickable below both feed, and its
            // value goes to glideBorder.
            val closeHot = rememberHot(closeSrc)
            // Placed 52dp from the panel's right edge with a 44dp size, so it sits 8dp in from the
            // edge, level with the chip row's top.
            Box(
                Modifier
                    .offset {
                        IntOffset(
                            (panelW - 52.dp.toPx()).roundToInt(),
                            chipsTopPx.roundToInt(),
                        )
                    }
                    .zIndex(1f)
                    .size(44.dp)
                    .testTag("drop-close")
                    .clip(CircleShape)
                    .glideBorder(closeHot, CircleShape, palette.signal)
                    .hoverable(closeSrc)
                    .clickable(
                        interactionSource = closeSrc,
                        indication = LocalIndication.current,
                        enabled = state.open,
                        role = Role.Button,
                        onClick = { close() },
                    )
                    .controllerConfirm(state.open) { close() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.common_close),
                    modifier = Modifier.size(20.dp),
                    tint = scheme.onSurfaceVariant,
                )
            }
        }
    }

    // --- the trigger -------------------------------------------------------------------------
    val interactive = sheetProgress() < 0.5f
    // The side inset is used both as the x offset when there is no LocalPlayRect and as the y
    // offset.
    val sideInset = (if (narrowPane) 20 else 44).dp
    // When present, the rect's left and width replace the default x offset and natural width.
    val stableButton = LocalPlayRect.current
    // The last box gets zIndex 2, so it is drawn above the panel and stays tappable while the
    // panel is out.
    Box(
        Modifier
            .offset {
                IntOffset(
                    stableButton?.left?.roundToInt() ?: sideInset.roundToPx(),
                    sideInset.roundToPx(),
                )
            }
            .then(
                if (stableButton != null) Modifier.width(with(density) { stableButton.width.toDp() })
                else Modifier,
            )
            .onGloballyPositioned { pillBounds.value = it.boundsInParent() }
            .graphicsLayer {
                // rides down with the panel into its recess
                translationY = ridePx * state.ride.value
                // Fades out as the competing sheet rises, reaching 0 when its progress is 1.
                alpha = 1f - sheetProgress()
            }
            .zIndex(2f)
            .focusRequester(buttonRequester)
            .focusProperties { canFocus = interactive }
            .onFocusChanged {
                // focus walked out of the open sheet onto the trigger: close it
                if (it.hasFocus && buttonLostFocus[0]) {
                    // The flag is cleared first so later focus arrivals, e.g. after close()
                    // refocuses the trigger, do not close again.
                    buttonLostFocus[0] = false
                    if (openState.value) close()
                }
            }
            // Up opens the sheet (or, when open, returns focus to the chips); Right also does while open
            .onPreviewKeyEvent { ev ->
                val e = ev.nativeKeyEvent
                // DPAD up is always handled here, and DPAD right only while open; every other key
                // passes through.
                if (e.keyCode != KeyEvent.KEYCODE_DPAD_UP &&
                    !(state.open && e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                ) {
                    return@onPreviewKeyEvent false
                }
                // Acting only on the first down press means holding the key does not reopen or
                // refocus repeatedly; the up event and repeats are still consumed.
                if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                    if (state.open) {
                        runCatching { chipRequesters[state.tab].requestFocus() }
                    } else if (interactive) state.open = true
                }
                true
            },
    ) { button(interactive) }

    // --- the pull handle above the trigger ---------------------------------------------------
    val pillRect = pillBounds.value
    // Also composed when pull passes 0.5 even if lipShow has faded, so the handle can be shown
    // while it is being pulled.
    if (pillRect != null && (state.lipShow.value > 0.01f || state.pull.value > 0.5f)) {
        val lipSize = remember { mutableStateOf(IntSize.Zero) }
        // widens with the pull
        val barWidth = 32.dp + state.pull.value.dp
        val openFromLip = {
            if (!state.open && interactive) state.open = true
        }
        val indicatorDesc = stringResource(R.string.drawer_page_settings)
        // Centred on the trigger with its bottom edge on the trigger's top, following the ride,
        // and dropped up to 8dp lower as lipShow falls to 0. The size comes from onSizeChanged, so
        // the first frame uses zero.
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (pillRect.center.x - lipSize.value.width / 2f).roundToInt(),
                        (pillRect.top + ridePx * state.ride.value - lipSize.value.height +
                            (1f - state.lipShow.value) * 8.dp.toPx()).roundToInt(),
                    )
                }
                .onSizeChanged { lipSize.value = it }
                .graphicsLayer {
                    // Multiplied, so any one of hidden, gone or covered by the competing sheet
                    // hides the handle.
                    alpha = state.lipShow.value * (1f - state.lipGone.value) * (1f - sheetProgress())
                }
                .zIndex(2f)
                .heightIn(min = 44.dp)
                .testTag("drop-open")
                .semantics { contentDescription = indicatorDesc }
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = openFromLip,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) { Handle(barWidth, true) }
    }
}
