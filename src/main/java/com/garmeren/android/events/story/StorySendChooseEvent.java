package com.garmeren.android.events.story;

import com.garmeren.android.model.Event;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a story goes: the story channel and/or friends' rooms.
 */
public class StorySendChooseEvent {
    /**
     * The channel to post into, or null.
     */
    public Event storyEvent;

    /**
     * Targets as GramPostFragment reads them: a Long posts into its channel, a Like into that room.
     * Never null.
     */
    public List<Object> friends = new ArrayList<>();
}
