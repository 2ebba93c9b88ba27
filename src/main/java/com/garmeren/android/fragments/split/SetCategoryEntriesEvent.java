/*
 * Carries a channel's category entries as a fixed pair of channel id and list; the list is stored
 * as passed, not copied.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;
import java.util.List;

/**
 * The category entries of channel relativeChannelId.
 */
public class SetCategoryEntriesEvent {
    public final Long relativeChannelId;

    public final List<Entry> datas;

    public SetCategoryEntriesEvent(Long relativeChannelId, List<Entry> datas) {
        this.relativeChannelId = relativeChannelId;
        this.datas = datas;
    }
}
