package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

/**
 * The recorder created (or, with null, is about to create) a broadcast answer chat.
 */
public class CreateAnswerChatEvent {
    public final Chat chat;

    public CreateAnswerChatEvent(Chat chat) {
        this.chat = chat;
    }
}
