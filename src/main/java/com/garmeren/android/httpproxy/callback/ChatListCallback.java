/*
 * Delivers a list of chats to a caller that overrides callback.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

public class ChatListCallback extends BaseCallback {
    public void callback(List<Chat> chats) {
    }
}
