/*
 * Binds one profile Event into a swipe card: account name, age from Rank, an avatar through
 * FaceLoader, and ethnicity from FromID. When showDetail is set, it also shows a location resolved
 * asynchronously from latitude and longitude, plus the description. After the pooled pager and
 * flipper bar for the event ID are moved into this card, an empty pager triggers loadStories. That
 * method asks EventProxy for the account's stories and, on success, fills the pager on the UI
 * thread with a cover page followed by Type 70 chats. Both async callbacks check or capture state,
 * so a rebind in the meantime does not receive another event's results.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.adapter.CupidLayoutAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Card for one profile Event. The story pager and flipper bar for each event ID are looked up in
 * shared pools (created and added when missing) and stay pooled, so a re-bound event keeps its
 * loaded pager.
 */
public class CupidInfoViewHolder extends RecyclerView.ViewHolder {

    private FrameLayout vpContainer;
    private FrameLayout flipperBarLayout;
    public Event profile;
    private final List<RecyclerViewPager> mItemListViews;
    private final List<PagerFlipperBar> mPagerFliperBars;
    private RecyclerViewPager vpListView;
    private final boolean showDetail;
    public ImageView ivLikeLeft;
    public ImageView ivDislikeRight;
    private TextView name;
    private TextView ethnicity;
    private TextView age;
    private RoundedImageView headIcon;
    private TextView locationContent;
    private TextView aboutContent;
    private CupidLayoutAdapter vpAdapter;
    public int swipeOutDirect = 2;
    private final Activity activity;

    public CupidInfoViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> itemListViews, List<PagerFlipperBar> pagerFlipperBars, boolean showDetail) {
        super(itemView);
        this.activity = activity;
        this.mItemListViews = itemListViews;
        this.mPagerFliperBars = pagerFlipperBars;
        this.showDetail = showDetail;

        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        ivLikeLeft = (ImageView) itemView.findViewById(R.id.iv_like_left);
        ivDislikeRight = (ImageView) itemView.findViewById(R.id.iv_dislike_right);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        ethnicity = (TextView) itemView.findViewById(R.id.tv_ethnicity);
        age = (TextView) itemView.findViewById(R.id.tv_age);
        headIcon = (RoundedImageView) itemView.findViewById(R.id.head_icon);
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // profile is read when the tap happens, so the screen opened follows the most
                // recent bindData.
                ContainerActivity.go(activity, 23, profile.getId(), profile.getAccountName());
            }
        });
        // These two views are looked up only in detail mode, and bindData touches them only behind
        // the same flag.
        if (showDetail) {
            locationContent = (TextView) itemView.findViewById(R.id.location_content);
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }
    }


    public void bindData(final Event event) {
        this.profile = event;
        name.setText(event.getAccountName());
        // Rank is shown as the age only when positive: 27 prints 27, and 0 or less leaves the
        // field blank.
        age.setText(event.Rank > 0 ? event.Rank + "" : "");
        FaceLoader.load(activity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), headIcon.getLayoutParams().width, headIcon);
        if (showDetail) {
            // Only coordinates accepted by Util.validateLocation are geocoded; others show the
            // unknown-place string right away.
            if (Util.validateLocation(event.getLat(), event.getLng())) {
                GeocoderProxy sender = new GeocoderProxy(activity);
                sender.searchAddressByGeo(event.getLat(), event.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean callback, final GpsLocation gpsLocation) {
                        // Whatever thread delivers the geocoder result, the TextView is updated on
                        // the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compared by reference: if the holder was rebound to another
                                // Event before the lookup finished, the late address is dropped
                                // instead of overwriting the new card's location.
                                if (profile != event) return;
                                if (callback) {
                                    // A successful lookup with an empty address still falls back
                                    // to the unknown-place string.
                                    locationContent.setText(TextUtils.isEmpty(gpsLocation.address) ? activity.getString(R.string.unknow_planet) : gpsLocation.address);
                                } else {
                                    locationContent.setText(activity.getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                });

            } else {
                locationContent.setText(activity.getString(R.string.unknow_planet));
            }
            aboutContent.setText(TextUtils.isEmpty(event.Description) ? "Nothing here..." : event.Description);
        }

        // A FromID of 0 or less leaves ethnicity blank; a positive value is narrowed with intValue
        // for the lookup.
        ethnicity.setText(event.FromID > 0 ? DataUtils.getEthnicity(event.FromID.intValue(), activity) : "");
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();
        vpListView = getItemListView(event.ID);
        final PagerFlipperBar flipperBar = getItemFlipperBar(event.ID);
        vpAdapter = (CupidLayoutAdapter) vpListView.getAdapter();
        vpAdapter.setType(showDetail);
        // A View can have only one parent, and addView throws IllegalStateException when one is
        // already set, so a pager or bar still inside another card is detached first.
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
        // Stories are requested only for an empty adapter, so rebinding an event whose pooled
        // pager is already filled sends no request.
        if (vpAdapter.mItems.size() == 0) {
            loadStories(event, flipperBar);
        }
    }

    private void loadStories(final Event event, final PagerFlipperBar flipper) {
        // The pager and adapter are captured now because bindData reassigns the fields. When the
        // reply arrives, the captured pair still belongs to this event even if the holder has
        // moved on.
        final RecyclerViewPager storyPager = vpListView;
        final CupidLayoutAdapter storyAdapter = vpAdapter;
        EventProxy.getInstance().command(event.getId(), ":@" + event.getAccountId(), null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // ret and chats come from the CommandCallback. Only ret == 1 fills the pager; any
                // other result hands nothing to the adapter, so a later bind of this event that
                // finds it still empty asks again.
                if (ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first page is built from the Event itself, as a Type 2 Chat
                            // whose PageUrl is CoverUrl, so the pager gets at least one page even
                            // when no stories come back.
                            List<Chat> stories = new ArrayList<Chat>();
                            Chat chat = new Chat();
                            chat.Type = 2;
                            chat.AccountID = event.getAccountId();
                            chat.ID = event.getId();
                            chat.PageUrl = event.CoverUrl;
                            chat.FollowingID = event.getFollowingId();
                            chat.m_FirstName = event.FirstName;
                            chat.m_LastName = event.LastName;
                            stories.add(chat);
                            // Only chats of Type 70 follow, in reply order: replies typed 70, 5,
                            // 70 give three pages, the cover and two stories.
                            if (chats.size() > 0) {
                                for (int i = 0; i < chats.size(); i++) {
                                    if (chats.get(i).Type == 70) {
                                        stories.add(chats.get(i));
                                    }
                                }
                            }
                            // Each page change moves the flipper to the new index.
                            storyPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                                @Override
                                public void OnPageChanged(int oldPosition, int newPosition) {
                                    flipper.setIndex(newPosition);
                                }
                            });
                            storyAdapter.setData(stories);
                            flipper.removeAllViews();
                            // A lone cover page leaves the flipper empty after removeAllViews;
                            // three pages reset it to three entries at index 0.
                            if (stories.size() > 1) {
                                flipper.reset(stories.size(), 0);
                            }
                            storyAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the pooled pager whose numeric tag equals idFlag, skipping null or non-numeric tags. A
     * hit is moved to the end of the list and returned immediately after the remove and add, so
     * the iterator is never advanced over the changed list.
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
        // A miss builds a vertical pager with a fresh CupidLayoutAdapter, tags it with idFlag for
        // later binds, and returns it as the list's last element.
        RecyclerViewPager itemRecyclerViewPager = new RecyclerViewPager(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        itemRecyclerViewPager.setLayoutManager(layoutManager);
        CupidLayoutAdapter adapter = new CupidLayoutAdapter(activity);
        itemRecyclerViewPager.setAdapter(adapter);
        itemRecyclerViewPager.setTag(idFlag);
        itemRecyclerViewPager.setSinglePageFling(true);
        itemRecyclerViewPager.setTriggerOffset(0.1f);
        itemRecyclerViewPager.setClipToPadding(false);
        mItemListViews.add(itemRecyclerViewPager);
        return mItemListViews.get(mItemListViews.size() - 1);
    }

    /**
     * Same ID lookup over the flipper bar pool; a new bar is sized from tablet or phone dimensions
     * and tagged the same way.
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
