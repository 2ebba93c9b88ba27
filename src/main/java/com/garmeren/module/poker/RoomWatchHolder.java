package com.garmeren.module.poker;

import android.view.View;

import com.garmeren.android.view.timeline.RoomViewHolder;

/**
 * Table to watch (style 42, room_watch_tile): the table's name, description and unread count
 * beside its action label. A tap opens the table's room.
 */
public class RoomWatchHolder extends RoomViewHolder {

    public RoomWatchHolder(View itemView) {
        super(itemView);
    }
}
