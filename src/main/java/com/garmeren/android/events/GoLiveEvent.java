package com.garmeren.android.events;

/**
 * The pre-roll chat is ready and the broadcast goes live with it.
 */
public class GoLiveEvent {
    public final Long chatId;

    public GoLiveEvent(Long chatId) {
        this.chatId = chatId;
    }
}
