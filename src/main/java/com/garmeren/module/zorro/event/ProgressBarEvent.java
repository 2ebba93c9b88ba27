package com.garmeren.module.zorro.event;

/**
 * The card pager moved to chat chatId; the answer header restarts its countdown.
 */
public class ProgressBarEvent {
    public final Long chatId;

    public ProgressBarEvent(Long chatId) {
        this.chatId = chatId;
    }
}
