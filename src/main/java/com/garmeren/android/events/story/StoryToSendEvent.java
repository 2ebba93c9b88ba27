package com.garmeren.android.events.story;

/**
 * Send the story to the current channel. It carries nothing beyond its type.
 */
public class StoryToSendEvent {
}
