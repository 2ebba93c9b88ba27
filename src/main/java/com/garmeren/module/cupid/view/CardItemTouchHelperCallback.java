/*
 * Drives the card deck's gestures for ItemTouchHelper: only adapter position 0 can be swiped, a
 * swiped item is removed from the shared list and the adapter is notified, and while dragging the
 * card is tilted and the progress is reported. dataList must be the very list the adapter reads,
 * or removal and notification fall out of step. The listener is optional; without it cards still
 * leave the deck but nobody hears of it.
 */
package com.garmeren.module.cupid.view;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

/**
 * Swipe rules of the card deck: only the top card moves, left or right. A card swiped out is
 * removed from the data list the adapter shows, and the listener hears of it.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {
    /**
     * Degrees of tilt at ratio 1 or -1.
     */
    private static final float MAX_ROTATION = 15f;

    private final RecyclerView.Adapter adapter;
    private final List<T> dataList;
    private OnSwipeListener<T> mListener;

    public CardItemTouchHelperCallback(RecyclerView.Adapter adapter, List<T> dataList) {
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public void setOnSwipedListener(OnSwipeListener<T> listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so cards are never reordered, which is why onMove is never asked to
        // accept a move.
        int swipeFlags = viewHolder.getAdapterPosition() == 0 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A holder already removed or being rebound reports NO_POSITION (-1), which this guard
        // skips.
        if (position < 0 || position >= dataList.size()) {
            return;
        }
        // Removed before notifying so the adapter's count already matches when RecyclerView asks
        // again.
        T item = dataList.remove(position);
        adapter.notifyItemRemoved(position);
        if (mListener != null) {
            // LEFT maps to 1 and any other direction to 0, the pass and like codes of popItem.
            mListener.onSwiped(viewHolder, item, direction == ItemTouchHelper.LEFT ? 1 : 0);
            // Checked after removal, e.g. with one card the size goes 1 to 0, so onSwiped comes
            // first and then onSwipedClear, and only when a listener is set.
            if (adapter.getItemCount() == 0) {
                mListener.onSwipedClear();
            }
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // A card dragged half the list's width counts as fully swiped (ratio 1).
            float ratio = Math.max(-1f, Math.min(1f, dX / (recyclerView.getWidth() * getSwipeThreshold(viewHolder))));
            // E.g. width 1000 px and threshold 0.5: dX -250 gives ratio -0.5 and a tilt of -7.5
            // degrees, while any dX past ±500 stays at ±15.
            viewHolder.itemView.setRotation(ratio * MAX_ROTATION);
            if (mListener != null) {
                // Direction is 0 while dX is exactly 0, with the card centred.
                mListener.onSwiping(viewHolder, ratio, dX < 0 ? ItemTouchHelper.LEFT : dX > 0 ? ItemTouchHelper.RIGHT : 0);
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The item view is reused for the next card or a cancelled swipe, so its tilt is reset;
        // otherwise it would stay rotated.
        viewHolder.itemView.setRotation(0f);
    }
}
