package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Red-accented chat tile (chat_tile_red): author, title, message and price.
 */
public class ChatRedHolder extends ChatNormalHolder {

    public ChatRedHolder(View itemView) {
        super(itemView);
    }
}
