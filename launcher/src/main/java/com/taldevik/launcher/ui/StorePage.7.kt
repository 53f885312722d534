package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Compact signal-colored pill button. */
@Composable
internal fun PillButton(label: String, active: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Remembered so hover state survives recomposition; the same source drives hoverable,
    // clickable and rememberHot, so highlight and press feedback follow one pointer.
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)
    // 99.dp is more than half of any height this pill reaches, so both ends draw fully round.
    val shape = RoundedCornerShape(99.dp)
    // Modifier order matters: the outer 6.dp vertical padding sits outside clip and background,
    // leaving a transparent margin. The inner padding comes after clickable, so the whole colored
    // pill takes clicks. Active colors override hot ones.
    Text(
        label,
        modifier =
            Modifier.paneItem("pill:$label")
                .heightIn(min = 44.dp)
                .padding(vertical = 6.dp)
                .clip(shape)
                .background(
                    if (active) palette.signal
                    else if (hot) palette.signal.copy(alpha = 0.16f) else colors.surfaceVariant

                )
                .glideBorder(hot, shape, palette.signal, palette.line)
                .hoverable(src)
                .clickable(
                    interactionSource = src,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onClick,
                )
                .controllerConfirm { onClick() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (active) palette.onSignal else
            if (hot) colors.onBackground else colors.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
