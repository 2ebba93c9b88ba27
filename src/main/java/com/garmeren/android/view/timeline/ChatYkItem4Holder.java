package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Video grid tile (chat_tile_yk_item4): a square cover, the title and viewer count.
 */
public class ChatYkItem4Holder extends ChatNormalHolder {

    public ChatYkItem4Holder(View itemView) {
        super(itemView);
        coverRatio = 1f;
    }
}
