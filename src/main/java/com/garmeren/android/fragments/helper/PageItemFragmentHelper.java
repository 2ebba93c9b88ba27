/*
 * Chooses the fragment for one pager page from its section event. The tests run in order: a parsed
 * Style of 70, then timelineStyle "1" or "2", then split-channel markers, then a valid Address
 * URL. If none match, a SectionFragment is used, and the page position decides which arguments it
 * gets.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garmeren.android.fragments.BrowserFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.PagerFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

public class PageItemFragmentHelper {

    /**
     * Each field is set once in the constructor; every decision below reads these fields.
     */
    private final Event sectionEvent;
    private final int position;
    private final String command;
    private final Event tabEvent;
    private final EventFragment tabFragment;
    private Activity mActivity;


    public PageItemFragmentHelper(Activity mActivity, Event sectionEvent, int position, String command, Event tabEvent, EventFragment tabFragment) {
        this.sectionEvent = sectionEvent;
        this.position = position;
        this.command = command;
        this.tabEvent = tabEvent;
        this.tabFragment = tabFragment;
        this.mActivity = mActivity;
    }

    public Fragment getPagerItemFragmentHelper() {
        String styleString = sectionEvent.getTransferInfo("Style");
        // Stays -1 for an empty or non-integer Style, so such sections never take the 70 branch.
        int style = -1;
        if (!TextUtils.isEmpty(styleString) && Util.isInteger(styleString)) {
            style = Integer.parseInt(styleString);
        }
        Fragment itemFragment;
        if (style == 70) {
            // StartUp 23 gives the college home, and every other StartUp value gives the cupid
            // home.
            if (sectionEvent.StartUp == 23) {
                itemFragment = HomeCollegeFragment.newInstance(sectionEvent.getId());
            } else if (sectionEvent.StartUp == 70) {
                itemFragment = HomeCupidFragment.newInstance(sectionEvent.getId());
            } else {
                itemFragment = HomeCupidFragment.newInstance(sectionEvent.getId());
            }
        } else if ("1".equals(sectionEvent.getTransferInfo("timelineStyle")) || "2".equals(sectionEvent.getTransferInfo("timelineStyle"))) {
            // StartUp 36 or 33 gives a pager. Otherwise a show entry gives a quiz container, and
            // anything else gives a card fragment.
            if (sectionEvent.StartUp == 36) {
                itemFragment = PagerFragment.getInstance(sectionEvent.ID);
            } else if (sectionEvent.StartUp == 33) {
                itemFragment = PagerFragment.getInstance(sectionEvent.ID);
            } else if (sectionEvent.hasTransferInfo("show")) {
                itemFragment = QuizContainerFragment.newInstance(mActivity, sectionEvent, 0, null);
            } else {
                itemFragment = CardFragment.newInstance(mActivity, sectionEvent.ID, sectionEvent.getFollowingId(), 0);
            }
        } else if ("6".equals(sectionEvent.getTransferInfo("Style")) ||
                "4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) ||
                sectionEvent.hasTransferInfo("iRadius")) {
            String sectionCmd = sectionEvent.getTransferInfo("iCMD");
            Long sectionId = sectionEvent.ID;

            // A section without iCMD falls back to the command passed to the constructor.
            if (TextUtils.isEmpty(sectionCmd)) {
                sectionCmd = command;
            }

            itemFragment = SplitChannelFragment.newInstance(sectionId, sectionCmd, tabFragment);

        } else if (Util.validateUrl(sectionEvent.Address)) {
            itemFragment = BrowserFragment.newInstance(sectionEvent.Address);
        } else
        if (position == 0) {
            itemFragment = SectionFragment.getInstance(sectionEvent.ID, command, tabEvent);
        } else {
            itemFragment = SectionFragment.getInstance(sectionEvent.ID, null, command);
        }
        return itemFragment;
    }
}
