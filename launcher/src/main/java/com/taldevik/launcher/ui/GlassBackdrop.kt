/*
 * Holds a painter with the layout coordinates it belongs to. offsetOf locates a surface relative
 * to those coordinates, paint draws the painter with an ambient chosen by light, and fadeBottom
 * masks the lower part of earlier drawing.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp

class GlassBackdrop {
    var painter: Painter? = null
    var coords: LayoutCoordinates? = null
    var light = false
    /**
     * Only ready is Compose state, so setting it recomposes readers, while changing painter,
     * coords or light alone does not.
     */
    var ready by mutableStateOf(false)

    fun offsetOf(surface: LayoutCoordinates?): Offset? {
        // Either side missing or detached yields null, because positions are only resolved between
        // attached layouts.
        val c = coords?.takeIf { it.isAttached } ?: return null
        val s = surface?.takeIf { it.isAttached } ?: return null
        return c.localPositionOf(s, Offset.Zero)
    }

    fun paint(scope: DrawScope, size: Size) {
        val p = painter ?: return
        scope.drawCover(p, size, if (light) LightAmbient else DarkAmbient)
    }

    // Fades the lower part of what has been drawn into transparency.
    fun fadeBottom(scope: DrawScope, size: Size) {
        // The fade is half the height, capped at 240dp. At 1000px tall and density 2 it is 480px,
        // so the mask stays opaque down to 52% and is transparent at the bottom; DstIn keeps
        // existing pixels scaled by that alpha.
        val fade = minOf(size.height * 0.50f, with(scope) { 240.dp.toPx() })
        if (size.height <= 0f) return
        scope.drawRect(
            Brush.verticalGradient(1f - fade / size.height to Color.Black, 1f to Color.Transparent),
            size = size, blendMode = BlendMode.DstIn,
        )
    }
}
