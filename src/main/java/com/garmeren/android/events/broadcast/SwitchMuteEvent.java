package com.garmeren.android.events.broadcast;

/**
 * Mutes or unmutes the broadcast's sound.
 */
public class SwitchMuteEvent {
    public boolean muteFlag;
}
