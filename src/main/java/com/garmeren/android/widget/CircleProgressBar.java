/*
 * Replaces ProgressBar's drawing with its own onDraw, reading progress and max from ProgressBar.
 * The ring fits the square inside the padding, its stroke a tenth of that square's side. It draws
 * a full track circle, a progress arc over it clockwise from 12 o'clock, and the whole percentage
 * centred inside.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garmeren.android.R;

/**
 * Determinate ProgressBar drawn as a ring: a grey track, an arc from 12 o'clock for
 * progress/max, and the percentage in the middle.
 */
public class CircleProgressBar extends ProgressBar {
    /**
     * One paint serves both track and arc; its colour is switched during each draw.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is determinate, so setProgress is not ignored.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Forced determinate even if the style or XML says otherwise.
        setIndeterminate(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.widget_progress_ring));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Before layout, or with padding eating all space, nothing is drawn.
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Half the stroke is kept inside the square; for example, size 100 gives stroke 10 and
        // radius 45, so the ring's outer edge sits at 50.
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        ringPaint.setStrokeWidth(stroke);

        ringPaint.setColor(getResources().getColor(R.color.widget_progress_track));
        canvas.drawOval(oval, ringPaint);
        // A max of 0 or less is treated as 100, which also avoids dividing by zero.
        int max = getMax() > 0 ? getMax() : 100;
        ringPaint.setColor(getResources().getColor(R.color.widget_progress_ring));
        // -90 degrees is 12 o'clock; progress 25 of 100 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * getProgress() / max, false, ringPaint);

        textPaint.setTextSize(size / 4f);
        // Integer division rounds down: progress 2 of 3 shows "66%".
        String text = (getProgress() * 100 / max) + "%";
        // Shifting by half of ascent plus descent centres the text's height on cy rather than its
        // baseline.
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
