/*
 * Keeps two values with leftValue ≤ rightValue inside [minValue, maxValue]. It maps them linearly
 * to x positions on a track that is inset by thumbRadius on each side, so a thumb at either end
 * stays inside the padding. A touch picks a thumb on DOWN and moves it to the finger on every
 * MOVE, while setValue moves the thumbs from code. Both paths end in changed, which redraws and
 * notifies the listener, with fromUser telling the two apart. In single mode rightValue stays at
 * maxValue and only leftValue changes.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.R;

/**
 * Seek bar over [rsb_min, rsb_max] (attributes, default 0..100) with two thumbs for a range, or
 * with rsb_mode="single" one thumb whose value is reported as min. Every change, by drag or by
 * setValue, is reported to the OnRangeChangedListener.
 */
public class RangeSeekBar extends View {
    /**
     * An rsb_mode of 1 gives one thumb; any other value, including the default 2, gives a range.
     */
    private static final int MODE_SINGLE = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;
    private final float minValue;
    private final float maxValue;
    private final boolean single;
    private float leftValue;
    private float rightValue;
    private boolean draggingRight;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        minValue = a.getFloat(R.styleable.RangeSeekBar_rsb_min, 0);
        // max is forced at least one unit above min, so the divisions by (maxValue - minValue) in
        // xOf and valueOf never divide by zero. Example: rsb_min 50 with no rsb_max gives 50..100,
        // and rsb_min 150 gives 150..151.
        maxValue = Math.max(minValue + 1, a.getFloat(R.styleable.RangeSeekBar_rsb_max, 100));
        single = a.getInt(R.styleable.RangeSeekBar_rsb_mode, 2) == MODE_SINGLE;
        a.recycle();
        thumbRadius = getResources().getDimension(R.dimen.widget_seek_thumb_radius);
        // The track is a quarter of the thumb radius thick.
        trackHeight = thumbRadius / 4;
        leftValue = minValue;
        rightValue = maxValue;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the (left) thumb; the right one stays.
     */
    public void setValue(float value) {
        // In single mode, setValue(value, rightValue) still resets rightValue to maxValue.
        setValue(value, rightValue);
    }

    public void setValue(float min, float max) {
        leftValue = clamp(min);
        // Outside single mode the right value never drops below the left. On 0..100, setValue(70,
        // 30) gives 70..70, and setValue(-5, 200) gives 0..100.
        rightValue = single ? maxValue : Math.max(leftValue, clamp(max));
        changed(false);
    }

    private float clamp(float v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    private void changed(boolean fromUser) {
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, fromUser);
        }
    }

    private float trackLeft() {
        // The track starts one thumb radius inside the left padding, so the centre of a thumb at
        // minValue keeps its whole circle visible.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        // The width is at least 1 px, so valueOf never divides by zero before layout or on a view
        // narrower than two radii.
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - trackLeft());
    }

    private float xOf(float value) {
        // Example with range 0..100, no padding, radius 10 and width 220: trackLeft is 10 and
        // trackWidth is 200, so value 25 maps to x = 60.
        return trackLeft() + (value - minValue) / (maxValue - minValue) * trackWidth();
    }

    private float valueOf(float x) {
        // This is the inverse of xOf, clamped to the range. In the example above, x = 0 gives -5,
        // which clamps to 0.
        return clamp(minValue + (x - trackLeft()) / trackWidth() * (maxValue - minValue));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is one thumb diameter plus the vertical padding; the width is left to
        // the parent.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.widget_progress_track));
        canvas.drawRect(trackLeft(), cy - trackHeight / 2, trackLeft() + trackWidth(), cy + trackHeight / 2, paint);
        paint.setColor(getResources().getColor(R.color.widget_progress_ring));
        // In single mode the filled part runs from the track start to the thumb; in range mode it
        // lies between the two thumbs.
        float from = single ? trackLeft() : xOf(leftValue);
        float to = single ? xOf(leftValue) : xOf(rightValue);
        canvas.drawRect(from, cy - trackHeight / 2, to, cy + trackHeight / 2, paint);
        canvas.drawCircle(xOf(leftValue), cy, thumbRadius, paint);
        if (!single) {
            canvas.drawCircle(xOf(rightValue), cy, thumbRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the finger is dragged; at equal distance the side of the finger decides.
                draggingRight = !single && (Math.abs(x - xOf(rightValue)) < Math.abs(x - xOf(leftValue))
                        || (leftValue == rightValue && x > xOf(rightValue)));
                // Stops parents such as scrolling containers from taking the gesture until UP or
                // CANCEL releases them.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                // On DOWN the chosen thumb jumps to the finger at once, because DOWN falls through
                // to this code.
                float value = valueOf(x);
                if (draggingRight) {
                    // The thumbs cannot cross. With left 30 and right 60, dragging the right thumb
                    // to 20 leaves it at 30; the left thumb stops at the right one the same way.
                    rightValue = Math.max(leftValue, value);
                } else {
                    leftValue = single ? value : Math.min(rightValue, value);
                }
                changed(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture. A new DOWN chooses the thumb again.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);
    }
}
