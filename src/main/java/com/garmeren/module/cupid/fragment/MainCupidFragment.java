/*
 * Shows a team's three channels as tabs over a pager whose pages are changed from the tab bar. A
 * team arrives either from the saved previous team id in onViewCreated or from a drawer selection
 * posted on the event bus. switchTeam takes three channel ids from the team's transfer info,
 * falling back to app configuration defaults, and fetches each one. When all three have arrived on
 * the UI thread, switchUI sets the tab titles and builds a new state pager adapter, whose setData
 * attaches it, creates the action bar helper and selects tab 0. mTabTitles and events are shared
 * arrays indexed by tab position, written by loadChannels and read by the listeners, the adapter
 * and getCurrentEvent.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainCupidFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainCupidFragment extends Fragment implements EventFragment {

    private static final String TAG = "MainTeamFragment";

    /**
     * Filled slot by slot in loadChannels, with the same index as the ids array built in
     * switchTeam, so its length of 3 matches those three ids.
     */
    private String[] mTabTitles = new String[3];
    /**
     * The team most recently passed to switchTeam; it is handed to the action bar helper each time
     * adapter data is set.
     */
    private Event mTeam;
    /**
     * Channel events by tab position, read by the tab listener, the adapter's getItem and
     * getCurrentEvent.
     */
    private Event[] events = new Event[3];
    private HomeViewPagerAdapter homeViewPagerAdapter;
    private View contentView;
    private EventActionBarHelper actionBarHelper;
    private SegmentTabLayout tabLayout;
    private TabPager noScrollPager;
    private Fragment profileFragment;

    public static MainCupidFragment newInstance() {
        MainCupidFragment fragment = new MainCupidFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so drawer selections reach
        // whenDrawerMenuItemSelected for the whole fragment lifetime.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_style_301, container, false);
        tabLayout = (SegmentTabLayout) contentView.findViewById(R.id.tabs);
        noScrollPager = (TabPager) contentView.findViewById(R.id.fragment_timeline_container);
        noScrollPager.setCanScroll(false);
        // With three pages and a limit of 3, every page stays attached while others are shown.
        noScrollPager.setOffscreenPageLimit(3);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Pages change here through setCurrentItem, and the action bar shows the channel
                // of the chosen tab.
                noScrollPager.setCurrentItem(position);
                actionBarHelper.setSecondTop(events[position]);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        noScrollPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the segment tab in step when the pager changes page by other means.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return contentView;
    }

    private void switchTeam(final boolean shouldSave, final Event event) {
        mTeam = event;
        // The transfer info value is parsed as a long, so "42" gives 42, and a non-numeric value
        // makes Long.parseLong throw NumberFormatException. Without a TeamChatId key the
        // configured homeId is used instead; the two lines below follow the same pattern.
        Long teamChatId = event.hasTransferInfo("TeamChatId") ? Long.parseLong(event.getTransferInfo("TeamChatId")) : AppConfiguration.get().homeId;
        Long teamBotId = event.hasTransferInfo("TeamBotId") ? Long.parseLong(event.getTransferInfo("TeamBotId")) : AppConfiguration.get().actionId;
        Long teamStreamId = event.hasTransferInfo("TeamStreamId") ? Long.parseLong(event.getTransferInfo("TeamStreamId")) : AppConfiguration.get().discoverId;
        // This order fixes the tab positions: chat is 0, bot is 1 and stream is 2.
        Long[] ids = {teamChatId, teamBotId, teamStreamId};
        loadChannels(ids);
        // Stores the team id so onViewCreated can restore this team the next time the view is
        // built.
        if (shouldSave)
            CacheMap.setPreTeamId(getContext(), event.ID);
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stored id of 0 means no team was saved, so nothing is loaded until a drawer selection
        // arrives.
        long teamId = CacheMap.getPreTeamId(getContext());
        if (teamId != 0) {
            Event event = EventProxy.getInstance().getEventInCache(teamId);
            if (event != null) {
                // An event that is not in the cache is skipped, leaving the tabs empty.
                switchTeam(true, event);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadChannels(final Long[] ids) {
        // The counter is changed only inside runOnUiThread, so the increments run one after
        // another on the main thread. The AtomicInteger also serves as a mutable holder that the
        // anonymous callbacks can capture.
        final AtomicInteger count = new AtomicInteger(0);

        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                @Override
                public synchronized void callback(final Event event) {
                    // If the fragment is no longer attached when the reply comes, the result is
                    // dropped.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only replies with ret 1 and a non-null event are counted. For
                                // example, if two channels load and one fails, count stays at 2
                                // and switchUI is not called, so the previous tabs remain.
                                if (ret == 1 && event != null) {
                                    mTabTitles[index] = event.DeviceName;
                                    events[index] = event;
                                    count.set(count.get() + 1);
                                    // Replies may finish in any order. Each one writes to its own
                                    // captured index, and the last of the three to arrive triggers
                                    // switchUI.
                                    if (count.get() == ids.length) {
                                        switchUI(ids);
                                    }
                                }
                            }
                        });
                }
            });
        }

    }

    private void switchUI(Long[] ids) {
        tabLayout.setTabData(mTabTitles);
        // Uses the child fragment manager, so the page fragments belong to this fragment. The
        // field must be assigned before setData, because setData hands this field to the pager.
        homeViewPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager());
        homeViewPagerAdapter.setData(ids);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request codes 30 or 4 are forwarded, and only when
        // profileFragment is set.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30:
                case 4:
                    if (profileFragment != null)
                        profileFragment.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public Event getCurrentEvent() {
        // Returns null until the first adapter exists; after that it returns the event under the
        // current pager item.
        return homeViewPagerAdapter != null && events != null && events.length > 0 ? events[noScrollPager.getCurrentItem()] : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null)
            actionBarHelper.onResume();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (actionBarHelper != null)
            actionBarHelper.onDestroy();
        super.onDestroy();
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent ev) {
        if (ev.event != null) {
            // The team id is saved only when the selection came from LTMENU.
            switchTeam(ev.from == DrawerMenuItemSelectedEvent.From.LTMENU, ev.event);
        }
    }

    /**
     * Each page is a fragment built from the channel event at its position. setData also performs
     * the per-team UI setup.
     */
    private class HomeViewPagerAdapter extends FragmentStatePagerAdapter {

        private Long[] ids;

        HomeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(Long[] ids) {
            this.ids = ids;
            noScrollPager.setAdapter(homeViewPagerAdapter);

            // A new helper is built for each team switch, bound to mTeam and the inflated content
            // view.
            actionBarHelper = new EventActionBarHelper(getActivity(), mTeam);
            actionBarHelper.loadView(contentView);
            // events has a fixed length of 3, so this always passes true.
            actionBarHelper.configTopPanelUI(events.length > 1);
            tabLayout.setCurrentTab(0);
            // A new adapter starts at item 0, so tab 0 and the first channel are shown together.
            actionBarHelper.setSecondTop(events[0]);
        }

        @Override
        public int getCount() {
            // Always 3, the length of the ids array built in switchTeam.
            return ids.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // The same channel event is passed in two argument positions, along with the page
            // index and this fragment.
            PageItemFragmentHelper pageItemHelper = new PageItemFragmentHelper(getActivity(), events[position], position, "", events[position], MainCupidFragment.this);
            Fragment fragment = pageItemHelper.getPagerItemFragmentHelper();
            return fragment;
        }

    }
}
