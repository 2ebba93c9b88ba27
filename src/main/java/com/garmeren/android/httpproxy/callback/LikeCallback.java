/*
 * Delivers a single room to a caller that overrides callback.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Like;

public class LikeCallback extends BaseCallback {
    public void callback(Like like) {
    }
}
