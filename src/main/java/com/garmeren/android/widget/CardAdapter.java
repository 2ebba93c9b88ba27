package com.garmeren.android.widget;

import android.support.v7.widget.CardView;

/**
 * A pager adapter whose pages are CardViews, so ShadowPagerEffect can lift the card in focus.
 * getCardViewAt may return null for a page that is not instantiated.
 */
public interface CardAdapter {
    float getBaseElevation();

    CardView getCardViewAt(int position);
}
