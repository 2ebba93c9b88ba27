package com.garmeren.android.events.broadcast;

/**
 * A close button was tapped; only the activity whose hashCode is hashId reacts.
 */
public class CloseBtnActionEvent {
    public int hashId;
}
