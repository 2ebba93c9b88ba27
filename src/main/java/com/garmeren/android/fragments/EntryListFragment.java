/*
 * Fills a RecyclerView of MainListAdapter tiles from SetListDataEvent posts on the bus. The
 * fragment stays registered from onCreate to onDestroy, and takes an event only when its
 * relativeChannelId equals this channel's ID and it carries no category. setDatas drops null
 * entries, replaces the adapter data and scrolls to the top. Events arriving before onCreateView
 * are ignored, since listAdapter is still null.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The list pane of a split channel: shows, as feed tiles, the entries the map pane posts for this
 * channel in SetListDataEvent (the points in view, or the ones tapped).
 */
public class EntryListFragment extends Fragment implements ShowEntryListFragment {
    private static final String TAG = "EntryListFragment";

    private Event mChannel;
    private RecyclerView listView;
    private MainListAdapter listAdapter;

    /**
     * The channel is kept only in a field, not in the arguments; while mChannel is null,
     * whenSetListData takes no event.
     */
    public static EntryListFragment newInstance(Event channel) {
        EntryListFragment fragment = new EntryListFragment();
        fragment.mChannel = channel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are also received while the
        // view is gone.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new MainListAdapter(getActivity());
        listAdapter.setMainEvent(mChannel);
        // The list has one column, so each tile takes the full screen width.
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(getActivity()));
        listView.setAdapter(listAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent ev) {
        // longValue compares the id values rather than the Long objects; both ids must be
        // non-null.
        if (mChannel != null && ev.relativeChannelId.longValue() == mChannel.ID.longValue() && ev.category == null) {
            setDatas(ev.datas);
        }
    }

    /**
     * Entries the map could not match (null) are left out.
     */
    @Override
    public void setDatas(List<Entry> datas) {
        if (listAdapter == null) {
            return;
        }
        // A new list is built, so the caller's list is never changed.
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : datas) {
            if (entry != null) {
                entries.add(entry);
            }
        }
        listAdapter.setData(entries);
        // Each new set of entries is shown from its first entry.
        listView.scrollToPosition(0);
    }
}
