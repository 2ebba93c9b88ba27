/*
 * Converts between the stored tag string and the editor text by overriding showContent and
 * getContent; all else comes from ItemAboutFragment.
 */
package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garmeren.android.R;

/**
 * Section 1: interests, stored as "#golf#travel" and edited as "#golf #travel".
 */
public class ItemAboutInterestFragment extends ItemAboutFragment {

    public static Fragment newInstance(long fId, long cid) {
        return withArgs(new ItemAboutInterestFragment(), fId, cid, 1);
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_interest);
    }

    @Override
    protected void showContent(String content) {
        // For example, "#golf#travel" becomes " #golf #travel", which is trimmed to "#golf
        // #travel".
        editText.setText(content.replace("#", " #").trim());
    }

    @Override
    protected String getContent() {
        StringBuilder tags = new StringBuilder();
        // Splits on any run of spaces, # or commas, so "golf, #travel" gives golf and travel and
        // is stored as "#golf#travel". A leading separator yields an empty token, which is skipped
        // below, and an empty editor stores "".
        for (String tag : super.getContent().split("[\\s#,]+")) {
            if (!TextUtils.isEmpty(tag)) {
                tags.append('#').append(tag);
            }
        }
        return tags.toString();
    }
}
