package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

@Composable
fun RoundAction(
    icon: ImageVector,
    description: String,
    selected: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 36.dp,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hovered = rememberHot(source)
    // Danger takes precedence over selected when both are set.
    val container = when {
        danger -> Color(0xFFD9443B)
        selected -> palette.signal
        else -> scheme.surface.copy(alpha = 0.85f)
    }
    val iconColor = when {
        // The icon only takes the hover tint when the button is neither selected nor danger. Those
        // containers are already coloured, so the icon stays white.
        selected || danger -> Color.White
        hovered -> palette.signal
        else -> scheme.onBackground
    }
    val interaction = LocalIndication.current
    // The clip comes before the background so the fill is circular. The border uses onBackground
    // on coloured containers, where signal would not stand out. Sharing `source` between hoverable
    // and clickable lets rememberHot observe hover.
    val actionModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .background(container)
        // Borda com traço no hover/foco.
        .glideBorder(
            hovered,
            CircleShape,
            if (!selected && !danger) palette.signal else scheme.onBackground,
            palette.line,
        )
        .alpha(if (enabled) 1f else 0.4f)
        .hoverable(source)
        .clickable(
            interactionSource = source,
            indication = interaction,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .controllerConfirm(enabled, onClick)
    Box(modifier = actionModifier, contentAlignment = Alignment.Center) {
        // The icon is half the button size: 18dp at the default 36dp.
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(size * 0.5f),
            tint = iconColor,
        )
    }
}

// Cancelar download: pede confirmação num StepAsk ancorado no botão antes de
// chamar onClick.
@Composable
private fun CancelAction(onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // A one-slot array holds the latest coordinates. Writing to it in onGloballyPositioned does
    // not trigger recomposition, and the click handler reads whatever was stored last.
    val anchor = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val keepProgress = stringResource(R.string.stores_notification_keep)
    val actionLabel = stringResource(R.string.stores_dl_cancel_confirm)
    Box(modifier = Modifier.onGloballyPositioned { anchor[0] = it }, contentAlignment = Alignment.TopStart) {
        RoundAction(
            icon = Icons.Outlined.Close,
            description = stringResource(R.string.stores_dl_cancel),
            onClick = remember(anchor, scheme, keepProgress, actionLabel, onClick) {
                {
                    // Coordinates kept from an earlier layout may have been detached. When there
                    // are none, or they are detached, the click does nothing: no prompt is shown
                    // and onClick is not called.
                    val node = anchor[0]?.takeIf { it.isAttached }
                    if (node != null) {
                        // The bounds are read at click time, so the prompt anchors to where the
                        // button is now, not where it was when the handler was remembered.
                        val rect = node.boundsInRoot()
                        StoresMotion.ask(
                            StepAsk(
                                at = rect,
                                side = StepSide.Left,
                                accent = scheme.error,
                                step = 2,
                                header = {
                                    Column(modifier = Modifier) {
                                        Text(
                                            text = stringResource(R.string.stores_discard_title),
                                            modifier = Modifier,
                                            color = scheme.onBackground,
                                            style = TextStyle(
                                                fontFamily = DisplayFont,
                                                fontWeight = FontWeight.SemiBold,
                                                fontStyle = FontStyle.Normal,
                                                fontSize = 12.sp,
                                                letterSpacing = 0.14.sp,
                                            ),
                                        )
                                        Text(
                                            text = stringResource(R.string.stores_discard_hint),
                                            modifier = Modifier.padding(top = 2.dp),
                                            color = scheme.onSurfaceVariant,
                                            style = TextStyle(
                                                fontFamily = BodyFont,
                                                fontWeight = FontWeight.Normal,
                                                fontStyle = FontStyle.Normal,
                                                fontSize = 11.sp,
                                            ),
                                        )
                                    }
                                },
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Keeping the download only closes the prompt and never calls
                                    // onClick.
                                    AskChoice(
                                        text = keepProgress,
                                        sub = stringResource(R.string.stores_discard_keep_hint),
                                        accent = scheme.tertiary,
                                        danger = false,
                                        onClick = StoresMotion::dismiss,
                                    )
                                    // The prompt is dismissed before onClick runs, so the cancel
                                    // action runs with the prompt already closed.
                                    AskChoice(
                                        text = actionLabel,
                                        sub = stringResource(R.string.stores_discard_confirm_hint),
                                        accent = scheme.error,
                                        danger = true,
                                        onClick = {
                                            StoresMotion.dismiss()
                                            onClick()
                                        },
                                    )
                                }
                            },
                        )
                    }
                }
            },
        )
    }
}

// Traço de 1.5dp que percorre a borda em pílula na proporção de fraction().
// Desenha por cima do conteúdo (drawWithContent), com a cor a 80% de alpha.
private fun Modifier.timeRim(
    fraction: () -> Float,
    accent: Color,
): Modifier = this.drawWithContent {
    drawContent()
    val f = fraction()
    // A fraction of zero or less draws nothing, leaving only the content.
    if (f <= 0f) return@drawWithContent
    val w = 1.5.dp.toPx()
    // Insetting by half the stroke keeps the whole line inside the bounds. For example, at 2x
    // density w = 3px, so inset = 1.5px. With a height of 36px, r = 18 and d = 36.
    val inset = w / 2f
    val r = size.height / 2f
    val d = 2f * r

    // Contorno em pílula (stadium), começando e terminando no meio do topo.
    val rim = androidx.compose.ui.graphics.Path().apply {
        // The path runs clockwise from the middle of the top edge. Because the shape is symmetric,
        // f = 0.5 ends at the middle of the bottom edge and f = 1 closes the loop.
        moveTo(size.width / 2f, inset)
        lineTo(size.width - r, inset)
        // With width 120 and the numbers above, this rect spans x from 85.5 to 118.5. Its centre
        // is at width - r = 102, so the arc starts exactly where the top line ends, with radius r
        // - inset = 16.5.
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                size.width - d + inset, inset,
                size.width - inset, size.height - inset,
            ),
            startAngleDegrees = -90f, sweepAngleDegrees = 180f, forceMoveTo = false,
        )
        lineTo(r, size.height - inset)
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                inset, inset,
                d - inset, size.height - inset,
            ),
            startAngleDegrees = 90f, sweepAngleDegrees = 180f, forceMoveTo = false,
        )
        lineTo(size.width / 2f, inset)
    }
    val m = PathMeasure()
    m.setPath(rim, false)
    val part = androidx.compose.ui.graphics.Path()
    // Starting with moveTo makes the extracted piece a standalone path beginning at the top
    // middle.
    m.getSegment(0f, m.length * f, part, true)
    drawPath(
        path = part,
        color = accent.copy(alpha = 0.8f),
        style = Stroke(width = w),
    )
}
