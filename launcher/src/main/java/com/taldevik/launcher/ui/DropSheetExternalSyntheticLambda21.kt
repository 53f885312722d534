/*
 * Holds the values for drawing the drop sheet, so one DrawScope callback can hand them, plus the
 * scope, to dropSheetDraw.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

private class DropSheetExternalSyntheticLambda21(
    private val radius: Float,
    private val path: Path,
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val clipPath: Path,
    private val scheme: ColorScheme,
    private val palette: Palette,
    private val state: DropSheetState,
    private val strokeWidth: Float,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The arguments are positional, so reordering fields here would pass dropSheetDraw the
        // wrong values.
        return dropSheetDraw(radius, path, left, top, right, clipPath, scheme, palette, state, strokeWidth, drawScope)
    }
}
