package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

/**
 * A category was picked in channel relativeChannelId's entry pager.
 */
public class SelectCateroyEvent {
    public final Long relativeChannelId;

    public final Entry category;

    public SelectCateroyEvent(Long relativeChannelId, Entry category) {
        this.relativeChannelId = relativeChannelId;
        this.category = category;
    }
}
