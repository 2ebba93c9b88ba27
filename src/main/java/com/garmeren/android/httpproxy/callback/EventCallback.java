package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Declares no events field: callers write to an enclosing Event[] of that name.
 */
public class EventCallback extends BaseCallback {
    public void callback(Event event) {
    }

    public void callback(List<Event> list) {
    }
}
