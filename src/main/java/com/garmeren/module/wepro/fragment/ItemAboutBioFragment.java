/*
 * Supplies only section number 2 and its hint; loading, editing and saving all come from
 * ItemAboutFragment.
 */
package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;

/**
 * Section 2: a short bio.
 */
public class ItemAboutBioFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid) {
        return withArgs(new ItemAboutBioFragment(), fId, cid, 2);
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_bio);
    }
}
