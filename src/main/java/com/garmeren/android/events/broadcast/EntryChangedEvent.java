package com.garmeren.android.events.broadcast;

import com.garmeren.android.model.Chat;

/**
 * A chat was added to or changed in channel eventId.
 */
public class EntryChangedEvent {
    public final Long eventId;

    public final Chat chat;

    public EntryChangedEvent(Long eventId, Chat chat) {
        this.eventId = eventId;
        this.chat = chat;
    }
}
