package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Brief chat row (chat_tile_brief): the title and the time only.
 */
public class ChatBriefHolder extends ChatNormalHolder {

    public ChatBriefHolder(View itemView) {
        super(itemView);
    }
}
