package com.garmeren.android.events;

/**
 * A room was created in channel channelId, whose list reloads.
 */
public class NewRoomEvent {
    /**
     * A primitive, so subscribers comparing it with a Long id compare values.
     */
    public final long channelId;

    public NewRoomEvent(long channelId) {
        this.channelId = channelId;
    }
}
