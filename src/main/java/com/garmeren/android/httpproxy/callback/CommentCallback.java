/*
 * Delivers a single comment to a caller that overrides callback.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

public class CommentCallback extends BaseCallback {
    public void callback(Comment comment) {
    }
}
