package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.squareup.otto.Subscribe;

/**
 * Section 5: the member's industry.
 */
public class ItemAboutIndustryFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid) {
        return withArgs(new ItemAboutIndustryFragment(), fId, cid, 5);
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_industry);
    }

    /**
     * Back in ChangeItemActivity posts ItemChangedRefresh for this section: it saves and closes.
     */
    @Subscribe
    public void whenBack(ItemChangedRefresh ev) {
        save();
    }
}
