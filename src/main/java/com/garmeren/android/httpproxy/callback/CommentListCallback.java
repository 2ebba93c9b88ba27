package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Declares no list field: callers read an enclosing CommandCallback's chats from inside it.
 */
public class CommentListCallback extends BaseCallback {
    public void callback(List<Comment> comments) {
    }
}
