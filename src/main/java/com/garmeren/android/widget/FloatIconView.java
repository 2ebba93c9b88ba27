/*
 * Lets an icon in an overlay window be dragged or clicked. Touch down records the raw finger
 * position and the window's offsets, and touch move moves the window once the finger passes the
 * system touch slop. Touch up counts as a click only if no drag began. setWindowParams must be
 * given the LayoutParams the view's window uses, because drags write into them and pass them to
 * updateViewLayout; without them the window never moves.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Icon shown in its own overlay window. Dragging moves the window (through the params given with
 * setWindowParams); a touch that does not move is a click.
 */
public class FloatIconView extends ImageView {
    private final WindowManager windowManager;
    private final int touchSlop;
    private WindowManager.LayoutParams windowParams;
    private IconTouchListener iconTouchListener;
    /**
     * Raw screen coordinates are used because the view moves with its window, so view-local
     * coordinates would shift under the finger.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Window offsets at touch down; each move sets the window to these plus the finger's total
     * offset, not to a running sum of deltas.
     */
    private int startX;
    private int startY;
    private boolean moved;

    public FloatIconView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setWindowParams(WindowManager.LayoutParams params) {
        this.windowParams = params;
    }

    public void setIconTouchListener(IconTouchListener listener) {
        this.iconTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = windowParams != null ? windowParams.x : 0;
                startY = windowParams != null ? windowParams.y : 0;
                moved = false;
                if (iconTouchListener != null) {
                    // The listener hears every touch down, whether the gesture ends as a drag or
                    // as a click.
                    iconTouchListener.touched();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once past the slop, the drag stays on for the rest of the gesture; for example,
                // with a slop of 16 px, a move of (12, 12) is about 17 px away and starts it.
                if (!moved && Math.hypot(dx, dy) > touchSlop) {
                    moved = true;
                }
                if (moved && windowParams != null) {
                    // The int casts truncate toward zero, so sub-pixel offsets are dropped.
                    windowParams.x = startX + (int) dx;
                    windowParams.y = startY + (int) dy;
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface IconTouchListener {
        void touched();
    }
}
