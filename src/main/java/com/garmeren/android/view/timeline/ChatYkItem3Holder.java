package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Video row (chat_tile_yk_item3): a small cover beside the title and message.
 */
public class ChatYkItem3Holder extends ChatNormalHolder {

    public ChatYkItem3Holder(View itemView) {
        super(itemView);
    }
}
