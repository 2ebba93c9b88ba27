package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Simple chat tile (chat_tile_simple): author face and name, title and time, no cover.
 */
public class ChatSimpleHolder extends ChatNormalHolder {

    public ChatSimpleHolder(View itemView) {
        super(itemView);
    }
}
