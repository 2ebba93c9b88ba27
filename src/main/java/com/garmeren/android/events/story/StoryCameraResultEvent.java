package com.garmeren.android.events.story;

/**
 * The story camera captured a file at path.
 */
public class StoryCameraResultEvent {
    public String path;
}
