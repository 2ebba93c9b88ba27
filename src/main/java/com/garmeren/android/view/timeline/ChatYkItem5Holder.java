package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Video text row (chat_tile_yk_item5): the title, author and time.
 */
public class ChatYkItem5Holder extends ChatNormalHolder {

    public ChatYkItem5Holder(View itemView) {
        super(itemView);
    }
}
