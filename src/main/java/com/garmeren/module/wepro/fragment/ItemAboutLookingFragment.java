package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.squareup.otto.Subscribe;

/**
 * Section 3: what the member is looking for.
 */
public class ItemAboutLookingFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid) {
        return withArgs(new ItemAboutLookingFragment(), fId, cid, 3);
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_looking);
    }

    /**
     * Back in ChangeItemActivity posts ItemChangedRefresh for this section: it saves and closes.
     */
    @Subscribe
    public void whenBack(ItemChangedRefresh ev) {
        save();
    }
}
