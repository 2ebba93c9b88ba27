package com.garmeren.android.events.broadcast;

/**
 * Switches the broadcast's media source.
 */
public class ChangeMediaSourceEvent {
    /**
     * 0 camera, 1 screen.
     */
    public int mMediaSource;
}
