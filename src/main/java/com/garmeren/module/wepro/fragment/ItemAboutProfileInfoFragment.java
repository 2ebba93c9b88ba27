/*
 * Passes the caller's photoID through unchanged and shows the same occupation hint whatever its
 * value; storage comes from ItemAboutFragment.
 */
package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;

/**
 * Sections 8 and 9: the member's occupation (photoID tells which).
 */
public class ItemAboutProfileInfoFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid, int photoID) {
        return withArgs(new ItemAboutProfileInfoFragment(), fId, cid, photoID);
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_occupation);
    }
}
