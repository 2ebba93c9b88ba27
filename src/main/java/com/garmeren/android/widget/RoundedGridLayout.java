/*
 * Clips a GridLayout's children to a rounded rectangle. onSizeChanged rebuilds a path over the
 * whole view with widget_round_radius corners, and dispatchDraw clips the canvas to that path
 * before the children draw, so the layout's own background is not clipped.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * GridLayout whose children are clipped to a rounded rectangle (widget_round_radius), so a grid
 * of photos shows rounded outer corners.
 */
public class RoundedGridLayout extends GridLayout {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundedGridLayout(Context context) {
        this(context, null);
    }

    public RoundedGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(com.garmeren.android.R.dimen.widget_round_radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        // reset is needed because addRoundRect appends; without it, outlines from earlier sizes
        // would stay in the path.
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring keeps the clip from reaching whatever draws after the children.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
