package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Full-width chat tile (chat_tile_full): a 16:9 cover under the author, with title and viewer count.
 */
public class ChatFullHolder extends ChatNormalHolder {

    public ChatFullHolder(View itemView) {
        super(itemView);
        coverRatio = 9f / 16f;
    }
}
