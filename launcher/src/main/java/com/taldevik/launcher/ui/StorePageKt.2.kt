package com.taldevik.launcher.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.store.StoreState

// The store's setup button: idle it is a plain button; while busy it grows towards minWidth
// and shows the store's progress, with a shimmer when the progress is unknown.
@Composable
private fun SetupButton(
    state: FrontEndState,
    busy: Boolean,
    minWidth: Dp,
    index: Int,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val focus = LocalFrontFocus.current
    val inputModeManager = androidx.compose.ui.platform.LocalInputModeManager.current
    // Stays 0.dp until the idle button has been measured.
    var idleWidth by remember { mutableStateOf(0.dp) }

    // 0 = idle width, 1 = grown to minWidth.
    val grow by animateFloatAsState(
        if (busy) 1f else 0f,
        Motion.sp(0.7f, 380f),
        label = "setupGrow",
    )
    // A negative percent (unknown progress) is clamped so the fill stays at 0. E.g. 42 gives 0.42
    // of the width.
    val fill by animateFloatAsState(
        StoreState.percent.coerceAtLeast(0) / 100f,
        Motion.tw(300),
        label = "setupFill",
    )

    // Idle: a plain button; its measured width is where the growth starts from.
    if (!busy && grow < 0.01f) {
        // This branch holds until grow has shrunk back to about 0, so a finished task first
        // narrows the busy button before the plain one returns.
        Box(
            modifier = Modifier.onSizeChanged { idleWidth = with(density) { it.width.toDp() } },
            contentAlignment = Alignment.TopStart,
        ) {
            PrimaryButton(
                text = stringResource(
                    if (state.ready) R.string.flathub_setup else R.string.store_needs_runtime,
                ),
                enabled = state.ready && StoreState.busy == null,
                true,
                displayMode = true,
                leadingIcon = Icons.Filled.Download,
                onClick = onClick,
            )
        }
        // Returning here takes the busy branch out of composition, so its LaunchedEffect runs
        // again each time the button becomes busy.
        return
    }

    // In keyboard mode, move focus to the grown button.
    if (focus != null) {
        LaunchedEffect(Unit) {
            if (inputModeManager.inputMode == InputMode.Keyboard) focusSoon { focus.primary }
        }
    }

    // Growth runs from the measured idle width, floored at 120dp (also covering an unmeasured
    // width of 0), to minWidth. E.g. idle 100dp, minWidth 300dp, grow 0.5 gives 120 + 0.5 × 180 =
    // 210dp.
    val width = lerp(idleWidth.coerceAtLeast(120.dp), minWidth, grow)
    val shape = RoundedCornerShape(12.dp)
    val transition = rememberInfiniteTransition("setupShimmer")
    val sweep by transition.animateFloat(
        -0.3f, 1.3f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep",
    )
    val fillColor = flathubTeal
    val label = StoreState.stage ?: stringResource(R.string.store_starting)
    // The percent is added only when known, e.g. "label · 42%"; the same string is the
    // accessibility description.
    val description = if (StoreState.percent >= 0) "$label · ${StoreState.percent}%" else label

    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 56.dp)
            .then(if (focus != null) Modifier.focusRequester(focus.primary) else Modifier)
            .pulseRing(index = index, color = flathubTeal)
            .clip(shape)
            .background(colorScheme.surfaceVariant)
            .border(1.dp, flathubTeal.copy(alpha = 0.5f), shape)
            .drawBehind {
                // A negative percent marks unknown progress.
                if (StoreState.percent >= 0) {
                    // Determinate: fill up like a progress bar.
                    drawRect(fillColor, size = size.copy(width = size.width * fill))
                } else {
                    // Indeterminate: a bright highlight sweeps across.
                    if (Motion.scale != 0f) {
                        // The band reaches 0.3 of the width on each side of the sweep point, and
                        // sweep runs from -0.3 to 1.3. So it starts at -0.6w..0 and ends at
                        // 1.0w..1.6w, fully outside both times, and the restart is never seen.
                        val sweepWidth = size.width * 0.3f
                        drawRect(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    fillColor.copy(alpha = 0.55f),
                                    Color.Transparent,
                                ),
                                startX = size.width * sweep - sweepWidth,
                                endX = size.width * sweep + sweepWidth,
                            ),
                        )
                    }
                }
            }
            .focusable()
            .semantics { contentDescription = description }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = description,
            color = if (StoreState.percent >= 50) flathubInk else colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
