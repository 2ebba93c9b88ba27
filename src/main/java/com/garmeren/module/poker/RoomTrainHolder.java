package com.garmeren.module.poker;

import android.view.View;

import com.garmeren.android.view.timeline.RoomViewHolder;

/**
 * Practice table (style 41, room_train_tile): the table's name, description and unread count
 * beside its action label. A tap opens the table's room.
 */
public class RoomTrainHolder extends RoomViewHolder {

    public RoomTrainHolder(View itemView) {
        super(itemView);
    }
}
