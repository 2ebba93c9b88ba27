package com.garmeren.android.events;

/**
 * Asks the activity whose hashCode is hashId to open one of its drawers, optionally on an
 * entry given by id (extraLong) or by text (extraText).
 */
public class OpenDrawEvent {
    /**
     * 0 the left drawer, 1 the right drawer.
     */
    public final int drawer;

    /**
     * hashCode of the activity (or channel) the action came from.
     */
    public final int hashId;

    /**
     * Entry id from the action, or null.
     */
    public Long extraLong;

    /**
     * Entry text from the action when it is not a number, or null.
     */
    public String extraText;

    public OpenDrawEvent(int drawer, int hashId) {
        this.drawer = drawer;
        this.hashId = hashId;
    }

    public OpenDrawEvent(int drawer, int hashId, long extraLong) {
        this.drawer = drawer;
        this.hashId = hashId;
        this.extraLong = extraLong;
    }

    public OpenDrawEvent(int drawer, int hashId, String extraText) {
        this.drawer = drawer;
        this.hashId = hashId;
        this.extraText = extraText;
    }
}
