package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the first cards of the adapter on top of each other, position 0 on top and each card below
 * a little smaller and lower. It never scrolls, so the ItemTouchHelper attached to the same list
 * takes every sideways drag on the top card as a swipe.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {
    private static final int MAX_SHOW_COUNT = 3;
    private static final float SCALE_GAP = 0.05f;

    private final RecyclerView mRecyclerView;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = Math.min(getItemCount(), MAX_SHOW_COUNT);
        // The deepest card is added first, so the top card is drawn last and gets the touches.
        for (int position = count - 1; position >= 0; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            layoutDecoratedWithMargins(view, left, top, left + width, top + height);
            float scale = 1 - position * SCALE_GAP;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationY(position * mRecyclerView.getResources().getDisplayMetrics().density * 12);
        }
    }
}
