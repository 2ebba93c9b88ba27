package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;

/**
 * Events of the card deck that CardItemTouchHelperCallback drives.
 */
public interface OnSwipeListener<T> {

    /**
     * While the top card is dragged: ratio runs from -1 (far left) to 1 (far right), direction is
     * ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT or 0 when the card is centred.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    /**
     * After a card left the deck: direction 1 = swiped left (pass), 0 = swiped right (like), the
     * same codes as the adapters' popItem.
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, T item, int direction);

    /**
     * The last card left the deck.
     */
    void onSwipedClear();
}
