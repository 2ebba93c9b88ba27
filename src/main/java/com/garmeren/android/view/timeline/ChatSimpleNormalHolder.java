package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Chat row without a cover (chat_tile_simple_normal): author, time, title and message.
 */
public class ChatSimpleNormalHolder extends ChatNormalHolder {

    public ChatSimpleNormalHolder(View itemView) {
        super(itemView);
    }
}
