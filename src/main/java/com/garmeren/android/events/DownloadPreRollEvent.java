package com.garmeren.android.events;

/**
 * Asks the recorder to download the pre-roll video at url.
 */
public class DownloadPreRollEvent {
    /**
     * Address of the pre-roll video.
     */
    public String url;
}
