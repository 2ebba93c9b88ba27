package com.garmeren.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.garmeren.android.utils.Util;

/**
 * Row (or column) of PagerFlipperPoints, one per page, with the point of the current page
 * highlighted. Each point is a square of twice the radius; middleRadius is the gap between two.
 */
public class PagerFlipperBar extends LinearLayout {
    private int mMiddleRadius;
    private int mRadius;

    public PagerFlipperBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mMiddleRadius = Util.dip2px(context, 4);
        mRadius = Util.dip2px(context, 5);
    }

    public void setSize(int middleRadius, int radius) {
        mMiddleRadius = middleRadius;
        mRadius = radius;
    }

    /**
     * Rebuilds the bar with count points and highlights index.
     */
    public void reset(int count, int index) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            PagerFlipperPoint point = new PagerFlipperPoint(getContext());
            LayoutParams params = new LayoutParams(mRadius * 2, mRadius * 2);
            if (i > 0) {
                if (getOrientation() == VERTICAL) {
                    params.topMargin = mMiddleRadius;
                } else {
                    params.leftMargin = mMiddleRadius;
                }
            }
            addView(point, params);
        }
        setIndex(index);
    }

    public void setIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((PagerFlipperPoint) getChildAt(i)).setIndexed(i == index);
        }
    }
}
