package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Broadcast tile (chat_tile_periscope): a 16:9 cover with the broadcaster and viewer count; a tap plays it.
 */
public class ChatPeriscopeHolder extends ChatNormalHolder {

    public ChatPeriscopeHolder(View itemView) {
        super(itemView);
        coverRatio = 9f / 16f;
    }
}
