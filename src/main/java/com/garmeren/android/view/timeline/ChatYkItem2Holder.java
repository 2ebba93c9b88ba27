package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Video grid tile (chat_tile_yk_item2): a 16:9 cover and the title.
 */
public class ChatYkItem2Holder extends ChatNormalHolder {

    public ChatYkItem2Holder(View itemView) {
        super(itemView);
        coverRatio = 9f / 16f;
    }
}
