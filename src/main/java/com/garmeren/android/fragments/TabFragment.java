/*
 * Loads a channel, then the list of its sections, and shows them as pages of a TabPager with a
 * TabLayout strip and an EventActionBarHelper top bar. Each finished load runs switchUI, which
 * rebuilds the sections list, the pager adapter and the top bar, always with the channel at index
 * 0. The adapter records every page it instantiates in pages, keyed by position. currentPage reads
 * that record to forward refreshes, chat IDs and activity results to the page on screen. Selecting
 * a page updates the top bar, tells every live SplitChannelFragment which section is shown, and
 * calls the optional listener.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.TabPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel page: the top bar of the channel and its sections as tabs. The first tab is the
 * channel itself (opened with the command it was given), the others are the sections listed
 * under it ("<id>.20"); each tab's page is the fragment PageItemFragmentHelper picks for it.
 * The tab strip shows only when there is more than one section.
 */
public class TabFragment extends Fragment implements EventFragment, ChatIdsFragment {
    private static final String TAG = "TabFragment";
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String COMMAND = "COMMAND";

    private Long mChannelId;
    private String command;
    /**
     * Set only by the three-argument getInstance and kept in a field, not in the arguments.
     */
    private OnTabEventLoaded onTabEventLoaded;
    private Event mChannel;
    /**
     * Index 0 is the channel and the rest are its loaded sections; positions here match pager
     * positions.
     */
    private final List<Event> sections = new ArrayList<>();
    /**
     * Pages the adapter has instantiated, keyed by position; it has no entry for pages not yet
     * created or already destroyed.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private View contentView;
    private TabLayout tabLayout;
    private TabPager pager;
    private EventActionBarHelper actionBarHelper;

    /**
     * Lets the host learn when the channel has loaded and which section is selected.
     */
    public interface OnTabEventLoaded {
        void onLoaded(Event event);

        void onSelected(Event event);
    }

    public static TabFragment getInstance(Long id) {
        // Uses the command ":" and no listener.
        return getInstance(id, ":", null);
    }

    public static TabFragment getInstance(Long id, String command, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putLong(CHANNEL_ID, id);
        args.putString(COMMAND, command);
        fragment.setArguments(args);
        fragment.onTabEventLoaded = onTabEventLoaded;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannelId = getArguments().getLong(CHANNEL_ID);
        command = getArguments().getString(COMMAND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_tab, container, false);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        pager = (TabPager) contentView.findViewById(R.id.tab_pager);
        pager.setCanScroll(false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectSection(position);
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load passes refresh as false; scrollTopRefresh loads again with true.
        loadChannel(false);
    }

    private void loadChannel(final boolean refresh) {
        EventProxy.getInstance().getEvent(mChannelId, refresh, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    // Runs only after the channel is known, because the section list is requested
                    // with the channel's ID followed by ".20"; the refresh flag is passed on.
                    EventProxy.getInstance().getList(event.ID + ".20", 3, refresh, new EventCallback() {
                        @Override
                        public void callback(final List<Event> list) {
                            // A failed section request still shows the channel: loaded is false,
                            // an empty list is used, sections holds only the channel and the top
                            // panel is configured for a single section.
                            final boolean loaded = ret == 1 && list != null;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A home rebuilt meanwhile has removed this tab.
                                        if (isAdded()) {
                                            switchUI(event, loaded ? list : new ArrayList<Event>());
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // On failure nothing on screen changes; only a log line with the callback's
                    // error is written.
                    CLog.e(TAG, "channel " + mChannelId + " not loaded: " + error);
                }
            }
        });
    }

    private void switchUI(Event channel, List<Event> children) {
        mChannel = channel;
        // Each load replaces the sections, and pages is cleared because the new adapter
        // instantiates its pages afresh.
        sections.clear();
        sections.add(channel);
        sections.addAll(children);
        pages.clear();

        // The previous top bar helper is destroyed before a new one is built for the reloaded
        // channel.
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        actionBarHelper = new EventActionBarHelper(getActivity(), mChannel);
        actionBarHelper.loadView(contentView);
        // The flag is true only when at least one section was loaded besides the channel.
        actionBarHelper.configTopPanelUI(sections.size() > 1);

        pager.setAdapter(new SectionPagerAdapter(getChildFragmentManager()));
        // A limit equal to the page count keeps every page alive once created, so pages holds each
        // of them.
        pager.setOffscreenPageLimit(sections.size());
        tabLayout.setupWithViewPager(pager);

        if (onTabEventLoaded != null) {
            onTabEventLoaded.onLoaded(mChannel);
        }
        // ViewPager does not report the first page through onPageSelected, so the selection of
        // page 0 is applied here.
        selectSection(0);
    }

    private void selectSection(int position) {
        // actionBarHelper is set by then: the pager listener fires only after switchUI sets an
        // adapter, and that happens after the helper is built.
        Event section = sections.get(position);
        actionBarHelper.setSecondTop(section);
        // Every created SplitChannelFragment page is told the newly selected section, not only the
        // page at this position.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i) instanceof SplitChannelFragment) {
                ((SplitChannelFragment) pages.valueAt(i)).checkIsShown(section);
            }
        }
        if (onTabEventLoaded != null) {
            onTabEventLoaded.onSelected(section);
        }
    }

    private Fragment currentPage() {
        // Null before the first load sets an adapter, or when the page at the current position has
        // not been instantiated.
        return pager != null && pager.getAdapter() != null ? pages.get(pager.getCurrentItem()) : null;
    }

    /**
     * Reloads the page on screen from the top; a page that cannot do so gets the whole channel
     * loaded again.
     */
    public void scrollTopRefresh() {
        Fragment page = currentPage();
        // Before any load succeeds, currentPage is null and the channel load is retried with
        // refresh; if the view was never created, pager is null and nothing happens.
        if (page instanceof SectionFragment) {
            ((SectionFragment) page).scrollTopRefresh();
        } else if (pager != null) {
            loadChannel(true);
        }
    }

    @Override
    public Event getCurrentEvent() {
        // Returns the section at the pager's current position, or null while no load has filled
        // sections.
        return pager != null && !sections.isEmpty() ? sections.get(pager.getCurrentItem()) : null;
    }

    @Override
    public long[] getChatDataIds() {
        Fragment page = currentPage();
        // A page that does not provide chat IDs yields an empty array rather than null.
        return page instanceof ChatIdsFragment ? ((ChatIdsFragment) page).getChatDataIds() : new long[0];
    }

    /**
     * Results of screens started from a page reach the activity, which hands them here; they go
     * on to the page on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = currentPage();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The helper is released before the fragment's own teardown runs.
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        super.onDestroy();
    }

    private class SectionPagerAdapter extends FragmentStatePagerAdapter {

        SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the section's DeviceName.
            return sections.get(position).DeviceName;
        }

        @Override
        public Fragment getItem(int position) {
            // Called when the state adapter needs a new fragment for the position. Each call
            // builds a fresh one, chosen by the helper from the section, its position, the
            // command, the channel and this fragment.
            return new PageItemFragmentHelper(getActivity(), sections.get(position), position, command, mChannel, TabFragment.this)
                    .getPagerItemFragmentHelper();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recording here covers new pages and ones the adapter restores from saved state,
            // which getItem alone would miss.
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches it, so currentPage never returns a page that
            // is being destroyed.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
