package com.garmeren.module.cupid.view;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that pages: every page fills the list, a drag past the trigger offset (a share
 * of the page size) moves one page on, and a fling moves at most one page when single-page fling
 * is on. Listeners hear of each page change.
 */
public class RecyclerViewPager extends RecyclerView {
    private final List<OnPageChangedListener> mListeners = new ArrayList<>();
    private boolean mSinglePageFling;
    private float mTriggerOffset = 0.25f;
    private int mCurrentPosition = 0;

    public RecyclerViewPager(Context context) {
        super(context);
        new PageSnapHelper().attachToRecyclerView(this);
    }

    public void setSinglePageFling(boolean singlePageFling) {
        mSinglePageFling = singlePageFling;
    }

    public void setTriggerOffset(float triggerOffset) {
        mTriggerOffset = triggerOffset;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            // The page that has snapped to the list's edge is the current one; while a page is
            // still between two positions the snap helper moves it on first.
            View page = null;
            for (int i = 0; i < getChildCount(); i++) {
                if (offsetOf(getChildAt(i)) == 0) {
                    page = getChildAt(i);
                }
            }
            if (page != null) {
                int position = getChildAdapterPosition(page);
                if (position != NO_POSITION && position != mCurrentPosition) {
                    int old = mCurrentPosition;
                    mCurrentPosition = position;
                    for (OnPageChangedListener listener : mListeners) {
                        listener.OnPageChanged(old, position);
                    }
                }
            }
        }
    }

    private int offsetOf(View child) {
        return getLayoutManager().canScrollVertically() ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft();
    }

    private int pageSize() {
        return getLayoutManager().canScrollVertically() ? getHeight() : getWidth();
    }

    /**
     * Snaps to the current page's neighbour once the current page has moved more than the trigger
     * offset, otherwise back to the current page.
     */
    private class PageSnapHelper extends PagerSnapHelper {

        @Override
        public View findSnapView(LayoutManager layoutManager) {
            View current = layoutManager.findViewByPosition(mCurrentPosition);
            if (current == null) {
                return super.findSnapView(layoutManager);
            }
            int offset = offsetOf(current);
            int target = mCurrentPosition;
            if (offset < -mTriggerOffset * pageSize()) {
                target++;
            } else if (offset > mTriggerOffset * pageSize()) {
                target--;
            }
            View view = layoutManager.findViewByPosition(target);
            return view != null ? view : current;
        }

        @Override
        public boolean onFling(int velocityX, int velocityY) {
            return mSinglePageFling && super.onFling(velocityX, velocityY);
        }
    }

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }
}
