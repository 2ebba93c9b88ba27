package com.garmeren.android.events;

/**
 * A player closing on item itemId reports where it stopped, so the card showing that item
 * resumes there.
 */
public class PlayerSeekToEvent {
    /**
     * A primitive, so subscribers comparing it with a Long id compare values.
     */
    public final long itemId;

    /**
     * Playback position in milliseconds.
     */
    public final int position;

    public PlayerSeekToEvent(long itemId, int position) {
        this.itemId = itemId;
        this.position = position;
    }
}
