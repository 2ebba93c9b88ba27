/*
 * Gates ViewPager swiping on one flag checked for every touch event. While canScroll is false,
 * both handlers return false before ViewPager sees the event, so swipes do nothing while
 * setCurrentItem still changes pages.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for tab contents: with setCanScroll(false) pages change only through the tabs
 * (setCurrentItem), not by swiping.
 */
public class TabPager extends ViewPager {
    private boolean canScroll = true;

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here never steals a gesture, so children keep every touch, horizontal
        // swipes included.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With canScroll false this view declines the gesture, so the touch is left to its parent.
        return canScroll && super.onTouchEvent(ev);
    }
}
