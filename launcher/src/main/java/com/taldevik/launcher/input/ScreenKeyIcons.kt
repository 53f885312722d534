/*
 * Draws vector glyphs for a fixed set of key codes onto a Canvas, scaled to a square box around a
 * centre point. Callers can ask has whether a glyph exists, or call draw directly, which returns
 * false for unknown codes. draw uses the caller's Paint for color and switches it to round-capped
 * strokes while it draws. On exit the Paint is a filled paint with butt caps and miter joins, so
 * any earlier style, cap, join or stroke width is not restored.
 */
package com.taldevik.launcher.input

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Vector glyphs for modifier / function keys on ScreenKeys buttons, drawn as Canvas paths.
 *
 * Codes: 28 enter · 14 backspace · 15 tab · 57 space · 42/54 shift · 29 left-ctrl ·
 * 97 right-ctrl · 125 win/super · 103 up · 108 down · 105 left · 106 right.
 */
object ScreenKeyIcons {

    /**
     * Every code here has a branch in draw's when; a code added here without a branch would make
     * draw return true and draw nothing.
     */
    private val SET = setOf(28, 14, 15, 57, 42, 54, 29, 97, 125, 103, 108, 105, 106)
    fun has(code: Int): Boolean = code in SET

    /**
     * Draw the glyph for [code] centered at ([cx],[cy]) inside [box], using
     * [paint]'s color. Returns false if the code has no icon.
     *
     * On exit [paint] is restored to FILL with butt caps / miter joins.
     */
    fun draw(canvas: Canvas, code: Int, cx: Float, cy: Float, box: Float, paint: Paint): Boolean {
        // This check runs before any Paint change, so a rejected code leaves the caller's Paint
        // exactly as it was.
        if (!has(code)) return false
        // Every point below is the centre plus a multiple of r, half the box. For example, box 40
        // gives r 20 and stroke width 3.4, and the space bar spans cx−12.8 to cx+12.8.
        val r = box / 2f
        val path = Path()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = box * 0.085f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        when (code) {
            57 -> { // space bar
                val w = r * 0.64f; val y = cy + r * 0.2f
                path.moveTo(cx - w, cy - r * 0.22f)
                path.lineTo(cx - w, y)
                path.lineTo(cx + w, y)
                path.lineTo(cx + w, cy - r * 0.22f)
                canvas.drawPath(path, paint)
            }
            28 -> { // enter: return arrow across the top, down the right, back left
                path.moveTo(cx - r * 0.34f, cy - r * 0.22f)
                path.lineTo(cx + r * 0.3f, cy - r * 0.22f)
                path.lineTo(cx + r * 0.3f, cy + r * 0.24f)
                path.lineTo(cx - r * 0.04f, cy + r * 0.24f)
                canvas.drawPath(path, paint)
                // Without this reset, the next drawPath would stroke the return line a second time
                // along with the arrowhead.
                path.reset()
                path.moveTo(cx + r * 0.12f, cy + r * 0.06f)
                path.lineTo(cx - r * 0.04f, cy + r * 0.24f)
                path.lineTo(cx + r * 0.12f, cy + r * 0.42f)
                canvas.drawPath(path, paint)
            }
            14 -> { // backspace: left-pointing key outline with an x inside
                path.moveTo(cx - r * 0.72f, cy)
                path.lineTo(cx - r * 0.1f, cy - r * 0.5f)
                path.lineTo(cx + r * 0.74f, cy - r * 0.5f)
                path.lineTo(cx + r * 0.74f, cy + r * 0.5f)
                path.lineTo(cx - r * 0.1f, cy + r * 0.5f)
                path.close()
                canvas.drawPath(path, paint)
                path.reset()
                // Each moveTo starts a new subpath, so the two diagonals of the x are separate
                // strokes within one drawPath.
                path.moveTo(cx + r * 0.1f, cy - r * 0.2f); path.lineTo(cx + r * 0.44f, cy + r * 0.2f)
                path.moveTo(cx + r * 0.44f, cy - r * 0.2f); path.lineTo(cx + r * 0.1f, cy + r * 0.2f)
                canvas.drawPath(path, paint)
            }
            15 -> { // tab: right arrow into a bar
                path.moveTo(cx - r * 0.72f, cy); path.lineTo(cx + r * 0.44f, cy)
                path.moveTo(cx + r * 0.14f, cy - r * 0.3f); path.lineTo(cx + r * 0.46f, cy); path.lineTo(cx + r * 0.14f, cy + r * 0.3f)
                canvas.drawPath(path, paint)
                path.reset()
                path.moveTo(cx + r * 0.7f, cy - r * 0.48f); path.lineTo(cx + r * 0.7f, cy + r * 0.48f)
                canvas.drawPath(path, paint)
            }
            42, 54 -> { // shift arrow
                // Filled shapes ignore the stroke width. The shift glyph is a solid arrow with a
                // separate bar below it, running from 0.44r to 0.58r under the centre.
                paint.style = Paint.Style.FILL
                path.moveTo(cx, cy - r * 0.55f)
                path.lineTo(cx + r * 0.62f, cy + r * 0.02f)
                path.lineTo(cx + r * 0.26f, cy + r * 0.02f)
                path.lineTo(cx + r * 0.26f, cy + r * 0.32f)
                path.lineTo(cx - r * 0.26f, cy + r * 0.32f)
                path.lineTo(cx - r * 0.26f, cy + r * 0.02f)
                path.lineTo(cx - r * 0.62f, cy + r * 0.02f)
                path.close()
                canvas.drawPath(path, paint)
                path.reset()
                path.moveTo(cx - r * 0.26f, cy + r * 0.44f)
                path.lineTo(cx + r * 0.26f, cy + r * 0.44f)
                path.lineTo(cx + r * 0.26f, cy + r * 0.58f)
                path.lineTo(cx - r * 0.26f, cy + r * 0.58f)
                path.close()
                canvas.drawPath(path, paint)
            }
            29, 97 -> { // ctrl (chevron ^)
                path.moveTo(cx - r * 0.58f, cy + r * 0.26f)
                path.lineTo(cx, cy - r * 0.28f)
                path.lineTo(cx + r * 0.58f, cy + r * 0.26f)
                canvas.drawPath(path, paint)
            }
            125 -> { // super / windows logo (four squares)
                paint.style = Paint.Style.FILL
                // Here s is each square's side and g is half the gap between squares. Each
                // square's centre sits s/2+g from the glyph centre; for example, r 20 gives s 6.8
                // and g 1.4, so the centres are offset by 4.8 and adjacent squares are 2.8 apart.
                val s = r * 0.34f; val g = r * 0.07f
                for (sx in listOf(-1, 1)) for (sy in listOf(-1, 1)) {
                    val ox = cx + sx * (s / 2f + g) - s / 2f
                    val oy = cy + sy * (s / 2f + g) - s / 2f
                    path.addRect(ox, oy, ox + s, oy + s, Path.Direction.CW)
                }
                canvas.drawPath(path, paint)
            }
            // Each arrow is a filled triangle whose tip lies h from the centre in its direction,
            // with its base 0.55h behind the centre, 1.6h wide.
            103, 108, 105, 106 -> { // arrows: up, down, left, right
                paint.style = Paint.Style.FILL
                val h = r * 0.52f
                when (code) {
                    103 -> { path.moveTo(cx, cy - h); path.lineTo(cx + h * 0.8f, cy + h * 0.55f); path.lineTo(cx - h * 0.8f, cy + h * 0.55f) }
                    108 -> { path.moveTo(cx, cy + h); path.lineTo(cx + h * 0.8f, cy - h * 0.55f); path.lineTo(cx - h * 0.8f, cy - h * 0.55f) }
                    105 -> { path.moveTo(cx - h, cy); path.lineTo(cx + h * 0.55f, cy - h * 0.8f); path.lineTo(cx + h * 0.55f, cy + h * 0.8f) }
                    106 -> { path.moveTo(cx + h, cy); path.lineTo(cx - h * 0.55f, cy - h * 0.8f); path.lineTo(cx - h * 0.55f, cy + h * 0.8f) }
                }
                // close joins the last corner back to the tip, so the triangle is a complete
                // filled outline.
                path.close(); canvas.drawPath(path, paint)
            }
        }
        // This reset runs after every branch, whether it stroked or filled. The stroke width is
        // left at box times 0.085.
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.BUTT
        paint.strokeJoin = Paint.Join.MITER
        return true
    }

}
