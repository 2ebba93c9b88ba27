package com.garmeren.android.events.broadcast;

/**
 * Asks the recorder to hide (need true) or show its overlay.
 */
public class OpenFullScreenEvent {
    public final boolean need;

    public OpenFullScreenEvent(boolean need) {
        this.need = need;
    }
}
