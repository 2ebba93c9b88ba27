package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A pre-roll tile was tapped: play (isPlay) or stop the video at url.
 */
public class PreRollSelectEvent {
    public final String url;

    public final boolean isPlay;

    public final Chat chat;

    public PreRollSelectEvent(String url, boolean isPlay, Chat chat) {
        this.url = url;
        this.isPlay = isPlay;
        this.chat = chat;
    }
}
