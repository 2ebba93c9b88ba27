package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Wide room row (room_tile_horizotal) for timeline channels with menu style 4 and style 46: the
 * room's face, title, last message and unread count; a tap opens the room.
 */
public class RoomHorizotalHolder extends RoomViewHolder {

    public RoomHorizotalHolder(View itemView) {
        super(itemView);
    }
}
