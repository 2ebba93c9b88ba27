package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Administrator tile (event_tile_admin): the person's face and name with the channel they run.
 */
public class EventAdminHolder extends EventPeopleHolder {

    public EventAdminHolder(View itemView, int style) {
        super(itemView, style);
    }
}
