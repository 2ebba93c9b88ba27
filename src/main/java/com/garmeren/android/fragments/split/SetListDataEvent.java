package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries for channel relativeChannelId's list: either a list of entries (datas) or a single
 * tapped entry (category, with an empty datas).
 */
public class SetListDataEvent {
    public final Long relativeChannelId;

    /**
     * The tapped entry, or null.
     */
    public final Entry category;

    /**
     * Never null after construction; subscribers may replace it.
     */
    public List<Entry> datas;

    /**
     * Takes the list itself (List&lt;Entry&gt;, or a list of a subclass such as ArrayList&lt;Event&gt;).
     */
    @SuppressWarnings("unchecked")
    public SetListDataEvent(Long relativeChannelId, List<? extends Entry> datas) {
        this.relativeChannelId = relativeChannelId;
        this.category = null;
        this.datas = (List<Entry>) datas;
    }

    public SetListDataEvent(Long relativeChannelId, Entry category) {
        this.relativeChannelId = relativeChannelId;
        this.category = category;
        this.datas = new ArrayList<>();
    }
}
