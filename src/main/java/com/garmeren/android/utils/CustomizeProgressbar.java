/*
 * A self-rescheduling Runnable drives the countdown. start records the uptime clock and posts it,
 * and each run recomputes the percentage left from the elapsed time and redraws. It stops
 * reposting once the percentage reaches 0 or when stop removes it. The color and width setters
 * only store values for onDraw and do not redraw. With a time of 0, the first tick already reports
 * 0.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round countdown: an outline, an inner circle and an arc that shrinks from 100 to 0 over
 * setTimeMillis. The listener hears each progress step, and 0 when the time is up.
 */
public class CustomizeProgressbar extends View {
    /**
     * This is the interval for redraws and listener calls. The percentage comes from the clock,
     * not from counting steps, so late ticks do not add drift.
     */
    private static final long STEP_MS = 100;

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int outLineColor;
    private int inCircleColor;
    private int progressColor;
    private int progressLineWidth;
    private int outLineWidth;
    private long timeMillis;
    private long startedAt;
    /**
     * The percentage of time left, from 100 at start down to 0, which also sets the arc's sweep.
     */
    private int progress = 100;
    private int listenerWhat;
    private OnCountdownProgressListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = timeMillis - (SystemClock.uptimeMillis() - startedAt);
            // Rounds up, so 100 holds until a full percent has passed and 0 appears only when time
            // is up. For example, 10,000 ms with 4,050 ms left gives ceil(40.5) = 41.
            progress = left <= 0 ? 0 : (int) Math.ceil(left * 100.0 / timeMillis);
            invalidate();
            if (listener != null) {
                listener.onProgress(listenerWhat, progress);
            }
            // At 0 the tick is not reposted, so the listener hears 0 once per start.
            if (progress > 0) {
                postDelayed(this, STEP_MS);
            }
        }
    };

    public CustomizeProgressbar(Context context) {
        this(context, null);
    }

    public CustomizeProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutLineColor(int color) {
        outLineColor = color;
    }

    public void setInCircleColor(int color) {
        inCircleColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setProgressLineWidth(int width) {
        progressLineWidth = width;
    }

    public void setOutLineWidth(int width) {
        outLineWidth = width;
    }

    public void setTimeMillis(long millis) {
        timeMillis = millis;
    }

    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        this.listenerWhat = what;
        this.listener = listener;
    }

    public void start() {
        // Removing any pending tick first keeps a restart from running two chains at once.
        removeCallbacks(tick);
        startedAt = SystemClock.uptimeMillis();
        progress = 100;
        post(tick);
    }

    public void reStart() {
        start();
    }

    public void stop() {
        removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the wider stroke so neither the outline nor the arc is clipped at the view's
        // edge. For example, a 200×300 view with widths 4 and 8 gives a radius of 100 − 8 = 92.
        float radius = size / 2f - Math.max(outLineWidth, progressLineWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(outLineColor);
        paint.setStrokeWidth(outLineWidth);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(progressColor);
        paint.setStrokeWidth(progressLineWidth);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc starts at twelve o'clock (−90°) and sweeps clockwise by the share left, so 41
        // gives 147.6°.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, paint);
    }
}
