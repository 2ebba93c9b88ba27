package com.garmeren.android.widget;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;

/**
 * Lifts the card in focus of an HVViewPager: while paging, the leaving card sinks to the
 * adapter's base elevation and the arriving one rises to eight times it (the max elevation the
 * adapters give their cards); with scaling on, the focused card is also 10% larger.
 */
public class ShadowPagerEffect implements ViewPager.OnPageChangeListener {
    private static final float SCALE = 0.1f;

    private final HVViewPager mPager;
    private final CardAdapter mAdapter;
    private boolean mScaling;

    public ShadowPagerEffect(HVViewPager pager, CardAdapter adapter) {
        mPager = pager;
        mAdapter = adapter;
        pager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        mScaling = enable;
        CardView current = cardAt(mPager.getCurrentItem());
        if (current != null) {
            float scale = enable ? 1 + SCALE : 1;
            current.setScaleX(scale);
            current.setScaleY(scale);
        }
    }

    private CardView cardAt(int position) {
        if (mPager.getAdapter() == null || position < 0 || position >= mPager.getAdapter().getCount()) {
            return null;
        }
        return mAdapter.getCardViewAt(position);
    }

    private void focus(CardView card, float amount) {
        if (card == null) {
            return;
        }
        float base = mAdapter.getBaseElevation();
        card.setCardElevation(base + base * 7 * amount);
        if (mScaling) {
            card.setScaleX(1 + SCALE * amount);
            card.setScaleY(1 + SCALE * amount);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        focus(cardAt(position), 1 - positionOffset);
        focus(cardAt(position + 1), positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
