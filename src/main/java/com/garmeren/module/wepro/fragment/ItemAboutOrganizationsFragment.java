/*
 * One editor class for two sections: the factory stores photoID as given, and only the hint
 * depends on it, with 7 giving the education hint and any other value the organizations hint.
 */
package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;

/**
 * Section 6 (occupation history) or 7 (education), one entry a line.
 */
public class ItemAboutOrganizationsFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid, int photoID) {
        return withArgs(new ItemAboutOrganizationsFragment(), fId, cid, photoID);
    }

    @Override
    protected String getHint() {
        return getString(photoID == 7 ? R.string.wepro_hint_education : R.string.wepro_hint_organizations);
    }
}
