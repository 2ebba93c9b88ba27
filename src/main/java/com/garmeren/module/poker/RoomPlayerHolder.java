package com.garmeren.module.poker;

import android.view.View;

import com.garmeren.android.view.timeline.RoomViewHolder;

/**
 * Poker table to play at (style 40, room_play_tile): the table's name, description and unread
 * count beside its action label. A tap opens the table's room.
 */
public class RoomPlayerHolder extends RoomViewHolder {

    public RoomPlayerHolder(View itemView) {
        super(itemView);
    }
}
