package com.garmeren.android.events.story;

/**
 * The story editor's result file and settings.
 */
public class StoryEditResultEvent {
    public boolean withLocation;

    public boolean isPrivate;

    public String imagePath;

    public String videoPath;

    public String text;

    /**
     * 0 save locally, 1 post to the current channel, other values post to the chosen targets.
     */
    public int action;
}
