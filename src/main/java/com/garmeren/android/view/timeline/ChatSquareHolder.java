package com.garmeren.android.view.timeline;

import android.view.View;

/**
 * Square chat tile (chat_tile_square): a square cover with the title and viewer count.
 */
public class ChatSquareHolder extends ChatNormalHolder {

    public ChatSquareHolder(View itemView) {
        super(itemView);
        coverRatio = 1f;
    }
}
