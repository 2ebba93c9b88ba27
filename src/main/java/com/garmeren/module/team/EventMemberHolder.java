package com.garmeren.module.team;

import android.view.View;

import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.EventPeopleHolder;

/**
 * Team member (a profile event in a team channel, room_tile): the member's face, name and
 * description; the room tile's unread badge stays hidden. A tap opens the member's page.
 */
public class EventMemberHolder extends EventPeopleHolder {

    public EventMemberHolder(View itemView) {
        super(itemView, -2);
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        show(countView, null);
    }
}
