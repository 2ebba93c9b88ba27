package com.garmeren.android.fragments;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * A fragment that can be handed a list of entries to show.
 */
public interface ShowEntryListFragment {
    void setDatas(List<Entry> datas);
}
