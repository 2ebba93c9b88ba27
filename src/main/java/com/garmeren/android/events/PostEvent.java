package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A quiz-show page asks its container to switch pages.
 */
public class PostEvent {
    /**
     * 1 one-minute countdown, 2 regular countdown (needs chat), 3 the card page.
     */
    public final int flag;

    public final Chat chat;

    public PostEvent(int flag, Chat chat) {
        this.flag = flag;
        this.chat = chat;
    }
}
