package com.garmeren.android.events.broadcast;

/**
 * Applies a camera filter to the broadcast.
 */
public class ChangeFilterEvent {
    /**
     * The filter code, as the broadcast fragment's filter.
     */
    public int cameraFilter;
}
