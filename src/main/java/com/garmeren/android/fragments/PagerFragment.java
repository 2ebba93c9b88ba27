/*
 * Hosts a swipeable pager of event entries together with a tag toggle bar, pull-to-refresh, two ad
 * slots and a bottom bar. After the view is created it fetches the event by eventId. On success it
 * picks vertical or horizontal swiping from the event's timelineStyle, passes the event to the
 * toggle bar and bottom bar, configures the ads and loads data. loadData sends a command string
 * for the event. When entries come back, it gives them to the adapter and schedules page 0 to
 * start. Tag picks and refreshes also go through loadData, and the lifecycle methods start, pause
 * and release the pages, ads and bottom bar.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.ShadowPagerEffect;

/**
 * pager fragment
 */
public class PagerFragment extends Fragment {

    private static final String TAG = "PagerFragment";

    private JfyToggleBar jfyToggleBar;
    private HVRefreshLayout refreshLayout;
    private HVViewPager mPageView;
    private EntryPageAdapter mPageAdapter;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsProxy adsProxy;
    private TimelineBottomBarHelper bottomBarHelper;

    private Event mEvent;
    private Long eventId;
    /**
     * Shared by startFirst and onPause, so the pending start can be cancelled through the same
     * queue.
     */
    private final Handler startHandler = new Handler(Looper.getMainLooper());

    /**
     * get instance
     *
     * @param eventId
     * @return PagerFragment
     */
    public static PagerFragment getInstance(Long eventId) {
        // eventId lives in a field and in the arguments, so a recreated instance restores it.
        PagerFragment fragment = new PagerFragment();
        fragment.eventId = eventId;
        Bundle args = new Bundle();
        // With a null eventId no key is written, and onCreate then keeps whatever value the field
        // holds.
        if (eventId != null) {
            args.putLong("eventId", eventId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        Bundle args = getArguments();
        // Restores eventId from the arguments, which also covers an instance the system recreated
        // without calling getInstance.
        if (args != null && args.containsKey("eventId")) {
            eventId = args.getLong("eventId");
        }
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_pager, container, false);
        jfyToggleBar = (JfyToggleBar) contentView.findViewById(R.id.jfy_toggle_bar);
        // initView runs before the callback is attached, so the bar is set up before any tag pick
        // can reach loadTag.
        jfyToggleBar.initView();
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });

        topAdsContainer = (LinearLayout) contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) contentView.findViewById(R.id.bottom_ads_container);

        refreshLayout = (HVRefreshLayout) contentView.findViewById(R.id.refresh_layout);
        mPageView = (HVViewPager) contentView.findViewById(R.id.pager_view);

        // The adapter gets the event id and a reference to the pager, and page starts go through
        // it.
        mPageAdapter = new EntryPageAdapter(getActivity(), eventId);
        mPageAdapter.setPagerRef(mPageView);

        ShadowPagerEffect mShadowEffect = new ShadowPagerEffect(mPageView, mPageAdapter);
        mPageView.setAdapter(mPageAdapter);
        mPageView.setOffscreenPageLimit(3);
        mShadowEffect.enableScaling(true);
        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page is started through the adapter.
                mPageAdapter.start(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        refreshLayout.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing null lets loadData fall back to the event's iCMD, or to ":".
                loadData(null);
            }
        });


        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), contentView.findViewById(R.id.timeline_bottom_layout),
                null, null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });
        return contentView;
    }

    /**
     * Runs after onCreateView, so the pager, refresh layout, toggle bar and bottom bar all exist
     * by the time the callback uses them.
     */
    public void onViewCreated(View view, Bundle bundle) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event e) {
                final FragmentActivity activity = getActivity();
                // Needs success, an event and an attached activity; otherwise the page keeps its
                // default orientation and loads nothing.
                if (ret == 1 && e != null && activity != null) {
                    mEvent = e;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //读取样式
                            if ("2".equals(mEvent.getTransferInfo("timelineStyle"))) {
                                // The literal-first equals also handles a missing value. Style "2"
                                // means vertical refresh with swipe orient 2, and anything else,
                                // including null, means horizontal with 1.
                                refreshLayout.setOrient(HVRefreshLayout.Orient.VERTICAL);
                                mPageView.setSwipeOrient(2);
                            } else {
                                refreshLayout.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                                mPageView.setSwipeOrient(1);
                            }

                            jfyToggleBar.setData(mEvent);
                            bottomBarHelper.setEvent(mEvent);
                        }
                    });
                    // Both run after mEvent is set: configAds reads its ad flags, and loadData may
                    // use its iCMD.
                    configAds();
                    loadData(null);
                }
            }
        });
    }

    public void loadTag(String tag) {
        String encodeTag = null;
        if (tag != null) {
            // Makes sure the tag starts with one colon. For example "news" becomes ":news",
            // ":news" stays as it is, and both null and "" become ":".
            if (tag.startsWith(":")) {
                encodeTag = tag;
            } else {
                encodeTag = ":" + tag;
            }
        } else {
            encodeTag = ":";
        }
        loadData(encodeTag);
    }

    /**
     * load data
     */
    public void loadData(String command) {
        // The command falls back from the argument to the event's iCMD, then to ":". The iCMD
        // step is skipped while mEvent is not loaded.
        if (TextUtils.isEmpty(command) && mEvent != null) {
            command = mEvent.getTransferInfo("iCMD");
        }
        if (TextUtils.isEmpty(command)) {
            command = ":";
        }
        EventProxy.getInstance().command(eventId, command, null, null,
                new CommandCallback() {
                    @Override
                    public void callback() {
                        // The entries are used only on success with at least one event and an
                        // attached activity; otherwise the adapter keeps its previous data.
                        if (ret == 1 && events.size() > 0 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Replaces the adapter data, then schedules page 0 to start.
                                    mPageAdapter.setData(getAll());
                                    startFirst();
                                }
                            });
                        }
                    }
                });
    }

    private void configAds() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each ad slot is shown and filled only when the event's matching flag is set, and
                // is hidden otherwise.
                if (mEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(activity, topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }

                if (mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(activity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void startFirst() {
        // The Handler is bound to the UI thread's looper and its pending task is dropped on pause.
        // After 1000 ms it starts page 0, whatever page is showing.
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts whichever page is showing. The adapter is null if the view was never created.
        if (mPageAdapter != null) {
            mPageAdapter.start(mPageView.getCurrentItem());
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending startFirst so page 0 does not start while the fragment is paused.
        startHandler.removeCallbacksAndMessages(null);
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }

    }

    @Override
    public void onDestroy() {
        // Ads and the bottom bar are released before the superclass tears the fragment down.
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        super.onDestroy();
    }

}
