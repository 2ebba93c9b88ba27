package com.garmeren.android.events.story;

/**
 * A story was created. It carries nothing beyond its type.
 */
public class StoryCreateEvent {
}
