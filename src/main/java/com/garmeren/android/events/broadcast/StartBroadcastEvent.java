package com.garmeren.android.events.broadcast;

/**
 * The broadcast settings chosen on the start page; the recorder starts with them.
 */
public class StartBroadcastEvent {
    public String title;

    public String content;

    public String shopUrl;

    public String passcode;

    public String cashpoint;

    /**
     * Local path of the cover image, or null.
     */
    public String coverPath;

    /**
     * Live only, no replay.
     */
    public boolean isLive;

    /**
     * Changed later by SwitchGPSEvent.
     */
    public boolean withLocation;

    public boolean canComment;

    public boolean canDownload;

    public boolean isPrivate;

    /**
     * Camera filter; -1 is special to the recorder.
     */
    public int filter;

    /**
     * 0 camera, 1 audio, 2 screen.
     */
    public int recordMode;

    /**
     * Bitrate; 0 or less keeps the default.
     */
    public int quality;
}
