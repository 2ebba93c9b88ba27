package com.garmeren.android.events.story;

/**
 * The story editor started work that takes a while. It carries nothing beyond its type.
 */
public class StoryProgressEvent {
}
