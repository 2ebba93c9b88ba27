package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each caller overrides one form. The proxies call callback(Chat, List) for a single chat, and
 * the two single-chat forms hand on to each other, so an override of either one is reached.
 */
public class ChatCallback extends BaseCallback {
    private boolean relaying;

    public void callback(Chat chat, List<Comment> comments) {
        if (relaying) {
            return;
        }
        relaying = true;
        try {
            callback(chat);
        } finally {
            relaying = false;
        }
    }

    public void callback(Chat chat) {
        if (relaying) {
            return;
        }
        relaying = true;
        try {
            callback(chat, new ArrayList<Comment>());
        } finally {
            relaying = false;
        }
    }

    public void callback(List<Chat> chats) {
    }
}
