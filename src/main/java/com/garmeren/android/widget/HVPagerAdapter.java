package com.garmeren.android.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the adapters that HVViewPager pages, horizontally or vertically. Paging direction is
 * the pager's business, so the adapter contract is PagerAdapter's.
 */
public abstract class HVPagerAdapter extends PagerAdapter {
}
