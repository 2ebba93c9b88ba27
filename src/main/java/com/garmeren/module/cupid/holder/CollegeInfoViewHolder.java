/*
 * Binds one college Event into a card: its name, an optional about text, and a location line built
 * from Address plus a state looked up by FromID. The vertical pager and its flipper bar are not
 * owned by the holder. They come from the pool lists handed to the constructor, matched to the
 * event by their ID tag, or are created and added to the pool. bindData detaches them from any
 * card that held them and adds them to this one. Only when the pager's adapter is still empty does
 * it fill the pager through loadData, whose page-change listener keeps the flipper index in step
 * with the pager.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.adapter.CollegeLayoutAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollegeInfoViewHolder extends RecyclerView.ViewHolder {
    FrameLayout vpContainer;
    FrameLayout flipperBarLayout;
    public Event profile;
    private final List<RecyclerViewPager> mItemListViews;
    private final List<PagerFlipperBar> mPagerFliperBars;
    RecyclerViewPager vpListView;
    private PagerFlipperBar flipperBar;
    private final boolean showAbout;
    private List<Event> events;
    private CollegeLayoutAdapter vpAdapter;
    TextView name;
    private TextView locationContent;
    private TextView aboutContent;
    public int swipeOutDirect = 2;
    private final Activity activity;
    private final Bundle savedInstanceState;

    public CollegeInfoViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> itemListViews, List<PagerFlipperBar> pagerFlipperBars, boolean showAbout, Bundle savedInstanceState) {
        super(itemView);
        this.activity = activity;
        mItemListViews = itemListViews;
        this.mPagerFliperBars = pagerFlipperBars;
        this.showAbout = showAbout;
        this.savedInstanceState = savedInstanceState;

        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        locationContent = (TextView) itemView.findViewById(R.id.tv_location);

        itemView.findViewById(R.id.rl_right_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // profile is read when the tap happens, so the screen opened is for whichever
                // event the most recent bindData stored.
                ContainerActivity.go(activity, 23, profile.getId(), profile.getAccountName());
            }
        });
        // aboutContent is looked up only when showAbout is set, and every use of it in bindData
        // sits behind the same check.
        if (showAbout) {
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }
    }


    public void bindData(final Event event) {
        this.profile = event;
        name.setText(event.DeviceName);
        if (showAbout) {
            // Two lines, owner from InviteFlag and SAT from TotalLike; a TotalLike of 1400 reads
            // SAT :1400 while 0 reads SAT :N/A.
            aboutContent.setText("College Owner:" + DataUtils.getCollegeOwnerData(profile.InviteFlag) + "\n" + "SAT :" + (profile.TotalLike == 0 ? "N/A" : profile.TotalLike));
        }
        if (!TextUtils.isEmpty(event.Address)) {
            // FromID goes through its string form into an int key for the state lookup. The
            // separator is always appended, so an Address of Springfield with no state found reads
            // "Springfield , " with nothing after it.
            Integer fromID = Integer.parseInt(String.valueOf(event.FromID));
            locationContent.setText(event.Address + " , " + (TextUtils.isEmpty(DataUtils.getCollegeStateData(fromID)) ? "" : DataUtils.getCollegeStateData(fromID)));
        } else {
            locationContent.setText(activity.getString(R.string.unknow_planet));
        }
        // Both frames are emptied first so the card never keeps the pager of the event it showed
        // before.
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();


        // A matching pooled view is found in the pool and stays there. A newly created one is
        // added to the pool, tagged with this ID.
        vpListView = getItemListView(event.ID);
        flipperBar = getItemFlipperBar(event.ID);

        vpAdapter = (CollegeLayoutAdapter) vpListView.getAdapter();
        vpAdapter.setType(showAbout);

        // A View can have only one parent, and addView throws IllegalStateException when one is
        // already set, so a pooled pager or bar still inside another card is detached first.
        if (vpListView.getParent() != null) {
            ViewGroup parent = (ViewGroup) vpListView.getParent();
            parent.removeView(vpListView);
        }
        if (flipperBar.getParent() != null) {
            ViewGroup parent = (ViewGroup) flipperBar.getParent();
            parent.removeView(flipperBar);
        }
        vpContainer.addView(vpListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flipperBarLayout.addView(flipperBar);

        // A pooled pager that already has items keeps them; loadData, and with it a new
        // page-change listener, runs only for an empty adapter.
        if (vpAdapter.mItems.size() == 0) {
            loadData(event, flipperBar);
        }

    }

    /**
     * Gives the pager five entries, each the same Event, after clearing the reused list so
     * repeated loads never grow it past five.
     */
    private void loadData(Event event, final PagerFlipperBar flipper) {
        if (events == null) {
            events = new ArrayList<>();
        }
        events.clear();
        for (int i = 0; i < 5; i++) {
            events.add(event);
        }

        // Each page change moves the flipper to the new page index.
        vpListView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                flipper.setIndex(newPosition);

            }
        });
        vpAdapter.setData(events);
        // With five entries the size check passes, so the emptied flipper is reset to five pages
        // at index 0.
        flipper.removeAllViews();
        if (events.size() > 1) {
            flipper.reset(events.size(), 0);
        }
        vpAdapter.notifyDataSetChanged();

    }

    /**
     * Looks for a pooled pager whose tag parses as a long equal to idFlag, skipping null or
     * non-numeric tags. A hit is moved to the end of the list and returned at once, so the
     * iterator is never advanced over the changed list.
     */
    private RecyclerViewPager getItemListView(Long idFlag) {
        if (mItemListViews.size() > 0) {
            for (Iterator<RecyclerViewPager> it = mItemListViews.iterator(); it
                    .hasNext(); ) {
                RecyclerViewPager c = it.next();
                if (c.getTag() != null && Util.isLong(c.getTag().toString())) {
                    long id = Long.parseLong(c.getTag().toString());
                    if (id == idFlag) {
                        it.remove();
                        mItemListViews.add(c);
                        return c;
                    }
                }
            }
        }
        // A miss builds a vertical pager with its own CollegeLayoutAdapter, tags it with idFlag so
        // later binds of this event find it, and returns it as the list's last element.
        RecyclerViewPager itemRecyclerViewPager = new RecyclerViewPager(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        itemRecyclerViewPager.setLayoutManager(layoutManager);
        CollegeLayoutAdapter adapter = new CollegeLayoutAdapter(activity, savedInstanceState, itemRecyclerViewPager);
        itemRecyclerViewPager.setAdapter(adapter);
        itemRecyclerViewPager.setTag(idFlag);
        itemRecyclerViewPager.setSinglePageFling(true);
        itemRecyclerViewPager.setTriggerOffset(0.1f);
        itemRecyclerViewPager.setClipToPadding(false);
        mItemListViews.add(itemRecyclerViewPager);
        return mItemListViews.get(mItemListViews.size() - 1);
    }

    /**
     * Same ID lookup over the flipper bar pool; a new bar takes its sizes from tablet or phone
     * dimension resources.
     */
    private PagerFlipperBar getItemFlipperBar(Long idFlag) {
        if (mPagerFliperBars.size() > 0) {
            for (Iterator<PagerFlipperBar> it = mPagerFliperBars.iterator(); it
                    .hasNext(); ) {
                PagerFlipperBar c = it.next();
                if (c.getTag() != null && Util.isLong(c.getTag().toString())) {
                    long id = Long.parseLong(c.getTag().toString());
                    if (id == idFlag) {
                        it.remove();
                        mPagerFliperBars.add(c);
                        return c;
                    }
                }
            }
        }
        PagerFlipperBar itemFlipperBar = new PagerFlipperBar(activity);
        boolean ispad = DataUtils.isPad(activity);
        if (ispad) {
            itemFlipperBar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle_pad), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_pad));
        } else {
            itemFlipperBar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius));
        }
        itemFlipperBar.setOrientation(LinearLayout.VERTICAL);
        itemFlipperBar.setTag(idFlag);
        mPagerFliperBars.add(itemFlipperBar);
        return mPagerFliperBars.get(mPagerFliperBars.size() - 1);
    }
}
