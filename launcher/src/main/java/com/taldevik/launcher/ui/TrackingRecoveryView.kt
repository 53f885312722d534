/*
 * The view stays hidden until update receives a non-null recovery state. update maps that state to
 * three string resources after a fixed heading, prebuilds one StaticLayout per text with size and
 * colour chosen by position, and sets the accessibility description. onDraw fills the background
 * and draws the same card, scaled to fit, once per eye: twice side by side in stereo, otherwise
 * once. Only update writes recovery, stereo, palette and blocks, and onDraw only reads them.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.TrackingRecovery
import kotlin.math.min

/**
 * Canvas-drawn card explaining how to recover head tracking, drawn once per eye when stereo
 * output is enabled.
 */
class TrackingRecoveryView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var recovery: TrackingRecovery? = null
    private var stereo = false
    private var palette = Themes.current(context)
    /**
     * The four layouts are in order heading, title, body, help; these indices line up with the
     * sizes in update and the gaps in onDraw.
     */
    private var blocks: List<StaticLayout> = emptyList()

    init {
        visibility = GONE
        // A clickable view consumes touches that land on it, so they do not reach views beneath
        // the card while it is shown.
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    internal fun update(state: TrackingRecovery?, stereo: Boolean, palette: Palette = Themes.current(context)) {
        // If the state, stereo flag and palette all equal the current ones, nothing is rebuilt or
        // invalidated.
        if (recovery == state && this.stereo == stereo && this.palette == palette) return
        recovery = state
        this.stereo = stereo
        this.palette = palette
        visibility = if (state == null) GONE else VISIBLE
        blocks = state?.let {
            val (titleRes, bodyRes, helpRes) = when (it) {
                TrackingRecovery.STABILIZING -> Triple(
                    R.string.tracking_recovery_stabilizing,
                    R.string.tracking_recovery_hold,
                    R.string.tracking_recovery_automatic,
                )
                TrackingRecovery.DISCONNECTED -> Triple(
                    R.string.tracking_recovery_disconnected,
                    R.string.tracking_recovery_connect,
                    R.string.tracking_recovery_usb_help,
                )
                TrackingRecovery.LOST -> Triple(
                    R.string.tracking_recovery_lost,
                    R.string.tracking_recovery_look,
                    R.string.tracking_recovery_restart_help,
                )
                TrackingRecovery.RECENTER -> Triple(
                    R.string.tracking_recovery_recenter,
                    R.string.tracking_recovery_recenter_steps,
                    R.string.tracking_recovery_recenter_help,
                )
            }
            val texts = listOf(
                context.getString(R.string.glasses_head_tracking),
                context.getString(titleRes),
                context.getString(bodyRes),
                context.getString(helpRes),
            )
            // Joining the four texts with ". " lets accessibility services read the card as a
            // sequence of sentences.
            contentDescription = texts.joinToString(". ")
            texts.mapIndexed { index, text ->
                val sizes = floatArrayOf(16f, 38f, 24f, 19f)
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = sizes[index]
                    color = when (index) {
                        0 -> palette.primary
                        3 -> palette.onSurfaceVariant
                        else -> palette.onBackground
                    }.toArgb()
                    typeface = Typeface.create(
                        if (index < 2) "sans-serif-medium" else "sans-serif",
                        Typeface.NORMAL,
                    )
                }.let { textPaint ->
                    StaticLayout.Builder.obtain(text, 0, text.length, textPaint, 660)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(4f, 1f)
                        .build()
                }
            }
        } ?: emptyList()
        // When the state is cleared, the description is removed along with the now-empty blocks.
        if (state == null) contentDescription = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (recovery == null) return
        canvas.drawColor(palette.background.toArgb())
        val views = if (stereo) 2 else 1
        val viewWidth = width.toFloat() / views
        val gaps = floatArrayOf(14f, 24f, 32f, 0f)
        // Content height is the sum of the layout heights plus gaps 14 + 24 + 32 = 70; the final 0
        // gap follows the help text.
        val contentHeight = blocks.sumOf { it.height }.toFloat() + gaps.sum()
        val cardWidth = 740f
        // The 80 covers the 40 padding above and below the text.
        val cardHeight = contentHeight + 80f
        // The scale fits an 860-wide, (card + 120)-tall box into one eye's half. Example: width
        // 1920 in stereo gives a 960 half, so 960 / 860 ≈ 1.12. With height 1080 and cardHeight
        // 500, 1080 / 620 ≈ 1.74. The smaller value, 1.12, wins.
        val scale = min(viewWidth / 860f, height / (cardHeight + 120f))
        repeat(views) { eye ->
            val save = canvas.save()
            // The clip keeps each eye's copy inside its own half.
            canvas.clipRect(eye * viewWidth, 0f, (eye + 1) * viewWidth, height.toFloat())
            // This centres the scaled card horizontally within that half and vertically in the
            // view.
            canvas.translate(
                eye * viewWidth + (viewWidth - cardWidth * scale) / 2f,
                (height - cardHeight * scale) / 2f,
            )
            canvas.scale(scale, scale)
            paint.style = Paint.Style.FILL
            paint.color = palette.surface.toArgb()
            canvas.drawRoundRect(0f, 0f, cardWidth, cardHeight, 24f, 24f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            paint.color = palette.line.toArgb()
            canvas.drawRoundRect(0f, 0f, cardWidth, cardHeight, 24f, 24f, paint)
            canvas.translate(40f, 40f)
            blocks.forEachIndexed { index, layout ->
                layout.draw(canvas)
                canvas.translate(0f, layout.height + gaps[index])
            }
            // Restoring undoes the clip, translation and scale, so the next eye starts from an
            // untransformed canvas.
            canvas.restoreToCount(save)
        }
    }
}
