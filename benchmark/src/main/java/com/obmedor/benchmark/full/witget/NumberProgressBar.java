/*
 * Draws a one-line progress bar: a green reached line from the left padding, the whole-number
 * percentage just after it, then a thinner grey line to the right padding. setMax and setProgress
 * only store their values and invalidate, and onDraw derives every position from them on each
 * draw, so the text always sits at the end of the reached part.
 */
package com.obmedor.benchmark.full.witget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with its percentage written after the reached part.
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept above zero by setMax, so the divisions in getText and onDraw never divide by zero.
     */
    private long max = 100;
    private long progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
        unreachedPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
        textPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
        textPaint.setTextSize(12 * density);
        reachedPaint.setStrokeWidth(3 * density);
        unreachedPaint.setStrokeWidth(2 * density);
    }

    public void setMax(long max) {
        if (max > 0) this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        // Clamped to 0..max, so the percentage drawn after this call is between 0 and 100.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    /** The text drawn after the reached part, e.g. "42%". */
    private String getText() {
        // Integer division rounds down: progress 37 of max 90 gives 3700 / 90 = 41%.
        return (progress * 100 / max) + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText();
        float textWidth = textPaint.measureText(text);
        float gap = textPaint.getTextSize() / 3;
        // Width left for the two lines once the text and a gap of a third of the text size on each
        // side are taken out; at 300 px wide, no padding, 30 px of text and text size 12, that is
        // 300 - 30 - 8 = 262, so 50% ends the reached line at 131.
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * gap;
        float y = getHeight() / 2f;
        float reachedEnd = getPaddingLeft() + usable * progress / max;
        canvas.drawLine(getPaddingLeft(), y, reachedEnd, y, reachedPaint);
        // Ascent is negative, so moving the baseline down by half of descent plus ascent centres
        // the glyphs on the lines' y.
        canvas.drawText(text, reachedEnd + gap, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.drawLine(reachedEnd + textWidth + 2 * gap, y, getWidth() - getPaddingRight(), y, unreachedPaint);
    }
}
