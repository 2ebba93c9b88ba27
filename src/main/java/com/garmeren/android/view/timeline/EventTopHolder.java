package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Top block of a briefcase menu (t_lmenu entry in styles 33/34, event_top_view): a wide cover with
 * the entry's name and description. A tap opens the entry.
 */
public class EventTopHolder extends EventViewHolder {

    public EventTopHolder(View itemView) {
        super(itemView, 0);
        coverRatio = 0.5f;
    }
}
