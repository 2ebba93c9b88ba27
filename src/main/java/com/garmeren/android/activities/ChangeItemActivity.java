/*
 * Hosts one profile-editing fragment chosen by the integer passed as photoID, and forwards the
 * following id and chat id to that fragment. newInstance packs the three values into the intent;
 * onCreate reads them back and builds the page in contentFragmentView. That method maps the
 * integer to an action-bar title and a fragment. The back button posts refresh events on the event
 * bus, and what it posts, and whether it closes, depends on the same integer.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.fragment.ItemAboutBioFragment;
import com.garmeren.module.wepro.fragment.ItemAboutIndustryFragment;
import com.garmeren.module.wepro.fragment.ItemAboutInterestFragment;
import com.garmeren.module.wepro.fragment.ItemAboutLinkFragment;
import com.garmeren.module.wepro.fragment.ItemAboutLookingFragment;
import com.garmeren.module.wepro.fragment.ItemAboutMeetFragment;
import com.garmeren.module.wepro.fragment.ItemAboutOrganizationsFragment;
import com.garmeren.module.wepro.fragment.ItemAboutProfileInfoFragment;

public class ChangeItemActivity extends DefaultActivity {

    private int photoID;
    private long fId;
    private long cid;

    /**
     * Values are read back in onCreate; a missing extra becomes 0, which the switch sends to its
     * default branch.
     */
    public static void newInstance(Activity mActivity, Long folowingid, Long id, Integer photoId) {

        Intent intent = new Intent(mActivity, ChangeItemActivity.class);
        intent.putExtra("fid", folowingid);
        intent.putExtra("cid", id);
        intent.putExtra("photoID", photoId);
        mActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_item);

        Intent intent = getIntent();
        // Missing extras default to 0 for both ids and for photoID.
        this.fId = intent.getLongExtra("fid", 0);
        this.cid = intent.getLongExtra("cid", 0);
        this.photoID = intent.getIntExtra("photoID", 0);

        actionBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For 3, 4 and 5 the button only posts ItemChangedRefresh. For 1 it posts
                // WeprofileNeedRefreshEvent and finishes. Every other value just finishes.
                if (photoID == 3 || photoID == 4 || photoID == 5) {
                    EventBus.getBus().post(new ItemChangedRefresh());
                } else if (photoID == 1) {
                    EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                    ChangeItemActivity.this.finish();
                } else {
                    ChangeItemActivity.this.finish();
                }
            }
        });

        contentFragmentView();
    }

    private void contentFragmentView() {

        Fragment changeItemFragment;

        // Each integer picks both the title and the fragment. The fragments that serve several
        // values also receive photoID to tell them apart.
        switch (photoID) {
            // Values 10, 11 and 12 share the link editor, which gets the exact value.
            case 10:
            case 11:
            case 12:
                setActionBarTitle("Link");
                changeItemFragment = ItemAboutLinkFragment.newInstance(fId, cid, photoID);
                break;
            case 2:
                setActionBarTitle("Write a short bio");
                changeItemFragment = ItemAboutBioFragment.newInstance(fId, cid);
                break;
            case 1:
                setActionBarTitle("Your Interest");
                changeItemFragment = ItemAboutInterestFragment.newInstance(fId, cid);
                break;
            case 4:
                setActionBarTitle("Favorite Ways To Meet");
                changeItemFragment = ItemAboutMeetFragment.newInstance(fId, cid);
                break;
            case 3:
                setActionBarTitle("What I'm Looking For");
                changeItemFragment = ItemAboutLookingFragment.newInstance(fId, cid);
                break;
            case 5:
                setActionBarTitle("My Industry");
                changeItemFragment = ItemAboutIndustryFragment.newInstance(fId, cid);
                break;
            case 8:
            case 9:
                setActionBarTitle("My Occupation");
                changeItemFragment = ItemAboutProfileInfoFragment.newInstance(fId, cid, photoID);
                break;
            // Values 6 and 7 share the organizations fragment with different titles; photoID tells
            // it which list to edit.
            case 6:
                setActionBarTitle("Occupation History");
                changeItemFragment = ItemAboutOrganizationsFragment.newInstance(fId, cid, photoID);
                break;
            case 7:
                setActionBarTitle("Education");
                changeItemFragment = ItemAboutOrganizationsFragment.newInstance(fId, cid, photoID);
                break;
            // Unmatched values, 0 included, get the interest editor without setting a title.
            default:
                changeItemFragment = ItemAboutInterestFragment.newInstance(fId, cid);
                break;
        }

        // After the activity is recreated the tagged fragment is already restored, so a second
        // copy is not added; the switch still sets the title.
        if (getSupportFragmentManager().findFragmentByTag("itemPage") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ll_container, changeItemFragment, "itemPage")
                    .show(changeItemFragment)
                    .commit();
        }
    }
}
