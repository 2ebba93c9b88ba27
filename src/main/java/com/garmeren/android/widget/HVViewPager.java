package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages horizontally (swipe orient 1) or vertically (2), and can be locked with
 * noScroll. Vertical paging swaps the touch axes and moves each page along Y with a transformer.
 */
public class HVViewPager extends ViewPager {
    private static final int ORIENT_HORIZONTAL = 1;
    private static final int ORIENT_VERTICAL = 2;

    private int orient = ORIENT_HORIZONTAL;
    private boolean noScroll = false;

    public HVViewPager(Context context) {
        super(context);
    }

    public HVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true stops paging by touch; setCurrentItem still moves the pager.
     */
    public void noScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    public void setSwipeOrient(int orient) {
        this.orient = orient;
        if (orient == ORIENT_VERTICAL) {
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(false, new VerticalTransformer());
        } else {
            setPageTransformer(false, null);
            // Undoes what the vertical transformer left on the pages.
            for (int i = 0; i < getChildCount(); i++) {
                View page = getChildAt(i);
                page.setTranslationX(0);
                page.setTranslationY(0);
                page.setAlpha(1);
            }
        }
    }

    private boolean isVertical() {
        return orient == ORIENT_VERTICAL;
    }

    /**
     * Maps a vertical swipe onto the horizontal one ViewPager understands, scaled to the view.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll) {
            return false;
        }
        if (isVertical()) {
            boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
            swapXY(ev);
            return intercepted;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            return false;
        }
        return super.onTouchEvent(isVertical() ? swapXY(ev) : ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !isVertical() && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (!isVertical() || getAdapter() == null) {
            return super.canScrollVertically(direction);
        }
        return direction < 0 ? getCurrentItem() > 0 : getCurrentItem() < getAdapter().getCount() - 1;
    }

    private static class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                // Cancels the horizontal slide and moves the page along Y instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
