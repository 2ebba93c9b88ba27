package com.garmeren.android.httpproxy.callback;

/**
 * Common result of every proxy call: ret is 1 on success and 0 on failure, error holds the
 * server's message (or "99" for an unknown event), result the raw reply text.
 */
public class BaseCallback {
    public int ret;
    public String error;
    public String result;

    public void callback() {
    }
}
