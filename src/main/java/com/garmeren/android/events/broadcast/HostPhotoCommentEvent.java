package com.garmeren.android.events.broadcast;

/**
 * The host posted a photo during a broadcast; players show its cover.
 */
public class HostPhotoCommentEvent {
    public String coverUrl;
}
