package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A chat was deleted, created or changed.
 */
public class ChatChangedEvent {
    /**
     * 1 deleted, 2 created or changed, 3 from a push message.
     */
    public final int type;

    public final Chat chat;

    public ChatChangedEvent(int type, Chat chat) {
        this.type = type;
        this.chat = chat;
    }
}
