/*
 * Makes a vertical LinearLayout draggable along Y through its translation. onInterceptTouchEvent
 * takes a gesture from the children once it moves past the touch slop vertically. onTouchEvent
 * then moves the layout between 0 (open) and closedTranslation, and on release it animates to
 * whichever end is nearer. The first child's height is the strip that stays visible when closed.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical drawer over the map holding the k-menu strips. Dragging it down slides it away until
 * only its first strip shows; dragging up brings it back. On release it settles open or closed,
 * whichever is nearer.
 */
public class SlideDrawerLayout extends LinearLayout {
    private final int touchSlop;
    /**
     * downY is a raw screen coordinate because the layout itself moves during the drag.
     */
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SlideDrawerLayout(Context context) {
        this(context, null);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private float closedTranslation() {
        // With no children, or a first child not yet laid out, the closed translation is the full
        // height.
        int handle = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        // max keeps the range non-negative when the first child is taller than the layout.
        return Math.max(0, getHeight() - handle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                // The down point is recorded here too, because when a child takes the touch down,
                // onTouchEvent never sees it; this copy is what the drag uses after interception.
                downTranslation = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical travel is measured, so horizontal swipes stay with the children.
                if (Math.abs(ev.getRawY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                downTranslation = getTranslationY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Translation follows the finger from where it started: a touch down at raw Y 300
                // with translation 0, then a move to 420, gives 120, which is then clamped to
                // between 0 and the closed translation.
                float target = downTranslation + ev.getRawY() - downY;
                setTranslationY(Math.max(0, Math.min(closedTranslation(), target)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float closed = closedTranslation();
                // For example, with a height of 600 and a first strip of 100, closed is 500: a
                // release at translation 260 slides to 500, and a release at 240 slides back to 0,
                // over 200 ms.
                animate().translationY(getTranslationY() > closed / 2 ? closed : 0).setDuration(200).start();
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
