/*
 * Shared focus and input helpers for screens that are driven by touch, keys and gamepads.
 * Modifiers draw the focus border and map gamepad buttons to callbacks. A and B act on key-up,
 * while the bumpers act on key-down. The suspend helpers wait for a frame before requesting focus,
 * so the target has been laid out. FrontFocus is a registry provided through LocalFrontFocus:
 * paneItem stores each element's requester by key, reference-counts keys shared by several
 * elements, and records the key that was focused last. The touch modifiers swallow or catch taps
 * on overlays.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The root of a screen that is driven by touch, keys and gamepads alike. */
@Composable
fun FocusGlideHost(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The host adds no behaviour of its own; it only wraps the content in a Box with the given
    // modifier.
    Box(modifier) { content() }
}

/** Test tags double as resource ids, so tools outside the app can find elements by tag. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.exposeTestTags(): Modifier = semantics { testTagsAsResourceId = true }

/** Draws the focus highlight in [shape] while the element has focus. */
fun Modifier.focusGlide(shape: Shape = RoundedCornerShape(12.dp)): Modifier = composed {
    // hasFocus is also true while a child has focus, so a container shows its border whenever
    // something inside it is focused.
    var focused by remember { mutableStateOf(false) }
    // When idle, the border is still drawn 2 dp wide but in the transparent idle colour.
    glideBorder(focused, shape, LocalPalette.current.signal).onFocusChanged { focused = it.hasFocus }
}

/** A border in [color] while [active], else in [idleBorderColor]. */
fun Modifier.glideBorder(active: Boolean, shape: Shape, color: Color, idleBorderColor: Color = Color.Transparent): Modifier =
    border(2.dp, if (active) color else idleBorderColor, shape)

/** True while the element of [source] is hovered, focused or pressed. */
@Composable
fun rememberHot(source: MutableInteractionSource): Boolean {
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    return hovered || focused || pressed
}

/**
 * The JvmName keeps this extension from compiling to the same JVM signature as the top-level
 * rememberHot(MutableInteractionSource).
 */
@Composable
@JvmName("rememberHotOf")
fun MutableInteractionSource.rememberHot(): Boolean = rememberHot(this)

/** The gamepad's confirm button (A) on the focused element runs [onClick]. */
fun Modifier.controllerConfirm(enabled: Boolean = true, onClick: () -> Unit): Modifier = onKeyEvent {
    // The handler acts only on key-up and returns true, which consumes the event. Returning false
    // when disabled or on any other key lets other handlers see the event.
    if (enabled && it.key == Key.ButtonA && it.type == KeyEventType.KeyUp) {
        onClick()
        true
    } else false
}

/** The gamepad's back button (B) runs [onBack]. */
fun Modifier.controllerBack(onBack: () -> Unit): Modifier = onKeyEvent {
    if (it.key == Key.ButtonB && it.type == KeyEventType.KeyUp) {
        onBack()
        true
    } else false
}

/** The shoulder buttons: L1 runs [onLeft], R1 [onRight]. */
fun Modifier.bumpers(onLeft: () -> Unit, onRight: () -> Unit): Modifier = onKeyEvent {
    // Unlike A and B, the bumpers act on key-down. Every other event type is passed on unconsumed.
    if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
    when (it.key) {
        Key.ButtonL1 -> { onLeft(); true }
        Key.ButtonR1 -> { onRight(); true }
        else -> false
    }
}

/** Asks for focus once the next frame has laid the target out. */
suspend fun focusSoon(requester: () -> FocusRequester) {
    // Suspending until the next frame gives the target time to be composed and attached before
    // focus is asked of it.
    withFrameNanos { }
    // The requester is fetched only after the frame, so a requester replaced meanwhile is the one
    // used. runCatching swallows the exception requestFocus throws when its requester is not
    // attached.
    runCatching { requester().requestFocus() }
}

/** Gives the first element of a screen its focus once it is laid out. */
suspend fun requestInitialFocus(requester: FocusRequester) = focusSoon { requester }

/** Asks for focus frame after frame, for a few frames, until [done] says it arrived. */
suspend fun focusWithinFrames(done: () -> Boolean, requester: () -> FocusRequester) {
    // This tries at most 10 frames. done is checked before each request, so focus that has already
    // arrived is not requested again. After the tenth frame the function returns without a word.
    repeat(10) {
        withFrameNanos { }
        if (done()) return
        runCatching { requester().requestFocus() }
    }
}

/**
 * The front end's focus registry: the primary pane's requester, and the requesters of the pane items by key,
 * how often each key is attached, and the key that had focus last.
 */
class FrontFocus {
    val primary = FocusRequester()
    /**
     * This counter sits beside primary; it is not read in this file.
     */
    var primaryAttached by mutableIntStateOf(0)
    /**
     * Each key maps to the requester of the element that registered under that key last.
     */
    val items = mutableStateMapOf<String, FocusRequester>()
    /**
     * Counts how many composed elements currently use each key.
     */
    val attached = mutableStateMapOf<String, Int>()
    var last by mutableStateOf<String?>(null)
}

/**
 * The default is null, so outside a provider paneItem leaves elements unregistered.
 */
val LocalFrontFocus = compositionLocalOf<FrontFocus?> { null }

/** Registers the element as the pane item [key] of the front end's focus registry. */
fun Modifier.paneItem(key: String): Modifier = composed {
    val focus = LocalFrontFocus.current ?: return@composed Modifier
    val requester = remember { FocusRequester() }
    // The effect is keyed on both the registry and the key. Changing the key first disposes the
    // old registration, then registers under the new key.
    DisposableEffect(focus, key) {
        focus.items[key] = requester
        // Counting allows duplicate keys. If A registers and then B, the count is 2 and items
        // holds B. When A leaves, the count drops to 1 and B's entry stays.
        focus.attached[key] = (focus.attached[key] ?: 0) + 1
        onDispose {
            // A missing count defaults to 1, so it falls to 0 and the key is removed from
            // attached.
            val left = (focus.attached[key] ?: 1) - 1
            if (left > 0) focus.attached[key] = left else focus.attached.remove(key)
            // An element removes the map entry only while the entry is still its own requester.
            if (focus.items[key] === requester) focus.items.remove(key)
        }
    }
    // isFocused, unlike hasFocus, records the key only when this element itself holds focus.
    focusRequester(requester).onFocusChanged { if (it.isFocused) focus.last = key }
}

/** A passage of text that a gamepad can stop on, so a pane of it scrolls as the focus moves. */
fun Modifier.readable(): Modifier = focusGlide().focusable()

/** The content of a tab: the focus moves through it as one group. */
fun Modifier.tabPanel(): Modifier = focusGroup()

/** Takes every touch on the element, so none reaches what lies under it. */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        // The loop lasts as long as the element and marks every change of every event as consumed.
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}

/** A tap on the element that nothing above it took runs [onTap]: a tap beside a panel that closes it. */
fun Modifier.tapOutside(onTap: () -> Unit): Modifier = pointerInput(onTap) { detectTapGestures { onTap() } }

/** True where a pane is narrower than [narrowPaneWidth]: its content stacks instead of sitting side by side. */
val LocalNarrowPane = compositionLocalOf { false }
/**
 * Panes narrower than this 600 dp threshold stack their content.
 */
val narrowPaneWidth: Dp = 600.dp

/** A veil over the screen that takes the taps meant for what lies under it. */
@Composable
fun VeilRing() {
    // A 45% black veil whose empty tap handler catches taps so they do not act on what lies under
    // it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) { detectTapGestures { } },
    )
}
